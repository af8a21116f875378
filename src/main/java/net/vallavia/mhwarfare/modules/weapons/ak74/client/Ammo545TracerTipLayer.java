/*
 * Tints the tip of a loose 5.45 cartridge when the item's profile is T3M. Only the bone named
 * Bullet qualifies. Its last cube is drawn with the ammo texture and tint 60, 210, 65, and then
 * the model's buffer is requested again.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.Ammo545Item;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponGeoTextureOverlay;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class Ammo545TracerTipLayer extends GeoRenderLayer<Ammo545Item> {
    private static final ResourceLocation AMMO_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_5_45.png");

    public Ammo545TracerTipLayer(Ammo545Renderer renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, Ammo545Item animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Any other profile, bone name, hidden bone or cubeless bone returns before a buffer is
        // requested, so the model's buffer stays current.
        if (!(animatable.profile() == CartridgeProfile.T3M) || !bone.getName().equals("Bullet") || bone.isHidden() || bone.getCubes().isEmpty()) {
            return;
        }
        VertexConsumer ammo = bufferSource.m_6299_(RenderType.m_110464_(AMMO_TEXTURE));
        // The last cube of the bullet bone is its tip, tinted for tracers.
        var cube = bone.getCubes().get(bone.getCubes().size() - 1);
        WeaponGeoTextureOverlay.renderCubeTint(poseStack, cube, ammo, packedLight, packedOverlay, 60, 210, 65);
        // Requesting the model's render type again switches back for the bones drawn after this
        // one.
        bufferSource.m_6299_(renderType);
    }
}
