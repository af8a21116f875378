/*
 * Supplies fixed GeckoLib geometry, texture and animation resources for UJ25BoosterEntity, and
 * replaces the default render type with the one RenderType.m_110458_ builds from the given
 * texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.UJ25BoosterEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class UJ25BoosterModel extends GeoModel<UJ25BoosterEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/uj_25_booster.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/uj_25_booster.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "mhwarfare", "animations/uj_25_booster.animation.json");

    @Override
    public ResourceLocation getModelResource(UJ25BoosterEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(UJ25BoosterEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(UJ25BoosterEntity animatable) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(UJ25BoosterEntity animatable, ResourceLocation texture) {
        // Uses the texture argument passed in rather than the TEXTURE constant, so the render type
        // follows the texture the caller hands over.
        return RenderType.m_110458_(texture);
    }
}
