/*
 * Gives GeckoLib the attached-booster geometry for an FP1Entity, along with the FP1 booster
 * texture and animation files. It renders with the RenderType.m_110458_ type built from that
 * texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * A second GeoModel for FP1Entity: only its geometry, fp1_booster_attached, differs from
 * FP1BoosterModel. Its texture and animation locations are the same files FP1BoosterModel uses, so
 * changing one model's files leaves the two boosters looking different.
 */
public final class FP1AttachedBoosterModel extends GeoModel<FP1Entity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/fp1_booster_attached.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/fp1_booster.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/fp1_booster.animation.json");

    @Override
    public ResourceLocation getModelResource(FP1Entity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FP1Entity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FP1Entity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(FP1Entity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
