/*
 * Computes two things for occluded drone sound: how many ticks to wait before occlusion is sampled
 * again, and how much low-band and high-band sound passes through blocking geometry. The interval
 * method picks a tier from distance, relative speed and movement since the last sample. It then
 * lengthens the interval for idle distant sources and shortens it for muffled sources that are
 * still moving. The transmission methods mix the blocked-ray fraction with a material thickness
 * weight into an occlusion amount, then map that amount onto a gain between 1 and a floor set per
 * band. Every method is static and keeps no state.
 */
package net.vallavia.mhwarfare.modules.drones.audio;

public final class DroneAcousticPropagationMath {
    /**
     * The final clamp applies these bounds, and the tier logic already produces intervals within
     * them.
     */
    public static final int MIN_OCCLUSION_INTERVAL_TICKS = 3;
    public static final int MAX_OCCLUSION_INTERVAL_TICKS = 12;

    /**
     * A thickness weight of 3.5 or more saturates the thickness term at 1.
     */
    private static final float THICKNESS_NORMALIZATION = 3.5F;
    /**
     * This is the gain left when occlusion is total; the low band keeps far more than the high
     * band (0.46 versus 0.12).
     */
    private static final float LOW_FREQUENCY_FLOOR = 0.46F;
    private static final float HIGH_FREQUENCY_FLOOR = 0.12F;

    private DroneAcousticPropagationMath() {
    }

    /**
     * Holds a weight for each band per material; in every constant the high weight exceeds the low
     * one, so each material damps the high band more.
     */
    public enum MaterialClass {
        FOLIAGE(0.08F, 0.20F),
        GLASS(0.14F, 0.38F),
        WOOD(0.30F, 0.65F),
        SOFT_POROUS(0.18F, 0.78F),
        MASONRY(0.55F, 0.96F),
        METAL(0.68F, 1.00F),
        GENERIC_SOLID(0.40F, 0.82F);

        private final float lowThicknessWeight;
        private final float highThicknessWeight;

        MaterialClass(float lowThicknessWeight, float highThicknessWeight) {
            this.lowThicknessWeight = lowThicknessWeight;
            this.highThicknessWeight = highThicknessWeight;
        }

        public float lowThicknessWeight() {
            return lowThicknessWeight;
        }

        public float highThicknessWeight() {
            return highThicknessWeight;
        }
    }

    /**
     * Non-finite inputs fall back to defaults: distance to 0, speed to 0 and transmission to 1.
     * Movement falls back to Float.MAX_VALUE, which lands in the fastest tier.
     */
    public static int occlusionSampleIntervalTicks(float distanceBlocks,
            float relativeSpeedBlocksPerSecond, float movementSinceLastSampleBlocks,
            float currentHighTransmission) {
        final float distance = finiteOr(distanceBlocks, 0.0F);
        final float relativeSpeed = Math.max(0.0F,
                finiteOr(relativeSpeedBlocksPerSecond, 0.0F));
        final float movement = Math.max(0.0F,
                finiteOr(movementSinceLastSampleBlocks, Float.MAX_VALUE));
        final float highTransmission =
                clamp01(finiteOr(currentHighTransmission, 1.0F));
        int interval;

        // Tiers are checked in order and the first match wins, so fast motion overrides distance.
        if (relativeSpeed >= 18.0F || movement >= 2.5F) {
            interval = 3;
        } else if (relativeSpeed >= 8.0F || movement >= 1.0F) {
            interval = 4;
        } else if (distance <= 72.0F || relativeSpeed >= 4.0F
                || movement >= 0.45F) {
            interval = 5;
        } else if (distance <= 180.0F) {
            interval = 6;
        } else if (distance <= 420.0F || relativeSpeed >= 2.0F
                || movement >= 0.25F) {
            interval = 8;
        } else {
            interval = 10;
        }

        // Idle distant sources back off further; for example, at 500 blocks and at rest, tier 10
        // plus 2 gives 12.
        if (movement < 0.15F && relativeSpeed < 1.0F && distance > 180.0F) {
            interval += 2;
        }
        // A source that is already muffled (high transmission below 0.70) and still moving is
        // sampled again at least every 5 ticks.
        if (highTransmission < 0.70F && (movement >= 0.2F
                || relativeSpeed >= 1.5F)) {
            interval = Math.min(interval, 5);
        }
        return clamp(interval, MIN_OCCLUSION_INTERVAL_TICKS,
                MAX_OCCLUSION_INTERVAL_TICKS);
    }

    /**
     * Thickness dominates in the low band. Example: 4 of 8 rays blocked and weight 1.75 give 0.5
     * and 0.5, so occlusion is 0.5 and the gain is 1 + 0.5 × (0.46 − 1) = 0.73.
     */
    public static float lowTransmission(int blockedRays, int totalRays,
            float lowThicknessWeight) {
        final float geometric = blockedFraction(blockedRays, totalRays);
        final float thickness = clamp01(
                finiteOr(lowThicknessWeight, 0.0F) / THICKNESS_NORMALIZATION);
        final float occlusion = clamp01(geometric * 0.42F + thickness * 0.58F);
        return lerp(occlusion, 1.0F, LOW_FREQUENCY_FLOOR);
    }

    /**
     * Geometry counts slightly more in this band; the same 4 of 8 rays and weight 1.75 give
     * occlusion 0.5 and gain 0.56.
     */
    public static float highTransmission(int blockedRays, int totalRays,
            float highThicknessWeight) {
        final float geometric = blockedFraction(blockedRays, totalRays);
        final float thickness = clamp01(
                finiteOr(highThicknessWeight, 0.0F) / THICKNESS_NORMALIZATION);
        final float occlusion = clamp01(geometric * 0.52F + thickness * 0.48F);
        return lerp(occlusion, 1.0F, HIGH_FREQUENCY_FLOOR);
    }

    /**
     * Zero or negative ray totals count as unblocked; blocked counts above the total clamp to 1
     * and negative counts clamp to 0.
     */
    private static float blockedFraction(int blockedRays, int totalRays) {
        if (totalRays <= 0) {
            return 0.0F;
        }
        return clamp01((float) blockedRays / totalRays);
    }

    /**
     * An amount of 0 returns start and 1 returns end; callers pass the occlusion first.
     */
    private static float lerp(float amount, float start, float end) {
        return start + amount * (end - start);
    }

    private static float finiteOr(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
