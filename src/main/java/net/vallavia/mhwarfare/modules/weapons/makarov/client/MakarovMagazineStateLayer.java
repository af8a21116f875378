/*
 * Before the magazine model is drawn, hides the round bones beyond the stack's current round count
 * so the visible cartridges match the fill level.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class MakarovMagazineStateLayer extends GeoRenderLayer<MakarovMagazineItem> {
  private final MakarovMagazineRenderer renderer;

  public MakarovMagazineStateLayer(MakarovMagazineRenderer renderer) {
    super(renderer);
    this.renderer = renderer;
  }

  @Override
  public void preRender(PoseStack poseStack, MakarovMagazineItem animatable, BakedGeoModel bakedModel, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    // Bones are named 1_ammo to 8_ammo, and one is shown when its index is at or below the count.
    // Example: 3 rounds shows 1_ammo to 3_ammo and hides 4_ammo to 8_ammo. A count above 8 shows
    // all eight, and 0 hides them all; absent bones are skipped.
    int rounds = MakarovMagazineState.rounds(renderer.currentStack());
    for (int index = 1; index <= 8; index++) {
      final int bone = index;
      bakedModel.getBone(bone + "_ammo").ifPresent(model -> model.setHidden(bone > rounds));
    }
  }
}
