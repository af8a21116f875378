/*
 * Draws the UJ25 airframe through DroneAirframeRenderer and adds one thermal hotspot while the jet
 * is hot and its engine and tail are attached. Yaw, pitch and roll come from the entity's previous
 * and current values combined with partialTick, and roll is passed to
 * LongRangeDroneVisibilityClient.resolveProxyRoll before use.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.UJ25Model;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class UJ25Renderer extends DroneAirframeRenderer<UJ25Entity> {

    /**
     * A single hotspot; its six values go straight to DroneThermalHotspotRenderer.render.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0f, 3.0f, 17.0f, 8.4f, 5.6f, 3.2f),
    };

    public UJ25Renderer(EntityRendererProvider.Context context) {
        super(context, new UJ25Model());
        this.f_114477_ = 1.15f;
    }

    @Override
    protected void applyRotations(UJ25Entity entity,
                                  PoseStack poseStack,
                                  float ageInTicks,
                                  float entityYaw,
                                  float partialTick) {
        final float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        final float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        // Roll comes from the entity's own previous and current roll getters, and the proxy
        // resolver's result, not this raw value, drives the third rotation.
        final float roll = Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees());
        final float visualRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-visualRoll));
    }

    @Override
    public void m_7392_(UJ25Entity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The 0.12 offset is applied inside the outer bracket, so it covers both the airframe and
        // the hotspot.
        poseStack.m_85837_(0.0, 0.12, 0.0);
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // The hotspot needs thermal intensity above 0.035 with both ENGINE and TAIL still
        // attached; the intensity check runs first and short-circuits the two isDetached calls.
        if (entity.getJetPresentationState().thermalIntensity() > 0.035
                && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE)
                && !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.TAIL)) {
            poseStack.m_85836_();
            // applyRotations runs again in a nested bracket so the hotspot shares the airframe's
            // yaw, pitch and roll.
            this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
            DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }
}
