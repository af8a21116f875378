/*
 * Finds where during one downward tick step a shell first reaches burstHeight above a surface. The
 * result is an interpolation fraction between the two positions, used to place a proximity burst.
 */
package net.vallavia.mhwarfare.modules.mortars.ballistics;

import java.util.OptionalDouble;

public final class MortarProximityFuseMath {
    private MortarProximityFuseMath() {
    }

    /**
     * Returns empty for non-finite input, a non-positive burstHeight, or a step that is not
     * descending. It returns 0 if the shell already starts at or below the burst line, and empty
     * if the step ends above it. Example: previousY 12, nextY 2, surfaceY 0, burstHeight 5 gives
     * target 5 and fraction (5 - 12) / (2 - 12) = 0.7.
     */
    public static OptionalDouble crossingFraction(
            double previousY,
            double nextY,
            double surfaceY,
            double burstHeight) {
        if (!Double.isFinite(previousY)
                || !Double.isFinite(nextY)
                || !Double.isFinite(surfaceY)
                || !Double.isFinite(burstHeight)
                || burstHeight <= 0.0D
                || nextY >= previousY) {
            return OptionalDouble.empty();
        }

        double target = surfaceY + burstHeight;
        if (previousY <= target) {
            return OptionalDouble.of(0.0D);
        }
        if (nextY > target) {
            return OptionalDouble.empty();
        }

        double denominator = nextY - previousY;
        if (Math.abs(denominator) < 0.000000000001D) {
            return OptionalDouble.empty();
        }
        double fraction = (target - previousY) / denominator;
        return OptionalDouble.of(Math.max(0.0D, Math.min(1.0D, fraction)));
    }
}
