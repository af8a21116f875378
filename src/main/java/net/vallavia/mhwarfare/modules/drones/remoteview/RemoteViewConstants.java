package net.vallavia.mhwarfare.modules.drones.remoteview;

import net.vallavia.mhwarfare.config.MHWarfareConfig;

public final class RemoteViewConstants {
    /**
     * Default radius requested for a Remote View session.
     *
     * <p>This is measured in Minecraft chunks, not blocks.
     */
    public static final int DEFAULT_VIEW_DISTANCE_CHUNKS = 12;

    /**
     * Minimum radius accepted while a session is active.
     */
    public static final int MIN_VIEW_DISTANCE_CHUNKS = 2;

    /**
     * Upper bound for the configured radius.
     */
    public static final int ABSOLUTE_MAX_VIEW_DISTANCE_CHUNKS = 20;

    /**
     * Same value as the absolute ceiling. {@link #configuredMaximumViewDistance()} applies
     * the server config on top of it.
     */
    public static final int MAX_VIEW_DISTANCE_CHUNKS =
            ABSOLUTE_MAX_VIEW_DISTANCE_CHUNKS;

    private RemoteViewConstants() {}

    /**
     * The config value is forced into [2, 20]. For example, 32 gives 20 and 0 gives 2.
     */
    public static int configuredMaximumViewDistance() {
        return Math.max(
                MIN_VIEW_DISTANCE_CHUNKS,
                Math.min(ABSOLUTE_MAX_VIEW_DISTANCE_CHUNKS,
                        MHWarfareConfig.SERVER.remoteViewMaximumRadiusChunks.get()));
    }

    /**
     * The config is read on each call. A request of 12 with a config of 8 gives 8; a request of 1
     * gives 2.
     */
    public static int clampViewDistance(int requestedDistance) {
        return Math.max(MIN_VIEW_DISTANCE_CHUNKS,
                Math.min(configuredMaximumViewDistance(), requestedDistance));
    }
}
