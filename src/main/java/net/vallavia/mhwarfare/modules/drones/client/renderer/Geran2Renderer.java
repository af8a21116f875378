/*
 * Draws the Geran2 airframe together with its propeller blur, an engine thermal marker and, when
 * the entity asks for it, the attached launch booster. render sets an outer 0.2 offset and 0.58
 * scale and draws the airframe through the parent renderer. It then reapplies applyRotations in
 * separate pushes for the propeller blur and the thermal hotspot so both follow the drone's
 * orientation. The marker is left out once the ENGINE part is reported detached, and the booster
 * is drawn after the outer pop because Geran2AttachedBoosterRenderer applies the same offset and
 * scale itself.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.Geran2Model;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class Geran2Renderer extends DroneAirframeRenderer<Geran2Entity> {
    /**
     * Center (0, 4.7, 28.25) divides to (0, 0.29375, 1.765625) blocks, which puts the marker far
     * along +Z in the rotated frame. Size (15.2, 10, 9.5) gives 0.95 by 0.625 by 0.59375 blocks
     * before the outer 0.58 scale.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0f, 4.7f, 28.25f, 15.2f, 10.0f, 9.5f)
    };

    /**
     * Built once per renderer from the same context and reused on every render call.
     */
    private final Geran2AttachedBoosterRenderer attachedBoosterRenderer;

    public Geran2Renderer(EntityRendererProvider.Context context) {
        super(context, new Geran2Model());
        this.attachedBoosterRenderer = new Geran2AttachedBoosterRenderer(context);
        this.f_114477_ = 1.25f;
    }

    @Override
    protected void applyRotations(Geran2Entity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float roll = Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees());
        // The result replaces the interpolated roll, and render reuses this method, so the
        // airframe, propeller blur and thermal marker all share that roll.
        roll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, roll);

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(Geran2Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.2, 0.0);
        poseStack.m_85841_(0.58f, 0.58f, 0.58f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Rotations are applied again on a fresh push so the propeller blur sits in the airframe's
        // orientation; applyRotations ignores the ageInTicks value built here.
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // Only an attached engine gets a thermal marker, and its own push keeps the repeated
        // rotations out of the outer pose.
        if (!DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE)) {
            poseStack.m_85836_();
            applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
            DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
            poseStack.m_85849_();
        }
        // Closes the outer push from the start of the method. The booster is drawn after this so
        // its own offset and scale do not stack on top of these.
        poseStack.m_85849_();
        if (entity.shouldRenderLaunchBoosterAttachment()) {
            this.attachedBoosterRenderer.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
