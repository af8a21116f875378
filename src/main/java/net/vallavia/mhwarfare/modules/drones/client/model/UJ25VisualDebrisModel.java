/*
 * Picks the GeckoLib geometry for each debris entity from its debrisKind resource key, while
 * reusing the uj_25 texture and animation files. As a result, every debris piece is drawn with the
 * main airframe's texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.entity.UJ25VisualDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class UJ25VisualDebrisModel extends GeoModel<UJ25VisualDebrisEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/uj_25.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mhwarfare", "animations/uj_25.animation.json");

    @Override
    public ResourceLocation getModelResource(UJ25VisualDebrisEntity entity) {
        // Builds a new location on each call; for a resource key k the path is
        // geo/uj_25_debris_k.geo.json.
        return new ResourceLocation(
                "mhwarfare",
                "geo/uj_25_debris_" + entity.debrisKind().resourceKey() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(UJ25VisualDebrisEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(UJ25VisualDebrisEntity entity) {
        return ANIMATION;
    }
}
