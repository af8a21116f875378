/*
 * Converts speeds to blocks per tick and chooses how often to send position updates and how far a
 * client prediction may drift between them. Intervals are kept between 1 and 20 ticks.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

public final class JetUavNetworkingMath {
    private static final int MAXIMUM_INTERVAL_TICKS = 20;

    private JetUavNetworkingMath() {
    }

    /**
     * Dividing by 72 equals dividing by 3.6 for metres per second and by 20 ticks per second,
     * taking one block as one metre; 144 km/h gives 2 blocks per tick.
     */
    public static double blocksPerTickFromKilometersPerHour(double kilometersPerHour) {
        double speed = Double.isFinite(kilometersPerHour) ? Math.max(0.0D, kilometersPerHour) : 0.0D;
        return speed / 72.0D;
    }

    /**
     * Chooses the largest whole number of ticks that keeps travel per update within the allowance.
     * Example: speed 2 and travel 8 gives 4. Speed 10 gives floor(0.8) = 0, which is raised to 1,
     * and a near-zero speed gives the 20-tick maximum.
     */
    public static int recommendedTransformIntervalTicks(
            double maximumSpeedBlocksPerTick,
            double maximumTravelPerUpdateBlocks
    ) {
        double speed = Double.isFinite(maximumSpeedBlocksPerTick) ? Math.max(0.0D, maximumSpeedBlocksPerTick) : 0.0D;
        double travel = Double.isFinite(maximumTravelPerUpdateBlocks)
                ? Math.max(0.01D, maximumTravelPerUpdateBlocks)
                : 0.01D;
        if (speed <= 1.0e-9D) {
            return MAXIMUM_INTERVAL_TICKS;
        }
        return Math.max(1, Math.min(MAXIMUM_INTERVAL_TICKS, (int) Math.floor(travel / speed)));
    }

    /**
     * Distance covered across the update interval plus each tolerated miss, with misses limited to
     * 0–8. Example: speed 2, interval 4, two misses gives 2 × 4 × 3 = 24 blocks.
     */
    public static double predictionEnvelopeBlocks(
            double maximumSpeedBlocksPerTick,
            int transformIntervalTicks,
            int toleratedMissedUpdates
    ) {
        double speed = Double.isFinite(maximumSpeedBlocksPerTick) ? Math.max(0.0D, maximumSpeedBlocksPerTick) : 0.0D;
        int interval = Math.max(1, Math.min(MAXIMUM_INTERVAL_TICKS, transformIntervalTicks));
        int misses = Math.max(0, Math.min(8, toleratedMissedUpdates));
        return speed * interval * (misses + 1);
    }
}
