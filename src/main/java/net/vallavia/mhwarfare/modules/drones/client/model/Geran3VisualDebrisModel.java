/*
 * Supplies GeckoLib assets for Geran3 debris pieces. The texture and animation file are shared
 * with the intact Geran3 model, and the geometry is chosen per entity from its debris kind.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.Geran3VisualDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Geran3VisualDebrisModel extends GeoModel<Geran3VisualDebrisEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_3.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_3.animation.json");

    @Override
    public ResourceLocation getModelResource(Geran3VisualDebrisEntity entity) {
        // Builds a new location on each call. A resource key K gives
        // geo/geran_3_debris_K.geo.json, so each debris kind's key has to match a geometry file
        // name.
        return new ResourceLocation("mhwarfare", "geo/geran_3_debris_" + entity.debrisKind().resourceKey() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(Geran3VisualDebrisEntity entity) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(Geran3VisualDebrisEntity entity) { return ANIMATION; }
}
