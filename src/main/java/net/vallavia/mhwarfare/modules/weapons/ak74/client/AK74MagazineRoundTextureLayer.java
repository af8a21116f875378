/*
 * Draws the visible round bones of the magazine model with the 5.45 ammo texture and marks tracer
 * rounds. The bone name gives a zero-based position, and AK74MagazineState.atLoadedIndex reports
 * the cartridge held at that position in the current stack. For T3M, the last cube of that bone is
 * drawn tinted. Bones that AK74MagazineStateLayer hid in preRender are skipped here.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineState;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponGeoTextureOverlay;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class AK74MagazineRoundTextureLayer extends GeoRenderLayer<AK74MagazineItem> {
    private final AK74MagazineRenderer renderer;
    private static final ResourceLocation AMMO_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_5_45.png");

    public AK74MagazineRoundTextureLayer(AK74MagazineRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack, AK74MagazineItem animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        String name = bone.getName();
        if (!(name.startsWith("Bullet_case") || name.startsWith("Bullet"))) {
            return;
        }
        // Returning here, before the ammo buffer is requested, leaves the model's buffer current
        // for hidden or cubeless bones.
        if (bone.isHidden() || bone.getCubes().isEmpty()) return;
        VertexConsumer ammo = bufferSource.m_6299_(RenderType.m_110464_(AMMO_TEXTURE));
        // Name to index: "Bullet" gives 0 and "Bullet7" gives 6. Any "Bullet_case" bone, or a
        // suffix that does not parse, stays at -1, so those bones never get the tint.
        int index = -1;
        if (name.equals("Bullet")) index = 0;
        else if (name.startsWith("Bullet") && !name.startsWith("Bullet_case")) {
            try {
                index = Integer.parseInt(name.substring("Bullet".length())) - 1;
            } catch (NumberFormatException ignored) {
            }
        }
        boolean tracer = index >= 0 && AK74MagazineState.atLoadedIndex(renderer.currentStack(), index) == CartridgeProfile.T3M;
        for (int i = 0; i < bone.getCubes().size(); i++) {
            var cube = bone.getCubes().get(i);
            // Only the last cube of a tracer bone is tinted with 60, 210, 65; every other cube is
            // drawn with the plain ammo texture.
            if (tracer && i == bone.getCubes().size() - 1) {
                WeaponGeoTextureOverlay.renderCubeTint(poseStack, cube, ammo, packedLight, packedOverlay, 60, 210, 65);
            } else {
                WeaponGeoTextureOverlay.renderCube(poseStack, cube, ammo, packedLight, packedOverlay);
            }
        }
        // Switch back to the model's buffer for the remaining bones.
        bufferSource.m_6299_(renderType);
    }
}
