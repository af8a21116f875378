/*
 * Before each magazine render, shows one round bone per stored round. Bones 1_ammo, then 1_ammo2
 * up to 1_ammo30, stay visible up to AK74MagazineState.rounds, and the rest are hidden.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.AK74MagazineState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class AK74MagazineStateLayer extends GeoRenderLayer<AK74MagazineItem> {
    private final AK74MagazineRenderer renderer;

    public AK74MagazineStateLayer(AK74MagazineRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void preRender(PoseStack poseStack, AK74MagazineItem animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        int rounds = AK74MagazineState.rounds(renderer.currentStack());
        // All 30 bones are set on every call, so visibility left by an earlier stack never carries
        // over. Example: 12 rounds shows bones 1 to 12, 0 or fewer hides all of them, and more
        // than 30 shows all 30. Bone names the model lacks are skipped.
        for (int i = 1; i <= 30; i++) {
            final boolean hidden = i > rounds;
            bakedModel.getBone(i == 1 ? "1_ammo" : "1_ammo" + i).ifPresent(bone -> bone.setHidden(hidden));
        }
    }
}
