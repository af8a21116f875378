package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/**
 * Timing and batching rules for the player-visibility reconciler: a
 * bounded heartbeat, a fair round-robin cursor over observer snapshots,
 * and a short grace streak before removal.
 */
public final class RemoteViewPlayerVisibilityPolicy {
    public static final int HEARTBEAT_INTERVAL_TICKS = 10;
    public static final int MAX_SNAPSHOTS_PER_PASS = 32;
    public static final int OUT_OF_WINDOW_REMOVAL_GRACE_PASSES = 3;

    private RemoteViewPlayerVisibilityPolicy() {}

    public static boolean shouldHeartbeat(int ticksSinceLastHeartbeat) {
        return ticksSinceLastHeartbeat >= HEARTBEAT_INTERVAL_TICKS;
    }

    /**
     * At most 32 per pass. With 100 players, the round-robin cursor covers everyone in 4 passes.
     */
    public static int batchSize(int activePlayers) {
        return activePlayers <= 0
                ? 0
                : Math.min(activePlayers, MAX_SNAPSHOTS_PER_PASS);
    }

    /**
     * Advances from startIndex by amountProcessed without skipping or
     * repeating players within the current visible list.
     */
    public static int nextCursor(int startIndex, int amountProcessed, int activePlayers) {
        // floorMod keeps the cursor in [0, activePlayers) even if the list shrank. For example,
        // start 30 with 32 processed and 50 players gives 12. A negative amount counts as 0.
        return activePlayers <= 0
                ? 0
                : Math.floorMod(
                        startIndex + Math.max(0, amountProcessed),
                        activePlayers
                );
    }

    /**
     * Revoke only after a short consecutive streak of misses. The returned
     * count saturates so prolonged absence cannot grow without bound.
     */
    public static int nextOutOfWindowMisses(int currentMisses) {
        // This saturates at 3, and a negative count restarts from 0. Starting from 0, removal is
        // confirmed on the third consecutive miss.
        return Math.min(
                OUT_OF_WINDOW_REMOVAL_GRACE_PASSES,
                Math.max(0, currentMisses) + 1
        );
    }

    public static boolean removalConfirmed(int consecutiveMisses) {
        return consecutiveMisses >= OUT_OF_WINDOW_REMOVAL_GRACE_PASSES;
    }
}
