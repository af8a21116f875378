package net.vallavia.mhwarfare.modules.drones.client.visibility;

/**
 * Client-side policy deciding whether a high-speed transport teleport should
 * be blended instead of snapped.
 */
public final class UJ25HighSpeedInterpolationMath {
    /** Minimum speed at which a teleport may be blended. */
    public static final double MIN_HIGH_SPEED_BLOCKS_PER_TICK = 6.0;
    /** Lower bound of the blend corridor. */
    public static final double MIN_BLEND_CORRIDOR_BLOCKS = 24.0;
    /** Upper bound of the blend corridor. */
    public static final double MAX_BLEND_CORRIDOR_BLOCKS = 72.0;

    private UJ25HighSpeedInterpolationMath() {
    }

    /**
     * Returns whether a teleport correction at high speed lies within the
     * expected corridor for the observed update interval and should therefore
     * be blended; all other corrections snap.
     */
    public static boolean shouldBlendTransportTeleport(
            boolean teleport,
            boolean motionInitialized,
            boolean flightReleased,
            double speedBlocksPerTick,
            int observedIntervalTicks,
            double correctionDistanceBlocks) {
        // Any missing precondition, non-finite input, low speed or negative distance means a snap.
        if (!teleport
                || !motionInitialized
                || !flightReleased
                || !Double.isFinite(speedBlocksPerTick)
                || !Double.isFinite(correctionDistanceBlocks)
                || speedBlocksPerTick < MIN_HIGH_SPEED_BLOCKS_PER_TICK
                || correctionDistanceBlocks < 0.0) {
            return false;
        }

        // The interval is clamped to 1..6 ticks so that a zero or very long gap cannot collapse or
        // inflate the corridor.
        final int interval = Math.max(1, Math.min(6, observedIntervalTicks));
        // Example: 10 blocks/tick over 2 ticks gives 10 * 4 * 1.55 = 62 blocks, and 6 blocks/tick
        // over 1 tick gives 27.9. The clamp below keeps the result in 24..72.
        final double expectedCorridor = speedBlocksPerTick * (interval + 2.0) * 1.55;
        final double corridor = clamp(expectedCorridor, MIN_BLEND_CORRIDOR_BLOCKS, MAX_BLEND_CORRIDOR_BLOCKS);
        return correctionDistanceBlocks <= corridor;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
