/*
 * Draws the Mavic Mini payload directly with GeckoLib's GeoEntityRenderer, without the
 * remote-view, roll or overlay handling of the airframe renderers. applyRotations turns the model
 * by yaw and pitch, each formed from the entity's previous and current values with partialTick.
 * m_7392_ wraps the parent render in its own pose level.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.MavicMiniPayloadModel;
import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MavicMiniPayloadRenderer extends GeoEntityRenderer<MavicMiniPayloadEntity> {
    public MavicMiniPayloadRenderer(EntityRendererProvider.Context context) {
        super(context, new MavicMiniPayloadModel());
        // Sets 0.1 for the inherited f_114477_, the smallest value among these renderers.
        this.f_114477_ = 0.1F;
    }

    @Override
    protected void applyRotations(
            MavicMiniPayloadEntity animatable,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick
    ) {
        float entityYaw = Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_());
        float entityPitch = Mth.m_14189_(partialTick, animatable.f_19860_, animatable.m_146909_());

        // Yaw goes in as 180 minus the angle and pitch is negated; there is no roll step.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-entityPitch));
    }

    @Override
    public void m_7392_(
            MavicMiniPayloadEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // A factor of 1.0 on every axis; the matching m_85849_ after the parent render restores
        // the caller's pose.
        poseStack.m_85836_();
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
