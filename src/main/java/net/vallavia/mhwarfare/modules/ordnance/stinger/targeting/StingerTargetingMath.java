/*
 * Pure numeric rules for lock-on. Engine spool and exhaust heat become a 0..1 signature, and that
 * signature is mapped onto acquisition range and lock time. A closing test and a clamp that turns
 * non-finite input into the minimum complete the set.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.targeting;

public final class StingerTargetingMath {
    public static final double MINIMUM_ACQUISITION_SIGNATURE = 0.34D;
    public static final double MINIMUM_EFFECTIVE_RANGE_BLOCKS = 3_500.0D;
    public static final double MAXIMUM_EFFECTIVE_RANGE_BLOCKS = 5_000.0D;

    private StingerTargetingMath() {
    }

    public static double propSignature(double familyScale, double engineSpool) {
        double spool = clamp(engineSpool, 0.0D, 1.0D);
        // An idle engine still leaves 8% of familyScale; e.g. scale 0.82 at spool 0.5 gives 0.82 *
        // 0.54 ≈ 0.443.
        return clamp(familyScale * (0.08D + 0.92D * spool), 0.0D, 1.0D);
    }

    public static double jetSignature(double familyScale, double exhaustHeat, double engineSpool) {
        // A spooled engine counts as at least 0.72 heat even with cold exhaust, so scale 1.0 at
        // full spool gives 0.1 + 0.9 * 0.72 = 0.748.
        double heat = Math.max(clamp(exhaustHeat, 0.0D, 1.0D), clamp(engineSpool, 0.0D, 1.0D) * 0.72D);
        return clamp(familyScale * (0.10D + 0.90D * heat), 0.0D, 1.0D);
    }

    public static double effectiveRangeBlocks(double signature) {
        double span = 1.0D - MINIMUM_ACQUISITION_SIGNATURE;
        // Signatures at or below 0.34 map to 3500 blocks and 1.0 maps to 5000; 0.67 gives t = 0.5
        // and 4250 blocks.
        double t = clamp((signature - MINIMUM_ACQUISITION_SIGNATURE) / span, 0.0D, 1.0D);
        return MINIMUM_EFFECTIVE_RANGE_BLOCKS
                + (MAXIMUM_EFFECTIVE_RANGE_BLOCKS - MINIMUM_EFFECTIVE_RANGE_BLOCKS) * t;
    }

    public static int requiredLockTicks(double signature) {
        double span = 1.0D - MINIMUM_ACQUISITION_SIGNATURE;
        double t = clamp((signature - MINIMUM_ACQUISITION_SIGNATURE) / span, 0.0D, 1.0D);
        // 36 ticks at the minimum signature down to 22 at 1.0; 0.67 gives 36 - 7 = 29 ticks.
        return (int) Math.round(36.0D - 14.0D * t);
    }

    public static float advanceProgress(float current, double signature) {
        // t is clamped, so requiredLockTicks stays within 22..36 and this floor of one is never
        // reached here.
        int ticks = Math.max(1, requiredLockTicks(signature));
        return (float) clamp(current + 1.0D / ticks, 0.0D, 1.0D);
    }

    public static boolean targetPassed(double velocityX, double velocityY, double velocityZ,
                                       double targetDeltaX, double targetDeltaY, double targetDeltaZ) {
        double speedSquared = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        double targetDistanceSquared = targetDeltaX * targetDeltaX + targetDeltaY * targetDeltaY + targetDeltaZ * targetDeltaZ;
        if (!Double.isFinite(speedSquared)
                || !Double.isFinite(targetDistanceSquared)
                || speedSquared <= 1.0E-8D
                || targetDistanceSquared <= 1.0E-8D) {
            return false;
        }
        double closingDot = velocityX * targetDeltaX + velocityY * targetDeltaY + velocityZ * targetDeltaZ;
        // Passed once velocity points sideways or away from the target; a near-stationary missile
        // or a target at its own position is never counted as passed.
        return Double.isFinite(closingDot) && closingDot <= 0.0D;
    }

    public static double clamp(double value, double minimum, double maximum) {
        // NaN and both infinities collapse to minimum, not to the nearer bound.
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
