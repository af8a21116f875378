/*
 * Chooses a GeckoLib geometry file for each debris entity from its debris kind, while every piece
 * shares one texture and one animation file. Six kinds map onto four geometry files: each control
 * surface reuses its wing's geometry. The model location is built fresh from the part name on each
 * call.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileDebrisEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class StingerMissileDebrisModel extends GeoModel<StingerMissileDebrisEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/entity/stinger_missile.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("mhwarfare", "animations/stinger_missile.animation.json");

    @Override
    public ResourceLocation getModelResource(StingerMissileDebrisEntity entity) {
        // For example, LEFT_CONTROL_SURFACE maps to wing_left and so loads
        // geo/stinger_missile_debris_wing_left.geo.json. TAIL loads the body file.
        String part = switch (entity.debrisKind()) {
            case TAIL -> "body";
            case LEFT_WING, LEFT_CONTROL_SURFACE -> "wing_left";
            case RIGHT_WING, RIGHT_CONTROL_SURFACE -> "wing_right";
            case ENGINE -> "engine";
        };
        // A new ResourceLocation is created on every call.
        return new ResourceLocation("mhwarfare",
                "geo/stinger_missile_debris_" + part + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StingerMissileDebrisEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StingerMissileDebrisEntity animatable) {
        return ANIMATION;
    }
}
