/*
 * Draws the Sych1 airframe through DroneAirframeRenderer, then its propeller blur, and then two
 * thermal hotspots unless ClientDroneFpvManager.isViewing(entity) returns true. Orientation comes
 * from applyRotations, where yaw, pitch and roll are each passed through RemoteViewClientEngine
 * resolvers that receive the entity's own values as the fallback, and roll then passes through a
 * further proxy resolver.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.model.Sych1Model;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Sych1Renderer extends DroneAirframeRenderer<Sych1Entity> {
    private static final float FALLBACK_MAX_ROLL = 42.0F;
    private static final float MODEL_YAW_OFFSET = 0.0F;

    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0f, 4.4f, -5.15f, 4.7f, 3.0f, 3.8f),
            new DroneThermalHotspotRenderer.Hotspot(0.0f, 4.5f, 10.25f, 2.5f, 2.5f, 3.4f),
    };

    public Sych1Renderer(EntityRendererProvider.Context context) {
        super(context, new Sych1Model());
        this.f_114477_ = 1.45f;
    }

    @Override
    protected void applyRotations(Sych1Entity entity, PoseStack poseStack, float ageInTicks, float entityYaw, float partialTick) {
        float lerpedYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float yaw = RemoteViewClientEngine.resolvePrimaryViewYaw(entity, partialTick, lerpedYaw);

        float lerpedPitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float pitch = RemoteViewClientEngine.resolvePrimaryViewPitch(entity, partialTick, lerpedPitch);

        // Roll input is bounded to −1..1 through Mth.m_14036_ and scaled so full input gives 42
        // (0.5 gives 21); the value then passes through three resolvers in turn, each receiving
        // the previous one's output.
        float fallbackRoll = Mth.m_14036_(entity.getRollInput(), -1.0f, 1.0f) * FALLBACK_MAX_ROLL;
        float fallbackVisualRoll = ClientDroneFpvManager.getVisualRollDegrees(entity, fallbackRoll);
        float roll = RemoteViewClientEngine.resolvePrimaryViewRoll(entity, partialTick, fallbackVisualRoll);
        roll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);

        // MODEL_YAW_OFFSET is 0, so modelYaw is 180 − yaw; rotations follow in the order yaw,
        // negated pitch, negated roll, and ageInTicks and entityYaw are not used.
        float modelYaw = 180.0f - yaw + MODEL_YAW_OFFSET;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(modelYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(Sych1Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Airframe first, then the propeller blur under the same rotations.
        poseStack.m_85836_();
        // The correction offset is applied inside the outer bracket, so it covers both the
        // airframe and the propeller blur.
        Vec3 correction = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85836_();
        // applyRotations runs again in its own nested bracket so the blur uses the same yaw, pitch
        // and roll as the airframe; the two m_85849_ calls below close the inner bracket before
        // the outer one.
        this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        poseStack.m_85849_();
        if (ClientDroneFpvManager.isViewing(entity)) {
            return;
        }
        // The hotspots are drawn after the outer bracket has closed, so they get the rotations but
        // not the correction offset.
        poseStack.m_85836_();
        this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
        poseStack.m_85849_();
    }
}
