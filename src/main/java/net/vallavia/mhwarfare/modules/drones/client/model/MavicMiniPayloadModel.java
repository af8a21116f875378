/*
 * Maps MavicMiniPayloadEntity to fixed geometry, texture and animation files in the "mhwarfare"
 * namespace. No animation hook is overridden, so every instance renders with the same resources
 * and GeckoLib's default bone handling.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MavicMiniPayloadModel extends GeoModel<MavicMiniPayloadEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mhwarfare", "geo/payload.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/payload.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/payload.animation.json");

    /**
     * The animatable argument is never consulted; each getter returns the same constant for any
     * instance.
     */
    @Override
    public ResourceLocation getModelResource(MavicMiniPayloadEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MavicMiniPayloadEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MavicMiniPayloadEntity animatable) {
        return ANIMATION;
    }
}
