/*
 * Converts the Lancet's level and dive speed limits into blocks per tick and decides how fast the
 * drone may go, given its direction of travel and last tick's speed. The directional cap blends
 * from 110 km/h to 300 km/h as the path steepens. permittedSpeedBlocksPerTick first clamps both
 * speeds to the dive cap, then compares them with the directional cap. Speed already above that
 * cap decays by a fixed step per tick instead of being cut at once.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

public final class LancetSpeedEnvelopeMath {
    public static final double LEVEL_MAXIMUM_KILOMETERS_PER_HOUR = 110.0D;
    public static final double DIVE_MAXIMUM_KILOMETERS_PER_HOUR = 300.0D;

    // Descents at or steeper than this angle below the horizon get the full dive maximum.
    private static final double FULL_DIVE_ANGLE_DEGREES = 60.0D;
    /**
     * sin 60° ≈ 0.866, the share of velocity pointing down at which the full dive cap applies.
     */
    private static final double FULL_DIVE_DOWNWARD_FRACTION = Math.sin(Math.toRadians(FULL_DIVE_ANGLE_DEGREES));
    /**
     * Overspeed decay per tick: 0.018 blocks per tick is about 1.3 km/h.
     */
    private static final double OVERSPEED_BLEED_BLOCKS_PER_TICK = 0.018D;

    private LancetSpeedEnvelopeMath() {
    }

    public static double levelMaximumBlocksPerTick() {
        return kilometersPerHourToBlocksPerTick(LEVEL_MAXIMUM_KILOMETERS_PER_HOUR);
    }

    public static double diveMaximumBlocksPerTick() {
        return kilometersPerHourToBlocksPerTick(DIVE_MAXIMUM_KILOMETERS_PER_HOUR);
    }

    /**
     * Zero speed returns the level cap, and so does level or upward travel. Example: vertical -1.0
     * at speed 2.0 gives a downward fraction of 0.5, a dive factor of 0.577 and a smoothed factor
     * of 0.615. The cap is then 1.528 + 0.615 × 2.639 ≈ 3.15 blocks per tick.
     */
    public static double directionalMaximumBlocksPerTick(double verticalVelocityBlocksPerTick, double speedBlocksPerTick) {
        double speed = finiteAtLeastZero(speedBlocksPerTick);
        if (speed <= 1.0e-9D) {
            return levelMaximumBlocksPerTick();
        }

        double downwardFraction = clamp(-finiteOrZero(verticalVelocityBlocksPerTick) / speed, 0.0D, 1.0D);
        double diveFactor = clamp(downwardFraction / FULL_DIVE_DOWNWARD_FRACTION, 0.0D, 1.0D);
        // Smoothstep keeps the cap from jumping as the dive angle changes gradually.
        double smoothDiveFactor = diveFactor * diveFactor * (3.0D - 2.0D * diveFactor);
        return lerp(
                levelMaximumBlocksPerTick(),
                diveMaximumBlocksPerTick(),
                smoothDiveFactor
        );
    }

    /**
     * Within the cap, the proposed speed passes. Crossing the cap from below lands exactly on it.
     * Already above it, speed falls by at most 0.018 per tick. Example in level flight with
     * previous speed 3.0 and proposed speed 3.05: the cap is 1.528, so the result is max(1.528,
     * 2.982) = 2.982.
     */
    public static double permittedSpeedBlocksPerTick(
            double previousSpeedBlocksPerTick,
            double proposedVerticalVelocityBlocksPerTick,
            double proposedSpeedBlocksPerTick
    ) {
        double absoluteMaximum = diveMaximumBlocksPerTick();
        double proposedSpeed = Math.min(finiteAtLeastZero(proposedSpeedBlocksPerTick), absoluteMaximum);
        double previousSpeed = Math.min(finiteAtLeastZero(previousSpeedBlocksPerTick), absoluteMaximum);
        double directionalMaximum = directionalMaximumBlocksPerTick(
                proposedVerticalVelocityBlocksPerTick,
                proposedSpeed
        );
        if (proposedSpeed <= directionalMaximum) {
            return proposedSpeed;
        }
        if (previousSpeed <= directionalMaximum) {
            return directionalMaximum;
        }

        // Retain speed already earned and bleed it off by a fixed step per tick, giving a
        // smooth transition into level flight rather than an abrupt mid-air speed cut.
        double carriedMaximum = Math.max(
                directionalMaximum,
                previousSpeed - OVERSPEED_BLEED_BLOCKS_PER_TICK
        );
        return Math.min(proposedSpeed, carriedMaximum);
    }

    /**
     * 110 km/h is 30.56 m/s, or 1.528 blocks per tick; 300 km/h is 4.167 blocks per tick.
     */
    private static double kilometersPerHourToBlocksPerTick(double kilometersPerHour) {
        return (kilometersPerHour / 3.6D) / 20.0D;
    }

    private static double lerp(double first, double second, double t) {
        return first + (second - first) * t;
    }

    private static double finiteAtLeastZero(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
