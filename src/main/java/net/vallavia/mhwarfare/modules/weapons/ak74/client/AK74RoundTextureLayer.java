/*
 * Draws the visible round bones of the rifle model with the 5.45 ammo texture and marks tracer
 * rounds. The cartridge at each position is read from the magazine that AK74State.insertedMagazine
 * returns for the current stack. Bones that AK74StateLayer hid in preRender are skipped, so only
 * rounds it left showing are textured.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineState;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74State;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponGeoTextureOverlay;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class AK74RoundTextureLayer extends GeoRenderLayer<AK74Item> {
    private final AK74Renderer renderer;
    private static final ResourceLocation AMMO_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_5_45.png");

    public AK74RoundTextureLayer(AK74Renderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack, AK74Item animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        String name = bone.getName();
        if (!(name.startsWith("Bullet_case") || name.startsWith("Bullet"))) {
            return;
        }
        // Returning here, before the ammo buffer is requested, leaves the model's buffer current
        // for hidden or cubeless bones.
        if (bone.isHidden() || bone.getCubes().isEmpty()) return;
        VertexConsumer ammo = bufferSource.m_6299_(RenderType.m_110464_(AMMO_TEXTURE));
        // Name to index: "Bullet" gives 0 and "Bullet12" gives 11. "Bullet_case" bones, and
        // suffixes that do not parse, stay at -1 and are never tinted.
        int index = -1;
        if (name.equals("Bullet")) index = 0;
        else if (name.startsWith("Bullet") && !name.startsWith("Bullet_case")) {
            try {
                index = Integer.parseInt(name.substring("Bullet".length())) - 1;
            } catch (NumberFormatException ignored) {
            }
        }
        // The tracer check is made against the inserted magazine, not the rifle stack, and applies
        // only when that cartridge is T3M.
        boolean tracer = index >= 0 && AK74MagazineState.atLoadedIndex(AK74State.insertedMagazine(renderer.currentStack()), index) == CartridgeProfile.T3M;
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
