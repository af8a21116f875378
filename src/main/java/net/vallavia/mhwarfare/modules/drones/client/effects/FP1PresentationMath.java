/*
 * Pure functions that turn FP1 booster, ground distance and engine state into intensities between
 * 0 and 1 for client effects. Every result goes through clamp01, which treats NaN or infinite
 * values as 0.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

public final class FP1PresentationMath {
    private static final float BOOSTER_RELEASE_TICKS = 6.0F;

    private FP1PresentationMath() {
    }

    /**
     * This is a smoothstep over the last 6 burn ticks. A value of 6 or more gives 1, 3 gives 0.5,
     * and 0 or less gives 0.
     */
    public static float boosterIntensity(int remainingBurnTicks) {
        if (remainingBurnTicks <= 0) {
            return 0.0F;
        }
        float normalized = clamp01(remainingBurnTicks / BOOSTER_RELEASE_TICKS);
        return normalized * normalized * (3.0F - 2.0F * normalized);
    }

    public static float groundDustIntensity(
            float boosterIntensity,
            double groundDistance,
            double maximumDistance
    ) {
        if (
            !Double.isFinite(groundDistance)
                || !Double.isFinite(maximumDistance)
                || maximumDistance <= 0.0
        ) {
            return 0.0F;
        }
        // Proximity is squared. At half the maximum distance, for example 3.75 of 7.5, the dust is
        // a quarter of the booster intensity. A negative distance counts as full proximity.
        float proximity = clamp01(1.0 - groundDistance / maximumDistance);
        return clamp01(boosterIntensity) * proximity * proximity;
    }

    public static float engineSmokeIntensity(float spool, float condition) {
        // At full condition the smoke stays at 0.22 of the spool value. At condition 0.5 it is
        // 0.495, and at about condition 0.16 or lower it reaches the full spool value.
        float damage = 1.0F - clamp01(condition);
        return clamp01(spool) * clamp01(0.22F + damage * damage * 1.1F);
    }

    /**
     * NaN and infinities map to 0, and other values are limited to the range 0 to 1.
     */
    private static float clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0, Math.min(1.0, value));
    }
}
