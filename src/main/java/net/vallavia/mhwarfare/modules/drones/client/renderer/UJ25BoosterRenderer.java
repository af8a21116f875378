/*
 * Draws the UJ25 booster through GeoEntityRenderer with UJ25BoosterModel, orienting it from yaw
 * and pitch combined with partialTick and applying no roll.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.UJ25BoosterModel;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25BoosterEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class UJ25BoosterRenderer extends GeoEntityRenderer<UJ25BoosterEntity> {
    public UJ25BoosterRenderer(EntityRendererProvider.Context context) {
        super(context, new UJ25BoosterModel());
        this.f_114477_ = 0.14F;
    }

    @Override
    protected void applyRotations(UJ25BoosterEntity entity,
                                  PoseStack poseStack,
                                  float ageInTicks,
                                  float entityYaw,
                                  float partialTick) {
        // Each angle is Mth.m_14189_ of partialTick, the previous value and the current one; the
        // first rotation uses 180 minus yaw and the second the negated pitch, while ageInTicks and
        // entityYaw go unused.
        final float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        final float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public void m_7392_(UJ25BoosterEntity entity,
                       float entityYaw,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight) {
        // The super call is wrapped in an m_85836_/m_85849_ pair, so whatever is applied here,
        // including the call with 1.0F factors, stays inside this bracket.
        poseStack.m_85836_();
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
