/*
 * Renders a BabaYagaEntity through DroneAirframeRenderer in passes that share one outer pose
 * scope: the scaled airframe, propeller motion blur and eight thermal hotspots. Yaw and pitch come
 * from RemoteViewClientEngine resolvers. Roll is first smoothed by DroneAttitudeSmoother, then
 * resolved by the engine and by LongRangeDroneVisibilityClient in turn. The blur and hotspot
 * passes reapply applyRotations in their own nested scopes so they follow the drone's attitude.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.DroneAttitudeSmoother;
import net.vallavia.mhwarfare.modules.drones.client.model.BabaYagaModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BabaYagaRenderer extends DroneAirframeRenderer<BabaYagaEntity> {
    /**
     * Positions are in the frame left by applyRotations, and the first two entries mirror each
     * other across x = 0.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(5.709F, 5.538F, 0.000F, 3.2F, 3.0F, 5.4F),
            new DroneThermalHotspotRenderer.Hotspot(-5.709F, 5.538F, 0.000F, 3.2F, 3.0F, 5.4F),
            new DroneThermalHotspotRenderer.Hotspot(0.000F, 9.100F, -16.000F, 2.35F, 2.10F, 2.25F),
            new DroneThermalHotspotRenderer.Hotspot(0.000F, 9.100F, 15.850F, 2.35F, 2.10F, 2.25F),
            new DroneThermalHotspotRenderer.Hotspot(15.500F, 9.100F, -7.189F, 2.35F, 2.10F, 2.25F),
            new DroneThermalHotspotRenderer.Hotspot(-15.750F, 9.100F, -7.189F, 2.35F, 2.10F, 2.25F),
            new DroneThermalHotspotRenderer.Hotspot(15.518F, 9.100F, 7.142F, 2.35F, 2.10F, 2.25F),
            new DroneThermalHotspotRenderer.Hotspot(-15.681F, 9.100F, 7.235F, 2.35F, 2.10F, 2.25F)
    };

    public BabaYagaRenderer(EntityRendererProvider.Context context) {
        super(context, new BabaYagaModel());
        this.f_114477_ = 2.0F;
    }

    @Override
    protected void applyRotations(BabaYagaEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        float yaw = RemoteViewClientEngine.resolvePrimaryViewYaw(entity, partialTick,
                Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()));
        float pitch = RemoteViewClientEngine.resolvePrimaryViewPitch(entity, partialTick,
                Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        // Roll is smoothed from the current roll alone, with 0.28 passed to the smoother, whereas
        // yaw and pitch use previous and current values. It is computed after yaw and pitch are
        // already applied to the stack.
        float smoothedRoll = DroneAttitudeSmoother.smoothRoll(entity, entity.getRollDegrees(), partialTick, 0.28F);
        float roll = RemoteViewClientEngine.resolvePrimaryViewRoll(entity, partialTick, smoothedRoll);
        roll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(BabaYagaEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        Vec3 correction = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        // The translation comes before the 1.08 scale, so the correction is not scaled.
        poseStack.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);
        poseStack.m_85841_(1.08f, 1.08f, 1.08f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // The blur gets its own scope so its rotations are undone before the hotspot pass applies
        // them again.
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();

        // Skip the thermal hotspots while the pilot views through this drone.
        if (ClientDroneFpvManager.isViewing(entity)) {
            // The early return must still close the outer scope opened at the top of the method,
            // or the stack would be left one level deep.
            poseStack.m_85849_();
            return;
        }
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
        poseStack.m_85849_();
        // Closes the outer scope, so both paths close as many levels as they open.
        poseStack.m_85849_();
    }
}
