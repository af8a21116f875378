/*
 * Stateless mortar firing model built in three steps. Elevation picks a target range by linear
 * interpolation across a range envelope. Launch speed is then solved from the level-ground
 * projectile range formula so the shell lands at that range. A separate sampler offsets the impact
 * point by random scatter. Overloads without envelope arguments use the default 85 to 3922 block
 * envelope. Elevation is clamped to 45 to 85 degrees before any use.
 */
package net.vallavia.mhwarfare.modules.mortars.ballistics;

public final class MortarBallistics {
    /**
     * Not read by any method here.
     */
    public static final double BALLISTIC_SPEED_SCALE = 3.0D;
    /**
     * The g used in both the range and flight-time formulas, in blocks per tick squared.
     */
    public static final double GRAVITY_BLOCKS_PER_TICK_SQUARED = 0.036160714285714296D;

    public static final double MIN_ELEVATION_DEGREES = 45.0D;
    public static final double MAX_ELEVATION_DEGREES = 85.0D;
    public static final double MIN_RANGE_BLOCKS = 85.0D;
    public static final double MAX_RANGE_BLOCKS = 3922.0D;

    /**
     * A perfectSample below this value hits dead on, so about one shot in five is perfect when
     * samples are uniform.
     */
    public static final double PERFECT_HIT_CHANCE = 0.2D;
    public static final double MIN_DISPERSION_BLOCKS = 1.0D;
    public static final double MAX_DISPERSION_BLOCKS = 6.0D;

    private MortarBallistics() {
    }

    public static double clampElevation(double elevationDegrees) {
        return Math.max(MIN_ELEVATION_DEGREES, Math.min(MAX_ELEVATION_DEGREES, elevationDegrees));
    }

    public static double clampRange(double rangeBlocks, double minimumRangeBlocks, double maximumRangeBlocks) {
        validateRangeEnvelope(minimumRangeBlocks, maximumRangeBlocks);
        return Math.max(minimumRangeBlocks, Math.min(maximumRangeBlocks, rangeBlocks));
    }

    public static double targetRangeForElevation(double elevationDegrees) {
        return targetRangeForElevation(
                elevationDegrees,
                MIN_RANGE_BLOCKS,
                MAX_RANGE_BLOCKS);
    }

    /**
     * Elevation maps inversely onto range: 45 degrees gives the maximum and 85 degrees the
     * minimum. With the defaults, 65 degrees gives t = 20/40 = 0.5, so range = 3922 + (85 - 3922)
     * * 0.5 = 2003.5 blocks. Throws IllegalArgumentException for an invalid envelope.
     */
    public static double targetRangeForElevation(double elevationDegrees, double minimumRangeBlocks, double maximumRangeBlocks) {
        validateRangeEnvelope(minimumRangeBlocks, maximumRangeBlocks);
        double elevation = clampElevation(elevationDegrees);
        double t = (elevation - MIN_ELEVATION_DEGREES) / (MAX_ELEVATION_DEGREES - MIN_ELEVATION_DEGREES);
        return maximumRangeBlocks + (minimumRangeBlocks - maximumRangeBlocks) * t;
    }

    public static double launchSpeedForElevation(double elevationDegrees) {
        return launchSpeedForElevation(
                elevationDegrees,
                MIN_RANGE_BLOCKS,
                MAX_RANGE_BLOCKS);
    }

    public static double launchSpeedForElevation(double elevationDegrees, double minimumRangeBlocks, double maximumRangeBlocks) {
        return launchSpeedForRange(
                targetRangeForElevation(elevationDegrees, minimumRangeBlocks, maximumRangeBlocks),
                elevationDegrees,
                minimumRangeBlocks,
                maximumRangeBlocks);
    }

    public static double launchSpeedForRange(double rangeBlocks, double elevationDegrees) {
        return launchSpeedForRange(
                rangeBlocks,
                elevationDegrees,
                MIN_RANGE_BLOCKS,
                MAX_RANGE_BLOCKS);
    }

    /**
     * Inverts the level-ground range R = v² sin(2θ) / g into v = sqrt(R g / sin(2θ)). The range is
     * first clamped into the envelope. At 45 degrees sin(2θ) = 1, so the default 3922-block range
     * gives sqrt(3922 * g).
     */
    public static double launchSpeedForRange(double rangeBlocks, double elevationDegrees, double minimumRangeBlocks, double maximumRangeBlocks) {
        double elevation = Math.toRadians(clampElevation(elevationDegrees));
        double denominator = Math.sin(2.0D * elevation);
        // Within 45 to 85 degrees, sin(2θ) runs from 1 down to about 0.17. A value at or below
        // 1e-6 returns speed 0 without validating the envelope.
        if (denominator <= 0.000001D) {
            return 0.0D;
        }
        double range = clampRange(rangeBlocks, minimumRangeBlocks, maximumRangeBlocks);
        return Math.sqrt(range * GRAVITY_BLOCKS_PER_TICK_SQUARED / denominator);
    }

    /**
     * All three samples are clamped to [0, 1], so uniform random inputs are expected. If the shot
     * is not perfect, the radius spans 1 to 6 blocks and the direction spans a full circle. For
     * example, radiusSample 0.5 and directionSample 0.25 give radius 3.5, with forward ≈ 0 and
     * right = 3.5.
     */
    public static HorizontalDispersion dispersionFromSamples(double perfectSample, double radiusSample, double directionSample) {
        if (clampUnit(perfectSample) < PERFECT_HIT_CHANCE) {
            return HorizontalDispersion.perfect();
        }

        double radius = MIN_DISPERSION_BLOCKS
                + (MAX_DISPERSION_BLOCKS - MIN_DISPERSION_BLOCKS) * clampUnit(radiusSample);
        double direction = Math.PI * 2.0D * clampUnit(directionSample);
        return new HorizontalDispersion(
                Math.cos(direction) * radius,
                Math.sin(direction) * radius,
                radius,
                false);
    }

    private static double clampUnit(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Uses the same clamped elevation as launchSpeedForRange, so the two components match the
     * solved trajectory.
     */
    public static double horizontalSpeed(double speed, double elevationDegrees) {
        return speed * Math.cos(Math.toRadians(clampElevation(elevationDegrees)));
    }

    public static double verticalSpeed(double speed, double elevationDegrees) {
        return speed * Math.sin(Math.toRadians(clampElevation(elevationDegrees)));
    }

    /**
     * Because launch speed is solved from this same target range, the target is exactly where the
     * shell lands on flat ground.
     */
    public static double estimatedLevelRange(double elevationDegrees) {
        return targetRangeForElevation(elevationDegrees);
    }

    public static double estimatedLevelRange(double elevationDegrees, double minimumRangeBlocks, double maximumRangeBlocks) {
        return targetRangeForElevation(elevationDegrees, minimumRangeBlocks, maximumRangeBlocks);
    }

    public static double estimatedFlightTimeTicks(double elevationDegrees) {
        return estimatedFlightTimeTicks(
                elevationDegrees,
                MIN_RANGE_BLOCKS,
                MAX_RANGE_BLOCKS);
    }

    /**
     * Total airtime on level ground is T = 2 v sinθ / g. It rises at steep elevations even though
     * range falls.
     */
    public static double estimatedFlightTimeTicks(double elevationDegrees, double minimumRangeBlocks, double maximumRangeBlocks) {
        double speed = launchSpeedForElevation(elevationDegrees, minimumRangeBlocks, maximumRangeBlocks);
        return 2.0D * verticalSpeed(speed, elevationDegrees) / GRAVITY_BLOCKS_PER_TICK_SQUARED;
    }

    /**
     * Requires both bounds to be finite, the minimum to be non-negative, and the maximum to be
     * strictly greater than the minimum. Equal bounds are rejected.
     */
    private static void validateRangeEnvelope(double minimumRangeBlocks, double maximumRangeBlocks) {
        if (!Double.isFinite(minimumRangeBlocks)
                || !Double.isFinite(maximumRangeBlocks)
                || minimumRangeBlocks < 0.0D
                || maximumRangeBlocks <= minimumRangeBlocks) {
            throw new IllegalArgumentException("Invalid mortar range envelope");
        }
    }

    /**
     * Offsets are relative to the firing direction, and radiusBlocks is their length. A perfect
     * hit has all zeros and perfectHit true.
     */
    public record HorizontalDispersion(double forwardBlocks, double rightBlocks, double radiusBlocks, boolean perfectHit) {
        public static HorizontalDispersion perfect() {
            return new HorizontalDispersion(0.0D, 0.0D, 0.0D, true);
        }
    }
}
