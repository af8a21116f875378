/*
 * Redraws the magazine model's cartridge bones with the 9x18 ammo texture, so rounds look like the
 * ammo item rather than the magazine.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.client.WeaponGeoTextureOverlay;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class MakarovMagazineRoundTextureLayer extends GeoRenderLayer<MakarovMagazineItem> {
  private static final ResourceLocation AMMO_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_9x18.png");

  public MakarovMagazineRoundTextureLayer(MakarovMagazineRenderer renderer) {
    super(renderer);
  }

  @Override
  public void renderForBone(PoseStack poseStack, MakarovMagazineItem animatable, GeoBone bone, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    String name = bone.getName();
    // Any bone whose name begins with Bullet passes, including numbered variants. Bones without
    // cubes are skipped, so no buffer switch happens for them.
    if (!name.startsWith("Bullet_case") && !name.startsWith("Bullet") || bone.getCubes().isEmpty()) {
      return;
    }
    // Cubes go into a separate buffer tied to AMMO_TEXTURE instead of the buffer the layer was
    // given.
    VertexConsumer cartridge = bufferSource.m_6299_(RenderType.m_110464_(AMMO_TEXTURE));
    for (GeoCube cube : bone.getCubes()) {
      WeaponGeoTextureOverlay.renderCube(poseStack, cube, cartridge, packedLight, packedOverlay);
    }
    // Requests the model's own renderType again, so bones drawn after this one go through its
    // buffer.
    bufferSource.m_6299_(renderType);
  }
}
