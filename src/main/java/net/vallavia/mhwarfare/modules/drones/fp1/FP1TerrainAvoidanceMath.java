/*
 * Stateless helpers for terrain avoidance that wrap headings, score candidate corridors, judge
 * whether a detour pays off, scale look-ahead and clearance with speed, derive a heading from
 * horizontal velocity, and decide when unknown terrain should make the drone hold altitude. No
 * state is shared between calls.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

public final class FP1TerrainAvoidanceMath {
    private FP1TerrainAvoidanceMath() {
    }

    public static double normalizeHeading(double degrees) {
        double result = degrees % 360.0;
        // Java's % keeps the dividend's sign, so result lies in (-360, 360); one shift maps it
        // into (-180, 180], e.g. 190 gives -170 and -180 gives 180.
        if (result <= -180.0) result += 360.0;
        else if (result > 180.0) result -= 360.0;
        return result;
    }

    public static double scoreCorridor(double requiredAltitude, double headingOffsetDegrees, int unknownSamples) {
        // Each degree of offset adds 0.4 and each unknown sample adds 3.0; negative counts add
        // nothing. Example: altitude 70, offset -30, 2 unknown gives 70 + 12 + 6 = 88.
        return requiredAltitude
                + Math.abs(headingOffsetDegrees) * 0.4
                + Math.max(0, unknownSamples) * 3.0;
    }

    public static boolean detourIsWorthIt(
            double straightRequiredAltitude,
            double detourRequiredAltitude,
            double detourHeadingOffsetDegrees
    ) {
        double benefit = straightRequiredAltitude - detourRequiredAltitude;
        double turnCost = Math.abs(detourHeadingOffsetDegrees) * 0.10;
        // The detour must lower required altitude by 8 blocks plus 0.1 per degree of turn, e.g. a
        // 40 degree offset needs a benefit of at least 12.
        return benefit >= 8.0 + turnCost;
    }

    /**
     * Look-ahead distance for high-speed flight, growing with speed and clamped to 176..480 blocks.
     */
    public static double highSpeedLookAheadBlocks(double speedBlocksPerTick) {
        double speed = Double.isFinite(speedBlocksPerTick) ? Math.max(0.0, speedBlocksPerTick) : 0.0;
        // NaN, infinite or negative speed counts as 0, which yields the 176 floor; the floor holds
        // until speed 0.64 and the 480 cap is reached at speed 6.72.
        return clamp(144.0 + speed * 50.0, 176.0, 480.0);
    }

    public static double highSpeedClearanceBlocks(double speedBlocksPerTick) {
        double speed = Double.isFinite(speedBlocksPerTick) ? Math.max(0.0, speedBlocksPerTick) : 0.0;
        // The 28 floor holds up to about 2.86 blocks/tick and the 40 cap applies from about 11.43.
        return clamp(24.0 + speed * 1.4, 28.0, 40.0);
    }

    public static double velocityHeadingDegrees(double velocityX, double velocityZ, double fallbackHeadingDegrees) {
        if (!Double.isFinite(velocityX) || !Double.isFinite(velocityZ)
                || velocityX * velocityX + velocityZ * velocityZ < 1.0e-6) {
            return normalizeHeading(fallbackHeadingDegrees);
        }
        // Below a squared horizontal speed of 1e-6 the fallback heading is used. Velocity along +Z
        // gives 0 degrees and along -X gives 90 degrees.
        return normalizeHeading(Math.toDegrees(Math.atan2(-velocityX, velocityZ)));
    }

    public static boolean shouldHoldAltitudeForUnknownTerrain(int knownSamples, int unknownSamples) {
        int known = Math.max(0, knownSamples);
        int unknown = Math.max(0, unknownSamples);
        int total = known + unknown;
        // Holds when no sample is known or at least half are unknown: 3 known and 3 unknown gives
        // true, 4 and 3 gives false, and no samples at all gives false.
        return total > 0 && (known == 0 || unknown * 2 >= total);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
