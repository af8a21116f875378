/*
 * Renders missile debris entities through GeckoLib, turning each piece to face its interpolated
 * yaw and pitch. It then adds three tumbles whose rates and signs come from bytes of the entity's
 * spin seed, each multiplied by the entity's spin clock. The same seed always gives the same
 * tumble rates.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileDebrisEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders missile debris pieces with a seeded tumble. */
public final class StingerMissileDebrisRenderer extends GeoEntityRenderer<StingerMissileDebrisEntity> {
    public StingerMissileDebrisRenderer(EntityRendererProvider.Context context) {
        super(context, new StingerMissileDebrisModel());
        this.f_114477_ = 0.05F;
    }

    @Override
    protected void applyRotations(StingerMissileDebrisEntity entity,
                                  PoseStack pose,
                                  float age,
                                  float entityYaw,
                                  float partialTick) {
        // Yaw and pitch are both passed to Mth.m_14189_ with partialTick, from the f_19859_ and
        // f_19860_ fields and the current m_146908_ and m_146909_ values.
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float t = entity.visualSpinClock(partialTick);
        int seed = entity.spinSeed();

        // Orient like a projectile, then tumble at seeded per-axis rates.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_252781_(Axis.f_252529_.m_252977_(spinRate(seed, 0, 5.0F, 9.0F) * t));
        pose.m_252781_(Axis.f_252436_.m_252977_(spinRate(seed, 8, 3.0F, 6.5F) * t));
        pose.m_252781_(Axis.f_252403_.m_252977_(spinRate(seed, 16, 6.0F, 10.0F) * t));
    }

    /**
     * Bits shift to shift+7 of the seed form an 8-bit bucket, and bucket/255 is passed with min
     * and max to Mth.m_14179_. Bit shift+7, the bucket's top bit, picks the sign. With shift 0 and
     * seed bit 7 set, the rate is negative.
     */
    private static float spinRate(int seed, int shift, float min, float max) {
        int bucket = (seed >>> shift) & 0xFF;
        float magnitude = Mth.m_14179_(bucket / 255.0F, min, max);
        return ((seed >>> (shift + 7)) & 1) == 0 ? magnitude : -magnitude;
    }
}
