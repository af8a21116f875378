/*
 * Draws a debris piece at 0.60 scale. Its pose starts from yaw and pitch obtained through
 * Mth.m_14189_ over the previous and current values, plus a fixed initial roll. Three further
 * rotations follow, each with a rate taken from the entity's spin seed and an angle that grows
 * with visualSpinClock. spinRate derives each rate from one byte of the seed.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.AlexaSpatiumVisualDebrisModel;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumVisualDebrisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

/** Renders tumbling Alexa Spatium debris pieces. */
public final class AlexaSpatiumVisualDebrisRenderer extends DroneAirframeRenderer<AlexaSpatiumVisualDebrisEntity> {

    public AlexaSpatiumVisualDebrisRenderer(EntityRendererProvider.Context context) {
        super(context, new AlexaSpatiumVisualDebrisModel());
        this.f_114477_ = 0.18F;
    }

    @Override
    protected void applyRotations(AlexaSpatiumVisualDebrisEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float spinClock = entity.visualSpinClock(partialTick);
        int seed = entity.spinSeed();

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entity.initialRollDegrees()));

        // Independent object-local angular velocities keep pieces from sharing one tumble axis.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(spinRate(seed, 0, 4.8F, 8.0F) * spinClock));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spinRate(seed, 8, 2.8F, 5.6F) * spinClock));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(spinRate(seed, 16, 5.4F, 9.0F) * spinClock));
    }

    @Override
    public void m_7392_(AlexaSpatiumVisualDebrisEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(0.60F, 0.60F, 0.60F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * The eight bits starting at shift give a bucket from 0 to 255, and bucket/255 is passed with
     * the bounds to Mth.m_14179_. Bit shift+7, the bucket's top bit, picks the sign, so a seed of
     * 0xFF at shift 0 gives bucket 255, a fraction of 1.0 and a negative rate.
     */
    private static float spinRate(int seed, int shift, float minimum, float maximum) {
        int bucket = (seed >>> shift) & 255;
        float magnitude = Mth.m_14179_(bucket / 255.0F, minimum, maximum);
        return ((seed >>> (shift + 7)) & 1) == 0 ? magnitude : -magnitude;
    }
}
