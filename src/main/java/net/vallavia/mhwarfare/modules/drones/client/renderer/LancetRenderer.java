/*
 * Draws the Lancet drone through DroneAirframeRenderer, then overlays propeller motion blur and
 * thermal hotspots in the same orientation as the body. Yaw, pitch and roll each pass through
 * RemoteViewClientEngine, which may override them while this drone is the primary remote view.
 * LongRangeDroneVisibilityClient then adjusts the roll. The render method opens one outer pose
 * level holding the view correction, a fixed offset and a size factor, and nests a separate level
 * for each overlay so rotations never leak between the body, the blur and the hotspots. Hotspots
 * are skipped while the local player views through this drone or its "motor" part is detached.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.model.LancetModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LancetRenderer extends DroneAirframeRenderer<LancetEntity> {
    /**
     * Two hotspot entries of six floats each, shared by every Lancet render and passed unchanged
     * to DroneThermalHotspotRenderer.render.
     */
    private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
            new DroneThermalHotspotRenderer.Hotspot(0.0F, 1.4F, 13.5F, 2.5F, 2.6F, 1.5F),
            new DroneThermalHotspotRenderer.Hotspot(0.0F, 1.4F, 14.75F, 1.7F, 1.6F, 1.6F)
    };

    public LancetRenderer(EntityRendererProvider.Context context) {
        super(context, new LancetModel());
        // Sets 0.8 for the inherited f_114477_; each airframe renderer here sets its own value.
        this.f_114477_ = 0.8F;
    }

    @Override
    protected void applyRotations(LancetEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Each angle is first formed from the entity's previous and current values using
        // partialTick, then handed to RemoteViewClientEngine, which may replace it.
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
        float entityRoll = RemoteViewClientEngine.resolvePrimaryViewRoll(
                animatable,
                partialTick,
                Mth.m_14189_(partialTick, animatable.getPreviousRollDegrees(), animatable.getRollDegrees())
        );
        // The proxy roll step runs after the remote-view step, so it sees the already resolved
        // value.
        entityRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(animatable, partialTick, entityRoll);

        // Rotations go yaw, then pitch, then roll, and the order matters because each later
        // rotation acts in the frame left by the earlier ones. Yaw enters as 180 minus the angle,
        // so a yaw of 30 turns by 150 degrees, while pitch and roll are negated.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-entityPitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entityRoll));
    }

    @Override
    public void m_7392_(
            LancetEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        // The correction comes before the fixed m_85837_ offset and the m_85841_ factor, and this
        // outer level covers super.m_7392_ and every overlay below.
        Vec3 primaryViewCorrection = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(primaryViewCorrection.f_82479_, primaryViewCorrection.f_82480_, primaryViewCorrection.f_82481_);
        poseStack.m_85837_(0.0D, 0.1D, 0.0D);
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85836_();
        // ageInTicks is passed as f_19797_ plus partialTick to fit the signature. The rotations
        // are reapplied here so the blur lines up with the body drawn by super.m_7392_.
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // Hotspots are drawn only when both checks pass: no active first-person view and the
        // "motor" part still attached.
        if (!ClientDroneFpvManager.isViewing(entity) && !DroneBreakablePartsRuntime.isDetached(entity, "motor")) {
            poseStack.m_85836_();
            applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
            DroneThermalHotspotRenderer.render(poseStack, bufferSource, THERMAL_HOTSPOTS);
            poseStack.m_85849_();
        }
        // Closes the outer level opened at the start and restores the caller's pose.
        poseStack.m_85849_();
    }
}
