/*
 * Draws the P1 Sun drone with a factor of 1.38 and a 0.62 offset on the second component. It then
 * overlays propeller blur and, when the local player is not viewing through it, five thermal
 * hotspots. Yaw, pitch and roll are each formed from previous and current values with partialTick
 * and may be replaced by RemoteViewClientEngine. Roll then passes through
 * LongRangeDroneVisibilityClient. The render method keeps one outer pose level for the correction,
 * offset and factor, with separate nested levels for the blur and the hotspots so each starts from
 * the same unrotated frame.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.model.P1SunModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class P1SunRenderer extends DroneAirframeRenderer<P1SunEntity> {
    /**
     * Five entries of six floats. The last four form two mirrored pairs that differ only in the
     * sign of the first value and in the second value, 5.0 or -2.3.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0F, 1.3F, 0.3F, 3.0F, 3.0F, 3.8F),
            new DroneThermalHotspotRenderer.Hotspot(-3.7F, 5.0F, 4.1F, 1.3F, 1.3F, 1.2F),
            new DroneThermalHotspotRenderer.Hotspot(3.7F, 5.0F, 4.1F, 1.3F, 1.3F, 1.2F),
            new DroneThermalHotspotRenderer.Hotspot(3.7F, -2.3F, 4.1F, 1.3F, 1.3F, 1.2F),
            new DroneThermalHotspotRenderer.Hotspot(-3.7F, -2.3F, 4.1F, 1.3F, 1.3F, 1.2F)
    };

    public P1SunRenderer(EntityRendererProvider.Context context) {
        super(context, new P1SunModel());
        // Sets 0.58 for the inherited f_114477_.
        this.f_114477_ = 0.58F;
    }

    @Override
    protected void applyRotations(
            P1SunEntity animatable,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick
    ) {
        float entityYaw = RemoteViewClientEngine.resolvePrimaryViewYaw(
                animatable,
                partialTick,
                Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_())
        );
        float entityPitch = RemoteViewClientEngine.resolvePrimaryViewPitch(
                animatable,
                partialTick,
                Mth.m_14189_(partialTick, animatable.f_19860_, animatable.m_146909_())
        );
        // Roll is blended here from getPreviousRollDegrees and getRollDegrees, unlike the Mavic
        // path, which takes it from a smoother.
        float interpolatedRoll = Mth.m_14189_(
                partialTick,
                animatable.getPreviousRollDegrees(),
                animatable.getRollDegrees()
        );
        float entityRoll = RemoteViewClientEngine.resolvePrimaryViewRoll(animatable, partialTick, interpolatedRoll);
        // The proxy roll step sees the value after any remote-view replacement.
        entityRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(animatable, partialTick, entityRoll);

        // Yaw goes in as 180 minus the angle, then negated pitch, then negated roll. Swapping the
        // order would tilt the model differently because each rotation acts in the frame left by
        // the previous one.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-entityPitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entityRoll));
    }

    @Override
    public void m_7392_(
            P1SunEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        Vec3 primaryViewCorrection = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(primaryViewCorrection.f_82479_, primaryViewCorrection.f_82480_, primaryViewCorrection.f_82481_);
        // The 0.62 offset comes before the 1.38 factor and after the view correction, so the body
        // and both overlays all share the same placement.
        poseStack.m_85837_(0.0D, 0.62D, 0.0D);
        poseStack.m_85841_(1.38F, 1.38F, 1.38F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85836_();
        // Rotations are reapplied so the blur matches the body drawn by super.m_7392_; the
        // following pop removes them.
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // The early return still pops the outer level, keeping the caller's stack balanced.
        if (ClientDroneFpvManager.isViewing(entity)) {
            poseStack.m_85849_();
            return;
        }
        poseStack.m_85836_();
        // Rotations are applied again from scratch, because the blur's level was already popped.
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
        poseStack.m_85849_();
        // Closes the outer level on the path where hotspots were drawn.
        poseStack.m_85849_();
    }
}
