/*
 * Rate-limited helpers for entering the terminal dive. smoothDirection turns a current direction
 * toward a target direction by a fraction that grows from 6% to 30% as the remaining distance to
 * impact shrinks. approachWrappedDegrees and approachDegrees step an angle toward a target by at
 * most a given change per call: the first takes the shortest wrapped way, the second the plain
 * numeric way. Non-finite inputs are replaced or fall back rather than passed on. No state is
 * kept, and Direction carries the vector result.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

/** Bounded arithmetic used at the FP-1 terminal transition. */
public final class FP1TerminalTransitionMath {
    /**
     * Blend fraction at the start of the terminal distance; NEAR_TARGET_DIRECTION_BLEND is the
     * fraction at impact.
     */
    private static final double ENTRY_DIRECTION_BLEND = 0.06D;
    private static final double NEAR_TARGET_DIRECTION_BLEND = 0.30D;

    private FP1TerminalTransitionMath() {
    }

    /**
     * Inputs need not be unit length. A zero or non-finite target gives ZERO, and a zero or
     * non-finite current gives the target direction.
     */
    public static Direction smoothDirection(
            double currentX,
            double currentY,
            double currentZ,
            double targetX,
            double targetY,
            double targetZ,
            double distanceToImpactBlocks,
            double terminalDistanceBlocks) {
        Direction target = normalize(targetX, targetY, targetZ);
        if (!target.isFinite() || target.lengthSquared() <= 1.0E-12D) {
            return Direction.ZERO;
        }
        Direction current = normalize(currentX, currentY, currentZ);
        if (!current.isFinite() || current.lengthSquared() <= 1.0E-12D) {
            return target;
        }

        // 0 at or beyond the terminal distance, 1 at impact; 48 blocks left of 96 gives 0.5.
        double progress = 1.0D - clamp(distanceToImpactBlocks / Math.max(1.0D, terminalDistanceBlocks), 0.0D, 1.0D);
        // Smoothstep eases the blend at both ends: progress 0.25 gives 0.15625, and 0.5 gives 0.5,
        // so blend = 0.06 + 0.24 * 0.5 = 0.18.
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        double blend = ENTRY_DIRECTION_BLEND + (NEAR_TARGET_DIRECTION_BLEND - ENTRY_DIRECTION_BLEND) * smooth;
        Direction blended = normalize(
                current.x() * (1.0D - blend) + target.x() * blend,
                current.y() * (1.0D - blend) + target.y() * blend,
                current.z() * (1.0D - blend) + target.z() * blend);
        // Snap to the target when the blend still points away from it.
        if (dot(blended, target) < -0.10D) {
            blended = target;
        }
        // A non-finite blend falls back to the target direction.
        return blended.isFinite() ? blended : target;
    }

    /**
     * Steps the shorter way around: current 170, target -170, max 5 gives a wrapped difference of
     * 20 and returns 175.
     */
    public static double approachWrappedDegrees(
            double currentDegrees,
            double targetDegrees,
            double maximumChangeDegrees) {
        // A non-finite current angle is treated as 0 before stepping.
        if (!Double.isFinite(currentDegrees)) {
            currentDegrees = 0.0D;
        }
        if (!Double.isFinite(targetDegrees)) {
            return wrapDegrees(currentDegrees);
        }
        double difference = wrapDegrees(targetDegrees - currentDegrees);
        // Using the absolute value makes a negative maximum act like its positive.
        double allowed = clamp(
                difference,
                -Math.abs(maximumChangeDegrees),
                Math.abs(maximumChangeDegrees));
        return wrapDegrees(currentDegrees + allowed);
    }

    /**
     * Approach a target angle without wrapping, so the value moves monotonically toward the
     * target rather than along the shortest wrapped path.
     */
    public static double approachDegrees(
            double currentDegrees,
            double targetDegrees,
            double maximumChangeDegrees) {
        if (!Double.isFinite(currentDegrees)) {
            currentDegrees = 0.0D;
        }
        if (!Double.isFinite(targetDegrees)) {
            return currentDegrees;
        }
        double difference = targetDegrees - currentDegrees;
        double allowed = clamp(
                difference,
                -Math.abs(maximumChangeDegrees),
                Math.abs(maximumChangeDegrees));
        // Not wrapped: current 170, target -170, max 5 gives 165, moving the long way.
        return currentDegrees + allowed;
    }

    public static double wrapDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so the result lands in [-180, 180): -190 becomes
        // 170, and 540 becomes 180 and then -180.
        double result = degrees % 360.0D;
        if (result >= 180.0D) {
            result -= 360.0D;
        }
        if (result < -180.0D) {
            result += 360.0D;
        }
        return result;
    }

    private static Direction normalize(double x, double y, double z) {
        double lengthSquared = x * x + y * y + z * z;
        // Near-zero or non-finite lengths give ZERO instead of dividing by zero.
        if (!Double.isFinite(lengthSquared) || lengthSquared <= 1.0E-12D) {
            return Direction.ZERO;
        }
        double inverse = 1.0D / Math.sqrt(lengthSquared);
        return new Direction(x * inverse, y * inverse, z * inverse);
    }

    private static double dot(Direction a, Direction b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Direction(double x, double y, double z) {
        private static final Direction ZERO = new Direction(0.0D, 0.0D, 0.0D);

        public double lengthSquared() {
            return x * x + y * y + z * z;
        }

        public boolean isFinite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }
}
