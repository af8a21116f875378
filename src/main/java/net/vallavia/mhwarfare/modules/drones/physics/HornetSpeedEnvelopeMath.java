package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Pure kinematic bounds for the standard Hornet.
 */
public final class HornetSpeedEnvelopeMath {
    /** Approximately 33.33 metres per second in level flight. */
    public static final double LEVEL_MAXIMUM_KILOMETERS_PER_HOUR = 120.0;

    /** Approximately 55.56 metres per second in a full dive. */
    public static final double DIVE_MAXIMUM_KILOMETERS_PER_HOUR = 200.0;

    /**
     * Descent angle at which the full dive allowance applies. At this angle about 0.866 of the
     * speed (sin 60°) points downward.
     */
    private static final double FULL_DIVE_ANGLE_DEGREES = 60.0;
    private static final double FULL_DIVE_DOWNWARD_FRACTION =
            Math.sin(Math.toRadians(FULL_DIVE_ANGLE_DEGREES));
    /**
     * Excess above the directional limit decays by this much each tick, which is 0.36 blocks per
     * second at 20 ticks.
     */
    private static final double OVERSPEED_BLEED_BLOCKS_PER_TICK = 0.018;

    private HornetSpeedEnvelopeMath() {
    }

    public static double levelMaximumBlocksPerTick() {
        return kilometersPerHourToBlocksPerTick(LEVEL_MAXIMUM_KILOMETERS_PER_HOUR);
    }

    public static double diveMaximumBlocksPerTick() {
        return kilometersPerHourToBlocksPerTick(DIVE_MAXIMUM_KILOMETERS_PER_HOUR);
    }

    /**
     * Maximum air-relative speed for the commanded direction of travel.
     *
     * @param verticalVelocityBlocksPerTick proposed vertical velocity; negative means descending
     * @param speedBlocksPerTick proposed total speed
     */
    public static double directionalMaximumBlocksPerTick(
            double verticalVelocityBlocksPerTick,
            double speedBlocksPerTick
    ) {
        double speed = finiteAtLeastZero(speedBlocksPerTick);
        // Guards the division below. A stationary drone gets the level limit.
        if (speed <= 1.0e-9) {
            return levelMaximumBlocksPerTick();
        }

        // Level or climbing travel clamps to 0, so only descent raises the limit.
        double downwardFraction = clamp(
                -finiteOrZero(verticalVelocityBlocksPerTick) / speed,
                0.0,
                1.0
        );
        // A 30° descent gives 0.5 / 0.866 = 0.577, smoothed to 0.615, for a limit of about 2.35
        // blocks per tick.
        double diveFactor = clamp(
                downwardFraction / FULL_DIVE_DOWNWARD_FRACTION,
                0.0,
                1.0
        );

        // A smooth step avoids velocity discontinuities when entering or leaving a dive.
        double smoothDiveFactor = diveFactor * diveFactor * (3.0 - 2.0 * diveFactor);
        return lerp(
                levelMaximumBlocksPerTick(),
                diveMaximumBlocksPerTick(),
                smoothDiveFactor
        );
    }

    /**
     * Applies the dive allowance, then removes any excess gradually. Downward
     * acceleration may therefore continue up to 200 km/h, while climbing out of a
     * dive bleeds the excess speed by a fixed amount each tick.
     */
    public static double permittedSpeedBlocksPerTick(
            double previousSpeedBlocksPerTick,
            double proposedVerticalVelocityBlocksPerTick,
            double proposedSpeedBlocksPerTick
    ) {
        double absoluteMaximum = diveMaximumBlocksPerTick();
        double proposed = Math.min(
                finiteAtLeastZero(proposedSpeedBlocksPerTick),
                absoluteMaximum
        );
        double previous = Math.min(
                finiteAtLeastZero(previousSpeedBlocksPerTick),
                absoluteMaximum
        );
        double directionalMaximum = directionalMaximumBlocksPerTick(
                proposedVerticalVelocityBlocksPerTick,
                proposed
        );

        if (proposed <= directionalMaximum) {
            return proposed;
        }

        // Speed that only now exceeds the limit gets no carry-over and is cut straight to it.
        if (previous <= directionalMaximum) {
            return directionalMaximum;
        }

        // Already over the limit: allow the previous speed minus the bleed, never below the limit
        // and never above the proposed speed. From 2.7 against a 1.667 limit, the next tick allows
        // 2.682.
        double carriedMaximum = Math.max(
                directionalMaximum,
                previous - OVERSPEED_BLEED_BLOCKS_PER_TICK
        );
        return Math.min(proposed, carriedMaximum);
    }

    /**
     * Assumes 20 ticks per second and one block per metre: 120 km/h is 1.667 blocks per tick and
     * 200 km/h is 2.778.
     */
    private static double kilometersPerHourToBlocksPerTick(double value) {
        return value / 3.6 / 20.0;
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double finiteAtLeastZero(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
