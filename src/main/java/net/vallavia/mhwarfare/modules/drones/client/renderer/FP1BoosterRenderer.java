/*
 * Renders a free-standing FP1 booster entity with GeckoLib's GeoEntityRenderer and
 * FP1BoosterModel. applyRotations turns the model by interpolated yaw and pitch only, with no
 * roll. The render override scales the whole model to MODEL_SCALE inside its own push and pop.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.FP1BoosterModel;
import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FP1BoosterRenderer extends GeoEntityRenderer<FP1BoosterEntity> {
    /**
     * Equals the 0.86 scale used by the FP1 airframe and attached booster renderers, so the models
     * draw at the same size; unlike those, no upward offset is added.
     */
    private static final float MODEL_SCALE = 0.86f;

    public FP1BoosterRenderer(EntityRendererProvider.Context context) {
        super(context, new FP1BoosterModel());
        this.f_114477_ = 0.22f;
    }

    @Override
    protected void applyRotations(FP1BoosterEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());

        // Uses the same 180 minus yaw turn and negated pitch as the FP1 airframe, so a booster and
        // a drone facing the same way are drawn alike.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public void m_7392_(FP1BoosterEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
