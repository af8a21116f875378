/*
 * Supplies fixed GeckoLib resources for the drone launch rail block entity. Each frame it slides
 * the catapult bone along Z by the offset the block entity reports for the current partial tick.
 * It renders with the RenderType.m_110458_ type built from its texture.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.blockentity.DroneLaunchRailBlockEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class DroneLaunchRailModel
        extends GeoModel<DroneLaunchRailBlockEntity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("mhwarfare", "geo/drone_launch_rail.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mhwarfare", "textures/block/drone_launch_rail.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation(
                    "mhwarfare",
                    "animations/drone_launch_rail.animation.json"
            );

    @Override
    public ResourceLocation getModelResource(
            DroneLaunchRailBlockEntity animatable
    ) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(
            DroneLaunchRailBlockEntity animatable
    ) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(
            DroneLaunchRailBlockEntity animatable
    ) {
        return ANIMATION;
    }

    @Override
    public RenderType getRenderType(
            DroneLaunchRailBlockEntity animatable,
            ResourceLocation texture
    ) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void setCustomAnimations(
            DroneLaunchRailBlockEntity rail,
            long instanceId,
            AnimationState<DroneLaunchRailBlockEntity> state
    ) {
        super.setCustomAnimations(rail, instanceId, state);
        CoreGeoBone catapult =
                getAnimationProcessor().getBone("catapult");
        // Geometry without a catapult bone leaves the rail static instead of failing.
        if (catapult != null) {
            // The block entity returns the offset already in model units, and it is set as an
            // absolute Z position. Any smoothing between ticks comes from passing the partial tick
            // to catapultOffsetModelUnits; this method adds none.
            catapult.setPosZ(rail.catapultOffsetModelUnits(state.getPartialTick()));
        }
    }
}
