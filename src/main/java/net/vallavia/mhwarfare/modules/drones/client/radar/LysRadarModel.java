/*
 * Supplies the radar entity's GeckoLib geometry, texture and animation, and on each animation pass
 * turns the "rotor" bone to a smoothed bearing.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import net.vallavia.mhwarfare.modules.drones.radar.LysRadarEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class LysRadarModel extends GeoModel<LysRadarEntity> {
    private static ResourceLocation id(String path) {
        return new ResourceLocation("mhwarfare", path);
    }

    @Override
    public ResourceLocation getModelResource(LysRadarEntity animatable) {
        return id("geo/radar_lys_m.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(LysRadarEntity animatable) {
        return id("textures/entity/radar_lys_m.png");
    }

    @Override
    public ResourceLocation getAnimationResource(LysRadarEntity animatable) {
        return id("animations/radar_lys_m.animation.json");
    }

    @Override
    public void setCustomAnimations(LysRadarEntity animatable, long instanceId,
            AnimationState<LysRadarEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        // A model without a bone named "rotor" skips the turn and keeps only the inherited
        // animations.
        CoreGeoBone rotor = getAnimationProcessor().getBone("rotor");
        if (rotor != null) {
            // The authoritative bearing is sampled at the level's m_46467_() plus partial tick,
            // then smoothed by RadarVisualRotation per level and entity id.
            double authoritative = animatable.bearing(
                    (double) animatable.m_9236_().m_46467_() + state.getPartialTick());
            double visual = RadarVisualRotation.angle(
                    animatable.m_9236_(), animatable.m_19879_(), authoritative, animatable.active());
            // LysRadarRenderer already turns the whole pose by -m_146908_(), so the bone gets only
            // the bearing relative to the body: visual 90 with m_146908_() at 30 gives -π/3
            // radians.
            rotor.setRotY((float) -Math.toRadians(visual - animatable.m_146908_()));
        }
    }
}
