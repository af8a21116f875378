/*
 * Level-of-detail rules for smoke flow, keyed on the squared distance to the nearest observer.
 * Smoke within 96 blocks is near, within 256 is mid, and anything beyond is far. The tier sets the
 * update interval and how many flow candidates may be tested. isDue staggers updates with a
 * per-smoke phase, and logicalAgeUpdates turns ticks into an update count.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

public final class SmokeFlowLodMath {
    private static final double NEAR_DISTANCE_BLOCKS = 96.0D;
    private static final double MID_DISTANCE_BLOCKS = 256.0D;
    private static final int NEAR_UPDATE_INTERVAL_TICKS = 2;
    private static final int MID_UPDATE_INTERVAL_TICKS = 4;
    private static final int FAR_UPDATE_INTERVAL_TICKS = 8;
    private static final int DENSE_SMOKE_THRESHOLD = 9;
    private static final int DENSE_NEAR_CANDIDATES = 4;
    private static final int MID_CANDIDATES = 3;
    private static final int FAR_CANDIDATES = 2;

    private SmokeFlowLodMath() {
    }

    public static double nearDistanceBlocks() {
        return NEAR_DISTANCE_BLOCKS;
    }

    public static double midDistanceBlocks() {
        return MID_DISTANCE_BLOCKS;
    }

    /**
     * Squared distances of 9216 or less are near and 65536 or less are mid; larger or non-finite
     * values are far and update every 8 ticks.
     */
    public static int updateIntervalTicks(double nearestObserverDistanceSqr) {
        if (isNear(nearestObserverDistanceSqr)) {
            return NEAR_UPDATE_INTERVAL_TICKS;
        }
        if (isMid(nearestObserverDistanceSqr)) {
            return MID_UPDATE_INTERVAL_TICKS;
        }
        return FAR_UPDATE_INTERVAL_TICKS;
    }

    public static int candidateLimit(double nearestObserverDistanceSqr, int activeSmokeCount, int fullCandidateCount) {
        // A full count of zero or less becomes 1, so at least one candidate is allowed.
        int safeFull = Math.max(1, fullCandidateCount);
        if (isNear(nearestObserverDistanceSqr)) {
            // Only near smoke is thinned by density: with 9 or more active smokes it gets at most
            // 4 candidates.
            if (activeSmokeCount >= DENSE_SMOKE_THRESHOLD) {
                return Math.min(safeFull, DENSE_NEAR_CANDIDATES);
            }
            return safeFull;
        }
        if (isMid(nearestObserverDistanceSqr)) {
            return Math.min(safeFull, MID_CANDIDATES);
        }
        return Math.min(safeFull, FAR_CANDIDATES);
    }

    public static boolean isDue(long gameTime, long phaseSeed, int intervalTicks) {
        int safeInterval = Math.max(1, intervalTicks);
        int phase = phaseOffset(phaseSeed, safeInterval);
        // With interval 4 and phase 1, an update is due when gameTime mod 4 is 3.
        return Math.floorMod(gameTime + phase, safeInterval) == 0;
    }

    public static int phaseOffset(long phaseSeed, int intervalTicks) {
        int safeInterval = Math.max(1, intervalTicks);
        // High bits are folded in so seeds differing only there get different phases; floorMod
        // keeps the result in 0..interval-1 when the cast int is negative.
        long mixed = phaseSeed ^ (phaseSeed >>> 32) ^ Long.rotateLeft(phaseSeed, 13);
        return Math.floorMod((int) mixed, safeInterval);
    }

    public static int logicalAgeUpdates(int entityTickCount, int baseIntervalTicks) {
        int safeTicks = Math.max(0, entityTickCount);
        int safeBase = Math.max(1, baseIntervalTicks);
        // 10 ticks at base 2 give 5 updates; 0 or 1 tick still gives 1.
        return Math.max(1, safeTicks / safeBase);
    }

    private static boolean isNear(double distanceSqr) {
        return Double.isFinite(distanceSqr) && distanceSqr <= NEAR_DISTANCE_BLOCKS * NEAR_DISTANCE_BLOCKS;
    }

    private static boolean isMid(double distanceSqr) {
        return Double.isFinite(distanceSqr) && distanceSqr <= MID_DISTANCE_BLOCKS * MID_DISTANCE_BLOCKS;
    }
}
