/*
 * Draws FP1 debris with FP1VisualDebrisModel, turning it by its interpolated yaw and pitch, a
 * fixed initial roll, and a tumble about three axes driven by the entity's spin clock. Each axis
 * rate comes from its own byte of the entity's spin seed, so the same seed gives the same rates
 * and directions. render only scales the model to 0.86 around the parent render.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.FP1VisualDebrisModel;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class FP1VisualDebrisRenderer extends DroneAirframeRenderer<FP1VisualDebrisEntity> {
    public FP1VisualDebrisRenderer(EntityRendererProvider.Context context) {
        super(context, new FP1VisualDebrisModel());
        this.f_114477_ = 0.28f;
    }

    @Override
    protected void applyRotations(FP1VisualDebrisEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float t = entity.visualSpinClock(partialTick);
        int seed = entity.spinSeed();
        // Bytes at shifts 0, 8 and 16 drive X, Y and Z, and the top byte of the seed is not read.
        // Each rate times t gives an angle that keeps growing as the clock advances.
        float spinX = spinRate(seed, 0, 4.2f, 7.2f) * t;
        float spinY = spinRate(seed, 8, 2.4f, 5.0f) * t;
        float spinZ = spinRate(seed, 16, 5.0f, 8.4f) * t;

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        // The spins are applied after the base orientation, so the debris tumbles about its own
        // axes rather than about world axes.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entity.initialRollDegrees()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(spinX));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spinY));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(spinZ));
    }

    @Override
    public void m_7392_(FP1VisualDebrisEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(0.86f, 0.86f, 0.86f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * bucket is one byte of the seed scaled to 0..1 and mapped into the min..max span. The sign
     * comes from bit shift + 7, the top bit of that same byte, so buckets 0 to 127 give a positive
     * rate and 128 to 255 a negative one. Example: seed 0x80 with shift 0 gives bucket 128,
     * normalized about 0.502, and a negative X rate.
     */
    private static float spinRate(int seed, int shift, float min, float max) {
        int bucket = (seed >>> shift) & 0xFF;
        float normalized = bucket / 255.0f;
        float magnitude = Mth.m_14179_(normalized, min, max);
        return ((seed >>> (shift + 7)) & 1) == 0 ? magnitude : -magnitude;
    }
}
