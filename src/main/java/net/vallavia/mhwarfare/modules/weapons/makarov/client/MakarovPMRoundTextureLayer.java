/*
 * Retextures the pistol's Bullet and Bullet_case bones with the 9x18 ammo texture while
 * MakarovPMState.rounds reports more than 0 for the stack being drawn. Other bones, and any bone
 * when the count is 0 or less, pass through without extra drawing.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.client.WeaponGeoTextureOverlay;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class MakarovPMRoundTextureLayer extends GeoRenderLayer<MakarovPMItem> {
  private static final ResourceLocation AMMO_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_9x18.png");
  private final MakarovPMRenderer renderer;

  public MakarovPMRoundTextureLayer(MakarovPMRenderer renderer) {
    super(renderer);
    this.renderer = renderer;
  }

  @Override
  public void renderForBone(PoseStack poseStack, MakarovPMItem animatable, GeoBone bone, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    // Exact name match, unlike the magazine layer's prefix test, so numbered variants are not
    // retextured here. The count comes from the magazine stored in the pistol's tag.
    if (MakarovPMState.rounds(renderer.currentStack()) > 0
        && (bone.getName().equals("Bullet_case") || bone.getName().equals("Bullet"))) {
      // Cubes are emitted into a buffer tied to AMMO_TEXTURE rather than the layer's own buffer.
      VertexConsumer cartridge = bufferSource.m_6299_(RenderType.m_110464_(AMMO_TEXTURE));
      for (GeoCube cube : bone.getCubes()) {
        WeaponGeoTextureOverlay.renderCube(poseStack, cube, cartridge, packedLight, packedOverlay);
      }
      // Requests the model's renderType again, so the following bones draw through the pistol's
      // buffer.
      bufferSource.m_6299_(renderType);
      return;
    }
  }
}
