/*
 * Maps the previous client tick's duration, the queue depth and two flags to a Budget of
 * nanoseconds plus a heavy-terrain payload cap, checking the heaviest conditions first.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

/** Chooses a client-tick continuation budget from the previous tick and queued work. */
public final class RemoteViewClientPacingPolicy {
    public static final long HARD_BUSY_TICK_NANOS = 25_000_000L;
    public static final long BUSY_TICK_NANOS = 15_000_000L;
    public static final long HEALTHY_TICK_NANOS = 10_000_000L;
    public static final int LARGE_BACKLOG = 32;

    private RemoteViewClientPacingPolicy() {
    }

    public static Budget select(
        long previousClientTickNanos,
        int queuedOperations,
        boolean terrainCooldown,
        boolean bootstrap
    ) {
        // Negative durations and queue sizes are treated as zero.
        long previous = Math.max(0L, previousClientTickNanos);
        int queue = Math.max(0, queuedOperations);
        // Order matters: cooldown or a tick of 25 ms or more wins, then 15 ms or more; a 12 ms
        // tick with 40 queued falls through to the 6 ms / 4 default because it is above 10 ms.
        if (terrainCooldown || previous >= HARD_BUSY_TICK_NANOS) {
            return new Budget(1_500_000L, 1);
        }
        if (previous >= BUSY_TICK_NANOS) {
            return new Budget(3_000_000L, 2);
        }
        if (previous <= HEALTHY_TICK_NANOS && (bootstrap || queue >= LARGE_BACKLOG)) {
            return new Budget(8_000_000L, 6);
        }
        return new Budget(6_000_000L, 4);
    }

    public record Budget(long nanos, int maximumHeavyTerrainPayloads) {
        public Budget {
            // Both fields are floored at 1 whatever values are passed.
            nanos = Math.max(1L, nanos);
            maximumHeavyTerrainPayloads = Math.max(1, maximumHeavyTerrainPayloads);
        }
    }

}
