/*
 * Draws the Molniya-1 drone and overlays propeller motion blur, with no thermal hotspots and no
 * first-person check. Yaw, pitch and roll are each blended from previous and current values with
 * partialTick and may be overridden by RemoteViewClientEngine. Roll is then adjusted by
 * LongRangeDroneVisibilityClient. The render method applies the remote-view correction, an offset
 * of 0.16 on the second component and a factor of 0.92 in one outer pose level. It draws the body
 * through the parent, then reapplies the rotations in a nested level for the blur.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.Molniya1Model;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Molniya1Renderer extends DroneAirframeRenderer<Molniya1Entity> {
    public Molniya1Renderer(EntityRendererProvider.Context context) {
        super(context, new Molniya1Model());
        // Sets 0.7 for the inherited f_114477_.
        this.f_114477_ = 0.7F;
    }

    @Override
    protected void applyRotations(Molniya1Entity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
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
        // Roll is blended from getPreviousRollDegrees and getRollDegrees before the remote view
        // gets a chance to replace it.
        float entityRoll = RemoteViewClientEngine.resolvePrimaryViewRoll(
                animatable,
                partialTick,
                Mth.m_14189_(partialTick, animatable.getPreviousRollDegrees(), animatable.getRollDegrees())
        );
        // The proxy roll step runs last, after any remote-view replacement.
        entityRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(animatable, partialTick, entityRoll);

        // Yaw enters as 180 minus the angle, so a yaw of 0 turns the model by 180 degrees. Pitch
        // and roll are negated and follow in that order.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-entityPitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entityRoll));
    }

    @Override
    public void m_7392_(
            Molniya1Entity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        // The correction is applied before the 0.16 offset and the 0.92 factor, inside the outer
        // level, so it shifts the body and the blur together.
        Vec3 primaryViewCorrection = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
        poseStack.m_85837_(primaryViewCorrection.f_82479_, primaryViewCorrection.f_82480_, primaryViewCorrection.f_82481_);
        poseStack.m_85837_(0.0D, 0.16D, 0.0D);
        poseStack.m_85841_(0.92F, 0.92F, 0.92F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85836_();
        // Rotations are reapplied so the blur shares the body's orientation; the nested pop below
        // removes them before the outer pop.
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        PropellerMotionBlurRenderer.render(entity, poseStack, bufferSource, packedLight, partialTick);
        poseStack.m_85849_();
        // The outer pop restores the pose the caller passed in.
        poseStack.m_85849_();
    }
}
