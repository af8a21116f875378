/*
 * Draws a tumbling UJ25 debris piece. applyRotations first sets a base orientation from yaw and
 * pitch combined with partialTick and from the entity's fixed initial roll. It then adds three
 * spins whose rates come from separate bytes of spinSeed() and whose angles grow with
 * visualSpinClock(partialTick).
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.UJ25VisualDebrisModel;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25VisualDebrisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class UJ25VisualDebrisRenderer extends DroneAirframeRenderer<UJ25VisualDebrisEntity> {
    public UJ25VisualDebrisRenderer(EntityRendererProvider.Context context) {
        super(context, new UJ25VisualDebrisModel());
        this.f_114477_ = 0.24F;
    }

    @Override
    protected void applyRotations(UJ25VisualDebrisEntity entity,
                                  PoseStack poseStack,
                                  float ageInTicks,
                                  float entityYaw,
                                  float partialTick) {
        final float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        final float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        final float spinAge = entity.visualSpinClock(partialTick);
        final int seed = entity.spinSeed();

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-entity.initialRollDegrees()));

        // The three spin rates come from seed bytes 0, 1 and 2, with ranges 4.4–7.5, 2.6–5.2 and
        // 5.2–8.7; each angle is rate × spinAge, so a spin age of 10 with a rate of −6 gives −60.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(spinRate(seed, 0, 4.4F, 7.5F) * spinAge));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spinRate(seed, 8, 2.6F, 5.2F) * spinAge));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(spinRate(seed, 16, 5.2F, 8.7F) * spinAge));
    }

    @Override
    public void m_7392_(UJ25VisualDebrisEntity entity,
                       float entityYaw,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Reads the 8-bit channel at shift and passes channel / 255 to Mth.m_14179_ with min and max.
     * The sign comes from bit shift + 7, the top bit of that same channel, so channels 0–127
     * always give a positive rate and 128–255 a negative one. Example: channel 200 has normalized
     * 0.784 and bit 7 set, so its rate is negative.
     */
    private static float spinRate(int seed, int shift, float min, float max) {
        final int channel = (seed >>> shift) & 255;
        final float normalized = channel / 255.0F;
        final float magnitude = Mth.m_14179_(normalized, min, max);
        return ((seed >>> (shift + 7)) & 1) == 0 ? magnitude : -magnitude;
    }
}
