/*
 * Draws the Wild Hornets drone in four steps. The entity renderer first translates by a
 * remote-view model correction plus a height offset and scales everything by 0.82. It then lets
 * the airframe superclass draw the model. In two separately pushed poses, it reapplies the same
 * yaw, pitch and roll and draws propeller motion blur and the thermal hotspots. The hotspots are
 * skipped while the drone's own camera is being viewed. Each angle in applyRotations comes from
 * the entity's previous and current values blended by partialTick, then passed through
 * RemoteViewClientEngine, with roll also smoothed and filtered for long-range visibility.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.DroneAttitudeSmoother;
import net.vallavia.mhwarfare.modules.drones.client.model.WildHornetsModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class WildHornetsRenderer extends DroneAirframeRenderer<WildHornetsEntity> {
    /**
     * Five hotspots whose six values are read by DroneThermalHotspotRenderer: one central entry,
     * then four smaller ones that share their last three values and differ only in their first
     * three, placed in plus and minus pairs. thermalHotspots() hands out this shared array itself,
     * so callers must not modify it.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {

            new DroneThermalHotspotRenderer.Hotspot(
                    0.0F,
                    4.55F,
                    0.75F,
                    2.5F,
                    2.9F,
                    7.2F
            ),

            new DroneThermalHotspotRenderer.Hotspot(
                    6.6F,
                    2.8F,
                    -4.6F,
                    1.5F,
                    1.15F,
                    1.5F
            ),

            new DroneThermalHotspotRenderer.Hotspot(
                    -6.7F,
                    2.8F,
                    -4.6F,
                    1.5F,
                    1.15F,
                    1.5F
            ),

            new DroneThermalHotspotRenderer.Hotspot(
                    -6.5F,
                    2.8F,
                    6.1F,
                    1.5F,
                    1.15F,
                    1.5F
            ),

            new DroneThermalHotspotRenderer.Hotspot(
                    7.2F,
                    2.8F,
                    6.1F,
                    1.5F,
                    1.15F,
                    1.5F
            )
    };

    public WildHornetsRenderer(EntityRendererProvider.Context context) {
        this(context, new WildHornetsModel());
    }

    /**
     * Lets a subclass supply its own model; f_114477_ is overwritten with 0.42 after the
     * superclass constructor has run.
     */
    protected WildHornetsRenderer(EntityRendererProvider.Context context, WildHornetsModel model) {
        super(context, model);
        f_114477_ = 0.42F;
    }

    /**
     * Added to the vertical component of the remote-view correction before scaling; subclasses
     * override it to lift or lower the model.
     */
    protected double modelHeightOffset() {
        return 0.0D;
    }

    protected DroneThermalHotspotRenderer.Hotspot[] thermalHotspots() {
        return THERMAL_HOTSPOTS;
    }

    /**
     * Every overlay pass in m_7392_ calls this, so the propellers and hotspots get exactly the
     * same angles on each frame.
     */
    @Override
    protected void applyRotations(
            WildHornetsEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float entityYaw,
            float partialTick
    ) {

        // Blends the previous and current yaw by partialTick, e.g. previous 10, current 20 and
        // partialTick 0.5 give 15, so the model moves smoothly between ticks.
        float entityActualYaw =
                Mth.m_14189_(
                        partialTick,
                        entity.f_19859_,
                        entity.m_146908_()
                );

        float cameraYaw =
                RemoteViewClientEngine.resolvePrimaryViewYaw(
                        entity,
                        partialTick,
                        entityActualYaw
                );


        float entityActualPitch =
                Mth.m_14189_(
                        partialTick,
                        entity.f_19860_,
                        entity.m_146909_()
                );

        float cameraPitch =
                RemoteViewClientEngine.resolvePrimaryViewPitch(
                        entity,
                        partialTick,
                        entityActualPitch
                );


        // Roll is smoothed with factor 0.46, then replaced or kept by the remote-view engine, and
        // only that result goes to the long-range visibility filter; swapping the two calls would
        // change which stage has the last word.
        float previewRoll =
                DroneAttitudeSmoother.smoothRoll(
                        entity,
                        entity.getRollDegrees(),
                        partialTick,
                        0.46F
                );

        float cameraRoll =
                RemoteViewClientEngine.resolvePrimaryViewRoll(
                        entity,
                        partialTick,
                        previewRoll
                );

        cameraRoll =
                LongRangeDroneVisibilityClient.resolveProxyRoll(
                        entity,
                        partialTick,
                        cameraRoll
                );


        // Rotations are applied yaw, then pitch, then roll, and reordering them changes the pose.
        // The yaw term is 180 minus the yaw, so yaw 0 turns the model 180 degrees and yaw 90 turns
        // it 90; pitch and roll are negated.
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(
                        180.0F - cameraYaw
                )
        );

        poseStack.m_252781_(
                Axis.f_252529_.m_252977_(
                        -cameraPitch
                )
        );

        poseStack.m_252781_(
                Axis.f_252403_.m_252977_(
                        -cameraRoll
                )
        );
    }

    @Override
    public void m_7392_(
            WildHornetsEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // The outer pose opened here is closed on both exits, at the early return and at the end,
        // so the stack stays balanced for the caller.
        poseStack.m_85836_();

        final Vec3 correction =
                RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        // Because the translation comes before the 0.82 scale, the correction offset is not
        // scaled, but everything drawn afterwards, including the superclass model and both
        // overlays, is.
        poseStack.m_85837_(correction.f_82479_, correction.f_82480_ + modelHeightOffset(), correction.f_82481_);
        poseStack.m_85841_(0.82F, 0.82F, 0.82F);

        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Each overlay gets its own inner pose so its rotations are undone afterwards; without
        // this the hotspot pass would rotate on top of the propeller pass's rotations.
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();

        // Thermal hotspots are skipped while viewing through this drone's own camera
        if (ClientDroneFpvManager.isViewing(entity)) {
            // Closes the outer pose before the early return, since the final pop below is never
            // reached on this path.
            poseStack.m_85849_();
            return;
        }

        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        DroneThermalHotspotRenderer.render(poseStack, bufferSource, thermalHotspots());
        poseStack.m_85849_();
        poseStack.m_85849_();
    }
}
