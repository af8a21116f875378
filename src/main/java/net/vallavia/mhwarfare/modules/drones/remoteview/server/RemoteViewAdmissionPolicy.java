/*
 * Turns measured server tick times and load counts into per-tick limits for remote-view terrain
 * work. Tick durations fall into tiers: fast at or under 18 ms, healthy at or under 32 ms and hard
 * at or under 46 ms, with the smoothed average required to stay healthy for the upper two tiers.
 * Critical work keeps a small allowance up to the hard limit, while background work stops once the
 * tick leaves the healthy tier. All methods are static and stateless, and negative counts or
 * durations are clamped to zero before use.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/** Tick-budget limits for remote-view chunk generation, loading and sending. */
public final class RemoteViewAdmissionPolicy {
    public static final long FAST_TICK_NANOS = 18_000_000L;
    public static final long HEALTHY_TICK_NANOS = 32_000_000L;
    public static final long HARD_TICK_NANOS = 46_000_000L;
    public static final long CURRENT_TICK_TERRAIN_STOP_NANOS = 35_000_000L;
    public static final long BACKGROUND_P95_LIMIT_NANOS = 24_000_000L;
    public static final double HIGH_SPEED_BACKGROUND_GENERATION_THRESHOLD_BLOCKS_PER_TICK = 2.0D;
    /** At most one new generation starts per game tick while healthy. */
    static final int STABLE_FAST_BACKGROUND_GENERATION_LIMIT = 1;
    static final int FAST_BACKGROUND_GENERATION_LIMIT = STABLE_FAST_BACKGROUND_GENERATION_LIMIT;

    private RemoteViewAdmissionPolicy() {
    }

    /**
     * Takes the larger of the last finished tick and the time already spent in the current one, so
     * a slow tick still in progress counts before it ends.
     */
    public static long effectiveTickNanos(long completedTickNanos, long currentElapsedTickNanos) {
        return Math.max(0L, Math.max(completedTickNanos, currentElapsedTickNanos));
    }

    public static boolean currentTickHasTerrainHeadroom(long currentElapsedTickNanos) {
        return Math.max(0L, currentElapsedTickNanos) < CURRENT_TICK_TERRAIN_STOP_NANOS;
    }

    /**
     * Example: current 20 ms with smoothed 25 ms is healthy but not fast, giving 2 for critical
     * work and 1 otherwise; current 40 ms gives 1 only for critical work, and above 46 ms nothing.
     */
    public static int generationLimit(long currentTickNanos,
                                      double smoothedTickNanos,
                                      boolean critical) {
        boolean fast = currentTickNanos <= FAST_TICK_NANOS && smoothedTickNanos <= HEALTHY_TICK_NANOS;
        boolean healthy = currentTickNanos <= HEALTHY_TICK_NANOS && smoothedTickNanos <= HEALTHY_TICK_NANOS;
        if (fast) {
            return critical ? FAST_BACKGROUND_GENERATION_LIMIT + 2 : FAST_BACKGROUND_GENERATION_LIMIT;
        }
        if (healthy) {
            return critical ? 2 : 1;
        }
        if (critical && currentTickNanos <= HARD_TICK_NANOS) {
            return 1;
        }
        return 0;
    }

    public static boolean generationAllowed(long currentTickNanos,
                                            double smoothedTickNanos,
                                            long tickIndex,
                                            boolean critical,
                                            int existingAdmissions) {
        return existingAdmissions < generationLimit(currentTickNanos, smoothedTickNanos, critical);
    }

    /**
     * Uses the same tiers as generationLimit with larger counts: 10, 6, then 2 only for critical
     * work, else 0.
     */
    public static int chunkPacketLimit(long currentTickNanos,
                                       double smoothedTickNanos,
                                       long tickIndex,
                                       boolean critical) {
        if (currentTickNanos <= FAST_TICK_NANOS && smoothedTickNanos <= HEALTHY_TICK_NANOS) {
            return 10;
        }
        if (currentTickNanos <= HEALTHY_TICK_NANOS && smoothedTickNanos <= HEALTHY_TICK_NANOS) return 6;
        if (critical && currentTickNanos <= HARD_TICK_NANOS) return 2;
        return 0;
    }

    public static boolean backgroundAllowed(long currentTickNanos, double smoothedTickNanos) {
        return backgroundAllowed(currentTickNanos, smoothedTickNanos, 0L);
    }

    public static boolean backgroundAllowed(long currentTickNanos,
                                            double smoothedTickNanos,
                                            long p95TickNanos) {
        return currentTickNanos <= HEALTHY_TICK_NANOS
                && smoothedTickNanos <= HEALTHY_TICK_NANOS
                && backgroundP95Healthy(p95TickNanos);
    }

    /**
     * A p95 of zero or less is treated as no sample and passes, which the two-argument
     * backgroundAllowed relies on.
     */
    public static boolean backgroundP95Healthy(long p95TickNanos) {
        return p95TickNanos <= 0L || p95TickNanos <= BACKGROUND_P95_LIMIT_NANOS;
    }

    public static boolean suppressUnloadedBackgroundGeneration(double speedBlocksPerTick) {
        // Non-finite speeds never suppress generation; negative speeds count as zero.
        return Double.isFinite(speedBlocksPerTick)
                && Math.max(0.0D, speedBlocksPerTick)
                >= HIGH_SPEED_BACKGROUND_GENERATION_THRESHOLD_BLOCKS_PER_TICK;
    }

    public static boolean lowerPriorityLoadAllowed(int currentOwnerLoads,
                                                   int ownerLimit,
                                                   int protectedHigherPrioritySlotsRemaining) {
        // Free slots must strictly exceed the protected count: a limit of 8 with 5 loads leaves 3,
        // which fails when 3 higher-priority slots are protected.
        int freeSlots = Math.max(0,
                Math.max(0, ownerLimit) - Math.max(0, currentOwnerLoads));
        return freeSlots > Math.max(0, protectedHigherPrioritySlotsRemaining);
    }

    public static int fairShare(int globalLimit, int activeSessions) {
        int safeLimit = Math.max(0, globalLimit);
        int safeSessions = Math.max(1, activeSessions);
        // Ceiling division makes the shares cover the whole limit: 10 across 3 sessions gives 4
        // each; zero sessions count as one, and any positive limit yields at least 1.
        return safeLimit == 0 ? 0 : Math.max(1, (safeLimit + safeSessions - 1) / safeSessions);
    }

    /**
     * Returns how many background loads must be released so that missing
     * critical loads fit within the maximum load count.
     */
    public static int backgroundLoadsToPreempt(int totalLoads,
                                               int criticalLoads,
                                               int missingCriticalLoads,
                                               int maximumLoads,
                                               int reservedCriticalLoads) {
        int safeMaximum = Math.max(0, maximumLoads);
        int safeTotal = Math.max(0, totalLoads);
        int safeCritical = Math.min(safeTotal, Math.max(0, criticalLoads));
        int safeMissing = Math.max(0, missingCriticalLoads);
        // Reserve no more critical slots than are already in use or still missing.
        int desiredCritical = Math.min(
                Math.max(0, reservedCriticalLoads),
                safeCritical + safeMissing);
        // Example: 10 loads with 4 critical, 3 missing, maximum 10, reservation 6: desired
        // critical is min(6, 7) = 6, needed is 10 - 10 + 6 - 4 = 2, so 2 of the 6 background loads
        // are released. With reservation 2 the need is negative and nothing is released.
        int needed = Math.max(0, safeTotal - safeMaximum + desiredCritical - safeCritical);
        int backgroundLoads = Math.max(0, safeTotal - safeCritical);
        return Math.min(backgroundLoads, needed);
    }

    /** Terrain-ring loads must leave room for every exact camera-column ticket. */
    public static boolean backgroundLoadAllowed(int currentOwnerLoads, int ownerLimit, int protectedCriticalSlotsRemaining) {
        int freeSlots = Math.max(0, Math.max(0, ownerLimit) - Math.max(0, currentOwnerLoads));
        return freeSlots > Math.max(0, protectedCriticalSlotsRemaining);
    }
}
