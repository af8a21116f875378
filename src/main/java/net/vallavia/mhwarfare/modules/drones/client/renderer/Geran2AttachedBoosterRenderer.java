/*
 * Draws the launch booster attached to a Geran2 drone using Geran2AttachedBoosterModel through the
 * shared airframe renderer. Its rotations follow the drone's interpolated yaw, pitch and roll. Its
 * render override wraps the parent render in the same 0.2 upward offset and 0.58 scale as
 * Geran2Renderer, so the booster and airframe line up.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.Geran2AttachedBoosterModel;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class Geran2AttachedBoosterRenderer extends DroneAirframeRenderer<Geran2Entity> {
    public Geran2AttachedBoosterRenderer(EntityRendererProvider.Context context) {
        super(context, new Geran2AttachedBoosterModel());
        this.f_114477_ = 0.0f;
    }

    @Override
    protected void applyRotations(Geran2Entity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        // Roll is interpolated here but, unlike in Geran2Renderer, not passed through
        // LongRangeDroneVisibilityClient.
        float roll = Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees());

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
    }

    @Override
    public void m_7392_(Geran2Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push and pop around the parent render keep this offset and scale out of the caller's
        // pose. Geran2Renderer calls this only after its own outer pop and relies on that.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.2, 0.0);
        poseStack.m_85841_(0.58f, 0.58f, 0.58f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
