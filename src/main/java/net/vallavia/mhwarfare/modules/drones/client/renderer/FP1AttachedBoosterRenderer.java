/*
 * Draws the launch booster attached to an FP1 drone using FP1AttachedBoosterModel through the
 * shared airframe renderer. applyRotations orients it with the drone's interpolated yaw, pitch and
 * roll. The render override wraps the parent render in the same 0.22 upward offset and 0.86 scale
 * that FP1Renderer uses, so the booster lines up with the airframe.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.FP1AttachedBoosterModel;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class FP1AttachedBoosterRenderer extends DroneAirframeRenderer<FP1Entity> {
    public FP1AttachedBoosterRenderer(EntityRendererProvider.Context context) {
        super(context, new FP1AttachedBoosterModel());
        this.f_114477_ = 0.0f;
    }

    @Override
    protected void applyRotations(FP1Entity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        // Roll is used as interpolated here; unlike in FP1Renderer, it is not passed through
        // LongRangeDroneVisibilityClient.
        float roll = Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees());

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(FP1Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // This push is matched by the pop after the parent render, so the offset and scale do not
        // leak into the caller's pose. FP1Renderer calls this after its own pop and relies on
        // that.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.22, 0.0);
        poseStack.m_85841_(0.86f, 0.86f, 0.86f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
