/*
 * Supplies GeckoLib assets for FP1 debris pieces. The texture and animation file are shared with
 * the intact FP1 model, while the geometry is chosen per entity from its debris kind.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class FP1VisualDebrisModel extends GeoModel<FP1VisualDebrisEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/fp_1.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/fp_1.animation.json");

    @Override
    public ResourceLocation getModelResource(FP1VisualDebrisEntity entity) {
        // Builds a new location on each call from debrisKind().resourceKey(). A key K maps to
        // geo/fp_1_debris_K.geo.json, so each kind's key has to match a geometry file name.
        return new ResourceLocation("mhwarfare", "geo/fp_1_debris_" + entity.debrisKind().resourceKey() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(FP1VisualDebrisEntity entity) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(FP1VisualDebrisEntity entity) { return ANIMATION; }
}
