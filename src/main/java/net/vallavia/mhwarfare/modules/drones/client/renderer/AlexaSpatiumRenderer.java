/*
 * Draws an AlexaSpatiumEntity through DroneAirframeRenderer, taking yaw, pitch and roll from
 * RemoteViewClientEngine resolvers that are fed values computed from the entity's previous and
 * current angles. m_7392_ offsets the model by the engine's correction plus a small lift, scales
 * it to 0.60 and renders the airframe. It then adds one thermal hotspot when ClientDroneFpvManager
 * is not viewing through this drone and its thermal intensity exceeds 0.035.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.model.AlexaSpatiumModel;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AlexaSpatiumRenderer extends DroneAirframeRenderer<AlexaSpatiumEntity> {
    /**
     * The hotspot is positioned in the rotated pose that m_7392_ sets up through applyRotations.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.000F, 1.000F, 15.650F, 2.1F, 2.1F, 2.25F)
    };

    public AlexaSpatiumRenderer(EntityRendererProvider.Context context) {
        super(context, new AlexaSpatiumModel());
        this.f_114477_ = 0.55F;
    }

    @Override
    protected void applyRotations(AlexaSpatiumEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        float yaw = RemoteViewClientEngine.resolvePrimaryViewYaw(entity, partialTick,
                Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()));
        float pitch = RemoteViewClientEngine.resolvePrimaryViewPitch(entity, partialTick,
                Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_()));
        float roll = RemoteViewClientEngine.resolvePrimaryViewRoll(entity, partialTick,
                Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees()));
        // Roll passes through a second resolver after the engine's, so
        // LongRangeDroneVisibilityClient has the final say.
        roll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);
        // The order is yaw, then pitch, then roll, and because rotations do not commute,
        // reordering these calls changes the drone's orientation.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(AlexaSpatiumEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The correction is applied before the scale, so it is not shrunk by the 0.60 factor.
        Vec3 correction = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);
        poseStack.m_85837_(0.0D, 0.04D, 0.0D);
        poseStack.m_85841_(0.60F, 0.60F, 0.60F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        if (!ClientDroneFpvManager.isViewing(entity)
                && entity.getJetPresentationState().thermalIntensity() > 0.035D) {
            poseStack.m_85836_();
            // The hotspot pass reapplies the rotations inside its own scope so it follows the
            // airframe's attitude, and this applyRotations reads neither ageInTicks nor
            // rotationYaw.
            applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
            DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }
}
