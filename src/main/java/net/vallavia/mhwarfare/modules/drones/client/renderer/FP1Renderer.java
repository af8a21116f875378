/*
 * Draws the FP1 airframe together with its propeller blur, an engine thermal marker and, when the
 * entity asks for it, the attached launch booster. render sets an outer 0.22 offset and 0.86 scale
 * and draws the airframe through the parent renderer. It then reapplies applyRotations in separate
 * pushes for the propeller blur and the thermal hotspot, so both sit in the drone's oriented
 * frame. The thermal marker is left out once DronePhysicalDamageSystem reports the ENGINE part
 * detached, and the booster is drawn after the outer pop because FP1AttachedBoosterRenderer
 * applies the same offset and scale itself.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.FP1Model;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class FP1Renderer extends DroneAirframeRenderer<FP1Entity> {
    /**
     * These are model units in the rotated, scaled airframe frame. Center (0, 6, 1.5) and size
     * (14.6, 12.6, 6.6) become a box about 0.91 by 0.79 by 0.41 blocks before the outer 0.86
     * scale.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0f, 6.0f, 1.5f, 14.6f, 12.6f, 6.6f)
    };

    /**
     * Built once per renderer from the same context and reused on every render call.
     */
    private final FP1AttachedBoosterRenderer attachedBoosterRenderer;

    public FP1Renderer(EntityRendererProvider.Context context) {
        super(context, new FP1Model());
        this.attachedBoosterRenderer = new FP1AttachedBoosterRenderer(context);
        this.f_114477_ = 1.65f;
    }

    @Override
    protected void applyRotations(FP1Entity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float roll = Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees());
        // The interpolated roll is passed to LongRangeDroneVisibilityClient and its result
        // replaces it. Because render reuses applyRotations, the airframe, propeller blur and
        // thermal marker all get that same roll.
        roll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(FP1Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.22, 0.0);
        poseStack.m_85841_(0.86f, 0.86f, 0.86f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Rotations are applied again on a fresh push so the blur sits in the airframe's
        // orientation. ageInTicks is the tick count plus partialTick, although applyRotations here
        // reads only partialTick.
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // Only an engine that is still attached gets a thermal marker, and its own push keeps the
        // repeated rotations out of the outer pose.
        if (!DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE)) {
            poseStack.m_85836_();
            applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
            DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
            poseStack.m_85849_();
        }
        // Closes the outer push from the start of the method. The booster must be drawn after
        // this, or its own offset and scale would stack on top of these.
        poseStack.m_85849_();
        if (entity.shouldRenderLaunchBoosterAttachment()) {
            this.attachedBoosterRenderer.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
