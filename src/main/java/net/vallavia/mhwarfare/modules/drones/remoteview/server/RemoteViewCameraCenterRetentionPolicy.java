package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/**
 * Bounds client report traffic for a single lagging camera column.
 *
 * <p>High-speed sessions use a short retry interval; ordinary sessions
 * retry less often.</p>
 */
public final class RemoteViewCameraCenterRetentionPolicy {
    public static final int HIGH_SPEED_REPORT_INTERVAL_TICKS = 2;
    public static final int ORDINARY_REPORT_INTERVAL_TICKS = 10;
    public static final int MAX_REPORTED_TO_CURRENT_DISTANCE_CHUNKS = 2;

    private RemoteViewCameraCenterRetentionPolicy() {
    }

    /**
     * A client must report once when it crosses into a newly uncovered camera chunk.
     * Cadence throttles repeated reports for the same chunk, but no authoritative
     * camera move may wait behind a report for the previous chunk.
     */
    public static boolean shouldReportMissingCenter(boolean sessionActive,
                                                    boolean receivedInitialTerrain,
                                                    boolean exactCenterCached,
                                                    boolean exactCenterPayloadQueued,
                                                    double speedBlocksPerTick,
                                                    int currentTick,
                                                    int lastReportTick,
                                                    long currentCameraChunk,
                                                    long lastReportedCameraChunk) {
        // There is no report while the session is inactive, before initial terrain arrives, or
        // when the column is already cached or queued.
        if (!sessionActive || !receivedInitialTerrain
                || exactCenterCached || exactCenterPayloadQueued) {
            return false;
        }
        // A new camera chunk skips the interval throttle, so a move is reported at once.
        if (currentCameraChunk != lastReportedCameraChunk) {
            return true;
        }
        int interval = reportIntervalTicks(speedBlocksPerTick);
        // For the same chunk, reports repeat every 2 ticks at high speed and every 10 otherwise.
        // For example, after an ordinary-speed report at tick 100, the next is at tick 110.
        return currentTick - lastReportTick >= interval;
    }

    public static int reportIntervalTicks(double speedBlocksPerTick) {
        return RemoteViewPriorityLaneScheduler.isHighSpeed(speedBlocksPerTick)
                ? HIGH_SPEED_REPORT_INTERVAL_TICKS
                : ORDINARY_REPORT_INTERVAL_TICKS;
    }

    /** Reports are control packets; reject anything too far from the server's current view. */
    public static boolean acceptServerReport(boolean matchingSession,
                                             boolean targetRequired,
                                             int reportedToCurrentDistanceChunks) {
        // Only distances 0 to 2 chunks inclusive pass, and negative distances are rejected.
        return matchingSession
                && targetRequired
                && reportedToCurrentDistanceChunks >= 0
                && reportedToCurrentDistanceChunks <= MAX_REPORTED_TO_CURRENT_DISTANCE_CHUNKS;
    }

    /**
     * A re-entered chunk whose unload is still queued on the client must not keep
     * the server believing the client still has the old baseline.
     */
    public static boolean refreshReenteredBaseline(boolean chunkReentered,
                                                   boolean unloadStillQueued,
                                                   boolean serverBelievesBaselineSent) {
        return chunkReentered && unloadStillQueued && serverBelievesBaselineSent;
    }

    /**
     * Only a baseline that was never sent, or that the client has already
     * acknowledged, may be reopened.
     */
    public static boolean mayReopenAcknowledgedBaseline(long sentPayloadSequence,
                                                        long acknowledgedPayloadSequence) {
        // A negative sent sequence means the baseline was never sent.
        return sentPayloadSequence < 0L
                || sentPayloadSequence <= acknowledgedPayloadSequence;
    }
}
