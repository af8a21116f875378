/*
 * Before each draw, decides whether the magazine_mesh and 9x18 bones are shown. It starts from
 * whether a magazine is stored on the stack and overrides that while ClientWeaponHandling reports
 * a magazine action.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class MakarovPMStateLayer extends GeoRenderLayer<MakarovPMItem> {
  private final MakarovPMRenderer renderer;

  public MakarovPMStateLayer(MakarovPMRenderer renderer) {
    super(renderer);
    this.renderer = renderer;
  }

  @Override
  public void preRender(PoseStack poseStack, MakarovPMItem animatable, BakedGeoModel bakedModel, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    boolean inserted = MakarovPMState.hasMagazine(renderer.currentStack());
    // A hand is passed only in held first person, the same rule the hand layer uses for the
    // muzzle.
    ClientWeaponHandling.State handling = ClientWeaponHandling.forStack(renderer.currentStack(),
        renderer.isFirstPersonHeldPerspective() ? renderer.localRenderedHand() : null);
    // During a magazine action, EJECT keeps the mesh shown for the whole action, even if the tag
    // no longer holds a magazine. Otherwise, when oldRounds is below 0, the mesh stays hidden
    // until progress reaches 0.52, and then the stored tag decides. Example: progress 0.3 hides
    // it, and 0.6 shows it if a magazine is stored.
    if (handling != null && handling.magazineAction()) {
      if (handling.kind == WeaponHandling.Kind.EJECT) {
        inserted = true;
      } else if (handling.oldRounds < 0 && handling.progress(partialTick) < 0.52F) {
        inserted = false;
      }
    }
    boolean visibleMagazine = inserted;
    // The 9x18 bone needs the magazine to be visible and a round count above 0, so it is also
    // hidden during that early reload window.
    boolean roundVisible = inserted && MakarovPMState.rounds(renderer.currentStack()) > 0;
    bakedModel.getBone("magazine_mesh").ifPresent(bone -> bone.setHidden(!visibleMagazine));
    bakedModel.getBone("9x18").ifPresent(bone -> bone.setHidden(!roundVisible));
  }
}
