package net.vallavia.mhwarfare.modules.drones.world;

/**
 * Enlarges the route lookahead reserved when a high-speed drone is promoted, covering 0.75 s of
 * travel capped at eight chunks ahead.
 */
public final class DroneHighSpeedHandoffPolicy {
    /** Seconds of travel ahead to cover at the current speed. */
    public static final double PROMOTION_LOOKAHEAD_SECONDS = 0.75D;

    /** Upper bound on the chunks reserved ahead. */
    public static final int MAX_PROMOTION_AHEAD_CHUNKS = 8;

    private static final double TICKS_PER_SECOND = 20.0D;
    private static final double CHUNK_SIZE = 16.0D;

    private DroneHighSpeedHandoffPolicy() {
    }

    /**
     * Returns the number of initial route entries to reserve: zero for an empty route, one at normal
     * speed, and the current chunk plus the lookahead chunks at high speed.
     */
    public static int promotionRouteEntries(double admissibleSpeed, int computedRouteEntries) {
        // Negative counts are treated as an empty route.
        int routeSize = Math.max(0, computedRouteEntries);
        if (routeSize == 0) {
            return 0;
        }
        if (!isHighSpeed(admissibleSpeed)) {
            return Math.min(routeSize, 1);
        }

        double speed = Math.max(0.0D, admissibleSpeed);
        // Speed is in blocks per tick. For example, speed 4 gives 4*20*0.75/16 = 3.75, which
        // rounds up to 4 chunks, so 5 entries.
        int preparationAheadChunks = (int) Math.ceil(
            (speed * TICKS_PER_SECOND * PROMOTION_LOOKAHEAD_SECONDS) / CHUNK_SIZE
        );
        // The lookahead is held to 1..8 chunks ahead, so high speed reserves 2..9 entries, never
        // more than routeSize.
        int boundedAheadChunks = Math.max(
            1,
            Math.min(MAX_PROMOTION_AHEAD_CHUNKS, preparationAheadChunks)
        );

        // The +1 is the current chunk, so the farthest listed target is the promised number of
        // chunks ahead.
        return Math.min(routeSize, boundedAheadChunks + 1);
    }

    public static boolean isHighSpeed(double admissibleSpeed) {
        return DronePhysicalCorridorPlanner.usesExtendedHighSpeedRunway(admissibleSpeed);
    }
}
