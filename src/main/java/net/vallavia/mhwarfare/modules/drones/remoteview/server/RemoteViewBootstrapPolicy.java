package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/**
 * Tracks the bootstrap phase: the first stream ticks after the client reports ready.
 */
public final class RemoteViewBootstrapPolicy {
    public static final int STREAM_TICKS_AFTER_CLIENT_READY = 24;

    private RemoteViewBootstrapPolicy() {
    }

    public static boolean canStream(boolean clientReady) {
        return clientReady;
    }

    /**
     * Bootstrap covers the first 24 counted stream ticks, and ticks count only after the client is
     * ready.
     */
    public static boolean isBootstrap(boolean clientReady, int completedStreamTicks) {
        return clientReady
                && Math.max(0, completedStreamTicks) < STREAM_TICKS_AFTER_CLIENT_READY;
    }

    /** Counts a stream tick once the client is ready, capped at the bootstrap length. */
    public static int advanceStreamTick(boolean clientReady, int completedStreamTicks) {
        int safeTicks = Math.max(0, completedStreamTicks);
        if (!clientReady) {
            return safeTicks;
        }
        // Capped at 24 so the counter stays bounded in long sessions and completed stays true.
        return Math.min(STREAM_TICKS_AFTER_CLIENT_READY, safeTicks + 1);
    }

    public static boolean completed(boolean clientReady, int completedStreamTicks) {
        return clientReady
                && Math.max(0, completedStreamTicks) >= STREAM_TICKS_AFTER_CLIENT_READY;
    }
}
