/*
 * Supplies GeckoLib resources for an Alexa Spatium visual debris entity. It shares the drone's
 * texture and animation file but picks separate geometry for each debris kind.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumVisualDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AlexaSpatiumVisualDebrisModel
        extends GeoModel<AlexaSpatiumVisualDebrisEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "mhwarfare",
            "textures/entity/alexa_spatium.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "mhwarfare",
            "animations/alexa_spatium.animation.json");

    @Override
    public ResourceLocation getModelResource(AlexaSpatiumVisualDebrisEntity entity) {
        // Builds a new location on every call from the entity's debris kind: a resourceKey() value
        // k gives geo/alexa_spatium_debris_k.geo.json, so each kind needs a matching geo file.
        return new ResourceLocation(
                "mhwarfare",
                "geo/alexa_spatium_debris_" + entity.debrisKind().resourceKey() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AlexaSpatiumVisualDebrisEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AlexaSpatiumVisualDebrisEntity entity) {
        return ANIMATION;
    }
}
