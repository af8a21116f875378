/*
 * Gives GeckoLib fixed resources for the FP1 booster entity: its own fp1_booster geometry, plus
 * texture and animation files it shares with FP1AttachedBoosterModel.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class FP1BoosterModel extends GeoModel<FP1BoosterEntity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/fp1_booster.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/fp1_booster.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/fp1_booster.animation.json");

    @Override
    public ResourceLocation getModelResource(FP1BoosterEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FP1BoosterEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FP1BoosterEntity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(FP1BoosterEntity animatable, ResourceLocation texture) {
        // Uses the same RenderType.m_110458_ render type as FP1AttachedBoosterModel, so both
        // boosters draw their shared texture the same way.
        return RenderType.m_110458_(texture);
    }
}
