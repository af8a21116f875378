/*
 * Draws the Mavic drone, then overlays propeller blur and, unless the local player is viewing
 * through it, thermal hotspots. Roll is not blended from previous and current values here.
 * DroneAttitudeSmoother produces it with a factor of 0.38, and it then passes through the
 * remote-view override and the long-range proxy adjustment. Yaw and pitch rotations are pushed
 * before roll is resolved, but the rotation order stays yaw, pitch, roll. The render method nests
 * a fresh pose level for each overlay inside one outer level that carries the view correction and
 * a 0.78 factor.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.DroneAttitudeSmoother;
import net.vallavia.mhwarfare.modules.drones.client.model.MavicModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MavicRenderer extends DroneAirframeRenderer<MavicEntity> {
    /**
     * Five hotspot entries of six floats each. The second through fifth share the same last three
     * values.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0F, 3.2F, 5.05F, 3.8F, 2.2F, 0.8F),
            new DroneThermalHotspotRenderer.Hotspot(10.2F, 4.7F, -5.75F, 1.45F, 1.2F, 1.45F),
            new DroneThermalHotspotRenderer.Hotspot(-8.867F, 4.7F, -5.57F, 1.45F, 1.2F, 1.45F),
            new DroneThermalHotspotRenderer.Hotspot(8.546F, 3.5F, 9.626F, 1.45F, 1.2F, 1.45F),
            new DroneThermalHotspotRenderer.Hotspot(-7.934F, 3.5F, 9.636F, 1.45F, 1.2F, 1.45F)
    };

    public MavicRenderer(EntityRendererProvider.Context context) {
        super(context, new MavicModel());
        this.f_114477_ = 0.48F;
    }

    @Override
    protected void applyRotations(MavicEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Yaw and pitch may each be replaced by RemoteViewClientEngine while this drone is the
        // primary remote view; otherwise the partialTick blend of the entity's values is kept.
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

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-entityPitch));
        // The smoother receives the current roll, partialTick and the 0.38 factor rather than a
        // previous/current pair.
        float smoothedRoll = DroneAttitudeSmoother.smoothRoll(
                animatable,
                animatable.getRollDegrees(),
                partialTick,
                0.38F
        );
        float droneRoll = RemoteViewClientEngine.resolvePrimaryViewRoll(
                animatable,
                partialTick,
                smoothedRoll
        );
        // The proxy roll step runs after the remote-view step, so it adjusts the already resolved
        // value.
        droneRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(animatable, partialTick, droneRoll);
        // Roll is negated like pitch and applied last, about Axis.f_252403_, so it acts in the
        // frame already turned by yaw and pitch.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-droneRoll));
    }

    @Override
    public void m_7392_(
            MavicEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        Vec3 primaryViewCorrection = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(primaryViewCorrection.f_82479_, primaryViewCorrection.f_82480_, primaryViewCorrection.f_82481_);
        // The 0.78 factor applies to everything drawn in this level, body and overlays alike.
        // Unlike the other airframes, there is no extra fixed offset.
        poseStack.m_85841_(0.78F, 0.78F, 0.78F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Rotations are reapplied so the blur shares the body's orientation; the nested pop below
        // removes them before the hotspot step.
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // The early return must still pop the outer level opened at the start, or the caller's
        // pose stack would be left one level deep.
        if (ClientDroneFpvManager.isViewing(entity)) {
            poseStack.m_85849_();
            return;
        }
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
        poseStack.m_85849_();
        // Closes the outer level on the path where hotspots were drawn.
        poseStack.m_85849_();
    }
}
