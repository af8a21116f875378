/*
 * Supplies GeckoLib assets for Geran2 debris pieces. The texture and animation file are shared
 * with the intact Geran2 model, while the geometry is picked per entity from its debris kind.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.Geran2VisualDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class Geran2VisualDebrisModel extends GeoModel<Geran2VisualDebrisEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/geran_2.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/geran_2.animation.json");

    @Override
    public ResourceLocation getModelResource(Geran2VisualDebrisEntity entity) {
        // Builds a new location on each call. A resource key K gives
        // geo/geran_2_debris_K.geo.json, so each debris kind's key has to match a geometry file
        // name.
        return new ResourceLocation("mhwarfare", "geo/geran_2_debris_" + entity.debrisKind().resourceKey() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(Geran2VisualDebrisEntity entity) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(Geran2VisualDebrisEntity entity) { return ANIMATION; }
}
