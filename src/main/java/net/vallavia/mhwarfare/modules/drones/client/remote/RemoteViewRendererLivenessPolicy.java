/*
 * Stateless checks over counts and tick numbers supplied by the caller. They cover a manual dirty
 * budget, a slow-compile test and terrain readiness, plus two gates that open only after zero
 * terrain has lasted STALL_CONFIRM_TICKS and the scheduled tick is reached. shouldRefreshTraversal
 * takes a manual budget of the kind manualDirtyBudget returns and refuses when it is zero.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

/** Bounds emergency render work and decides when camera terrain recovery may run. */
public final class RemoteViewRendererLivenessPolicy {
    public static final int CAMERA_TERRAIN_RADIUS_CHUNKS = 2;
    public static final int MAX_DIRTY_SECTIONS_PER_WAVE = 24;
    public static final int MAX_DIRTY_SECTIONS_PER_CHUNK = 4;
    public static final int PROGRESSIVE_WAVE_BUCKETS = 5;
    public static final int STALL_CONFIRM_TICKS = 12;
    public static final int WAVE_INTERVAL_TICKS = 5;

    public static final int CYCLE_COOLDOWN_TICKS = 20;
    public static final int HEALTHY_REARM_TICKS = 4;
    public static final int TRAVERSAL_RECOVERY_COOLDOWN_TICKS = 20;

    /** Allows a small manual dirty budget only while the renderer is idle and has free capacity. */
    public static int manualDirtyBudget(double speed, int queued, int uploads, int free, boolean backoff) {
        // Any queued work, any pending upload, no free capacity, backoff, or a NaN or infinite
        // speed gives zero.
        if (backoff || queued != 0 || uploads != 0 || free <= 0 || !Double.isFinite(speed)) {
            return 0;
        }
        // A speed magnitude of 4 or more allows 1, slower allows 2, never more than free; speed -5
        // with free 3 gives 1.
        return Math.min(free, Math.abs(speed) >= 4.0D ? 1 : 2);
    }

    public static boolean isSlowCompile(long nanos) {
        // The 25 ms threshold matches the pacing policy's HARD_BUSY_TICK_NANOS.
        return nanos >= 25_000_000L;
    }

    public static boolean shouldRefreshTraversal(
        int zeroTerrainTicks,
        boolean dirtyRecoveryIssued,
        int manualBudget,
        int currentTick,
        int nextRecoveryTick
    ) {
        // All four must hold: at least 12 stall ticks, a prior dirty recovery, a positive budget,
        // and the recovery tick reached.
        return zeroTerrainTicks >= STALL_CONFIRM_TICKS
            && dirtyRecoveryIssued
            && manualBudget > 0
            && currentTick >= nextRecoveryTick;
    }

    private RemoteViewRendererLivenessPolicy() {
    }

    public static boolean cameraTerrainReady(int cachedChunks, int nonAirSections, int litSections) {
        // Requires at least one cached chunk, one non-air section and one lit section.
        return cachedChunks > 0 && nonAirSections > 0 && litSections > 0;
    }

    /** Returns the progressive wave assigned to a chunk ordinal. */
    public static int waveForChunkOrdinal(int chunkOrdinal) {
        // floorMod keeps negative ordinals within 0..4; -1 maps to 4.
        return Math.floorMod(chunkOrdinal, PROGRESSIVE_WAVE_BUCKETS);
    }

    public static boolean shouldScheduleProgressiveWave(
        int zeroTerrainTicks,
        boolean wavePending,
        int currentTick,
        int nextWaveTick
    ) {
        // An already pending wave blocks scheduling another, so at most one wave is pending at a
        // time.
        return zeroTerrainTicks >= STALL_CONFIRM_TICKS
            && !wavePending
            && currentTick >= nextWaveTick;
    }
}
