/*
 * Times server tick phases in nanoseconds into static per-tick accumulators, but only while a
 * drone view session exists. The tick-start handler rolls the drone chunk manager totals into
 * "previous" fields and resets the others. Callers then pair a begin call with a record call
 * around each phase, and a start of 0 means nothing is recorded. SessionAggregate.record reads the
 * current accumulators during a tick. It folds them into per-phase maxima and counts of slow
 * samples, and keeps a separate set for samples with a late transform gap. describe renders the
 * totals as text.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side timing of tick phases, collected only while a drone view
 * session exists. This is a diagnostic input only; it never changes
 * scheduling or protocol state.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RemoteViewUpstreamDiagnostics {
    /**
     * A phase taking 5 ms (5,000,000 ns) or longer counts as a slow sample.
     */
    private static final long SLOW_PHASE_NANOS = 5_000_000L;
    /**
     * These indices address the SessionAggregate arrays and PHASE_NAMES, so each index must match
     * the position of its name, and PHASE_COUNT must equal the array length.
     */
    private static final int SERVER_LEVEL = 0;
    private static final int SERVER_CHUNK_CACHE = 1;
    private static final int ENTRY_OUTSIDE_LEVEL = 2;
    private static final int LEVEL_OUTSIDE_CHUNK_CACHE = 3;
    private static final int CHUNK_BROADCAST = 4;
    private static final int WILD_HORNETS_TICK = 5;
    private static final int DRONE_CHUNK_MANAGER_BEFORE_TRANSFORM = 6;
    private static final int DRONE_WINDOW_BEFORE_TRANSFORM = 7;
    private static final int DRONE_FORCE_BEFORE_TRANSFORM = 8;
    private static final int PREVIOUS_DRONE_CHUNK_MANAGER = 9;
    private static final int PREVIOUS_DRONE_WINDOW = 10;
    private static final int PREVIOUS_DRONE_FORCE = 11;
    private static final int SERVER_CHUNK_CACHE_DISTANCE = 12;
    private static final int SERVER_CHUNK_CACHE_TICK_CHUNKS = 13;
    private static final int SERVER_CHUNK_CACHE_UNLOAD = 14;
    private static final int PHASE_COUNT = 15;
    private static final String[] PHASE_NAMES = {
        "serverLevel",
        "serverChunkCache",
        "entryOutsideLevel",
        "levelOutsideChunkCache",
        "chunkBroadcast",
        "wildHornetsTick",
        "droneChunkManagerBeforeTransform",
        "droneWindowBeforeTransform",
        "droneForceBeforeTransform",
        "previousTickDroneChunkManager",
        "previousTickDroneWindow",
        "previousTickDroneForce",
        "serverChunkCacheDistance",
        "serverChunkCacheTickChunks",
        "serverChunkCacheUnload"
    };
    /**
     * Decided once per tick at tick start. While it is false, every begin call returns 0 and every
     * record call becomes a no-op.
     */
    private static boolean collecting;
    /**
     * These totals accumulate across all calls within the current tick and are zeroed at the next
     * tick start.
     */
    private static long currentServerLevelNanos;
    private static long currentServerChunkCacheNanos;
    private static long currentServerChunkCacheDistanceNanos;
    private static long currentServerChunkCacheTickChunksNanos;
    private static long currentServerChunkCacheUnloadNanos;
    private static long currentChunkBroadcastNanos;
    private static long currentWildHornetsTickNanos;
    private static long currentDroneChunkManagerNanos;
    private static long currentDroneWindowNanos;
    private static long currentDroneForceNanos;
    /**
     * Drone chunk manager totals from the tick before, kept so that work done after the previous
     * transform point can still be reported.
     */
    private static long previousDroneChunkManagerNanos;
    private static long previousDroneWindowNanos;
    private static long previousDroneForceNanos;

    private RemoteViewUpstreamDiagnostics() {
    }

    /**
     * Highest priority lets the reset and the collecting decision run before other start-of-tick
     * handlers that may record phases. End-phase events are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTickStart(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // The copy must come before the zeroing below, or the previous-tick values would always
        // read 0.
        previousDroneChunkManagerNanos = currentDroneChunkManagerNanos;
        previousDroneWindowNanos = currentDroneWindowNanos;
        previousDroneForceNanos = currentDroneForceNanos;
        currentServerLevelNanos = 0L;
        currentServerChunkCacheNanos = 0L;
        currentServerChunkCacheDistanceNanos = 0L;
        currentServerChunkCacheTickChunksNanos = 0L;
        currentServerChunkCacheUnloadNanos = 0L;
        currentChunkBroadcastNanos = 0L;
        currentWildHornetsTickNanos = 0L;
        currentDroneChunkManagerNanos = 0L;
        currentDroneWindowNanos = 0L;
        currentDroneForceNanos = 0L;
        collecting = DroneViewSessionManager.hasAnySession();
    }

    /**
     * A return of 0 is the "not timing" sentinel that every record method checks.
     */
    public static long beginPhase() {
        return collecting ? System.nanoTime() : 0L;
    }

    /**
     * Times only a non-null entity whose level has f_46443_ false, and only while collecting.
     */
    public static long beginDroneEntityTick(Entity entity) {
        return collecting && entity != null && !entity.m_9236_().f_46443_
                ? System.nanoTime() : 0L;
    }

    /**
     * A non-positive start yields 0, and a negative difference is floored at 0.
     */
    public static long elapsedPhase(long startedNanos) {
        return startedNanos <= 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
    }

    public static void recordServerLevel(long startedNanos) {
        if (startedNanos > 0L) {
            currentServerLevelNanos += elapsedPhase(startedNanos);
        }
    }

    public static void recordServerChunkCache(long startedNanos) {
        if (startedNanos > 0L) {
            currentServerChunkCacheNanos += elapsedPhase(startedNanos);
        }
    }

    public static void recordServerChunkCacheDistance(long startedNanos) {
        if (startedNanos > 0L) {
            currentServerChunkCacheDistanceNanos += elapsedPhase(startedNanos);
        }
    }

    public static void recordServerChunkCacheTickChunks(long startedNanos) {
        if (startedNanos > 0L) {
            currentServerChunkCacheTickChunksNanos += elapsedPhase(startedNanos);
        }
    }

    public static void recordServerChunkCacheUnload(long startedNanos) {
        if (startedNanos > 0L) {
            currentServerChunkCacheUnloadNanos += elapsedPhase(startedNanos);
        }
    }

    public static void recordChunkBroadcast(long startedNanos) {
        if (startedNanos > 0L) {
            currentChunkBroadcastNanos += elapsedPhase(startedNanos);
        }
    }

    /**
     * Only WildHornetsEntity ticks are added, even when timing was started for another entity.
     */
    public static void recordDroneEntityTick(Entity entity, long startedNanos) {
        if (startedNanos <= 0L || !(entity instanceof WildHornetsEntity)) {
            return;
        }
        long elapsedNanos = elapsedPhase(startedNanos);
        currentWildHornetsTickNanos += elapsedNanos;
    }

    /**
     * The window and force times are measured by the caller and are added only when the outer
     * chunk manager phase was timed. Negative values are floored at 0.
     */
    public static void recordDroneChunkManager(long startedNanos, long windowNanos, long forceNanos) {
        if (startedNanos <= 0L) {
            return;
        }
        currentDroneChunkManagerNanos += elapsedPhase(startedNanos);
        currentDroneWindowNanos += Math.max(0L, windowNanos);
        currentDroneForceNanos += Math.max(0L, forceNanos);
    }

    /**
     * Lowest priority clears every accumulator and stops collecting after the other stop handlers,
     * so nothing carries over into a later server start.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopped(ServerStoppedEvent event) {
        collecting = false;
        currentServerLevelNanos = 0L;
        currentServerChunkCacheNanos = 0L;
        currentServerChunkCacheDistanceNanos = 0L;
        currentServerChunkCacheTickChunksNanos = 0L;
        currentServerChunkCacheUnloadNanos = 0L;
        currentChunkBroadcastNanos = 0L;
        currentWildHornetsTickNanos = 0L;
        currentDroneChunkManagerNanos = 0L;
        currentDroneWindowNanos = 0L;
        currentDroneForceNanos = 0L;
        previousDroneChunkManagerNanos = 0L;
        previousDroneWindowNanos = 0L;
        previousDroneForceNanos = 0L;
    }

    /**
     * Per-session statistics. record snapshots the static accumulators, so it has to be called
     * inside the tick being measured, before the next tick-start reset.
     */
    public static final class SessionAggregate {
        private final long[] maximumNanos = new long[PHASE_COUNT];
        private final long[] slowSamples = new long[PHASE_COUNT];
        private final long[] lateMaximumNanos = new long[PHASE_COUNT];
        private final long[] lateSlowMatches = new long[PHASE_COUNT];
        private long samples;
        private long lateGapSamples;

        public void record(long elapsedAtHandlerEntryNanos,
                long transformGapNanos,
                long lateTransformGapNanos) {
            samples++;
            // A transform gap equal to the threshold already counts as late.
            boolean lateGap = transformGapNanos >= lateTransformGapNanos;
            if (lateGap) {
                lateGapSamples++;
            }
            recordPhase(SERVER_LEVEL, currentServerLevelNanos, lateGap);
            recordPhase(SERVER_CHUNK_CACHE, currentServerChunkCacheNanos, lateGap);
            // These are derived phases. For example, 12 ms at handler entry minus 9 ms of server
            // level gives 3 ms outside the level, and any negative result is floored at 0.
            recordPhase(ENTRY_OUTSIDE_LEVEL,
                    Math.max(0L, elapsedAtHandlerEntryNanos - currentServerLevelNanos), lateGap);
            recordPhase(LEVEL_OUTSIDE_CHUNK_CACHE,
                    Math.max(0L, currentServerLevelNanos - currentServerChunkCacheNanos), lateGap);
            recordPhase(CHUNK_BROADCAST, currentChunkBroadcastNanos, lateGap);
            recordPhase(WILD_HORNETS_TICK, currentWildHornetsTickNanos, lateGap);
            recordPhase(DRONE_CHUNK_MANAGER_BEFORE_TRANSFORM,
                    currentDroneChunkManagerNanos, lateGap);
            recordPhase(DRONE_WINDOW_BEFORE_TRANSFORM, currentDroneWindowNanos, lateGap);
            recordPhase(DRONE_FORCE_BEFORE_TRANSFORM, currentDroneForceNanos, lateGap);
            recordPhase(PREVIOUS_DRONE_CHUNK_MANAGER,
                    previousDroneChunkManagerNanos, lateGap);
            recordPhase(PREVIOUS_DRONE_WINDOW, previousDroneWindowNanos, lateGap);
            recordPhase(PREVIOUS_DRONE_FORCE, previousDroneForceNanos, lateGap);
            recordPhase(SERVER_CHUNK_CACHE_DISTANCE,
                    currentServerChunkCacheDistanceNanos, lateGap);
            recordPhase(SERVER_CHUNK_CACHE_TICK_CHUNKS,
                    currentServerChunkCacheTickChunksNanos, lateGap);
            recordPhase(SERVER_CHUNK_CACHE_UNLOAD,
                    currentServerChunkCacheUnloadNanos, lateGap);
        }

        /**
         * The overall maximum and slow count are updated for every sample. The late arrays are
         * updated only when the sample's gap was late.
         */
        private void recordPhase(int index, long nanos, boolean lateGap) {
            long value = Math.max(0L, nanos);
            maximumNanos[index] = Math.max(maximumNanos[index], value);
            if (value >= SLOW_PHASE_NANOS) {
                slowSamples[index]++;
            }
            if (!lateGap) {
                return;
            }
            lateMaximumNanos[index] = Math.max(lateMaximumNanos[index], value);
            if (value >= SLOW_PHASE_NANOS) {
                lateSlowMatches[index]++;
            }
        }

        public String describe() {
            return "samples=" + samples
                    + ", lateGapSamples=" + lateGapSamples
                    + ", maxMs=" + formatMillis(maximumNanos)
                    + ", samplesOver5Ms=" + formatCounts(slowSamples)
                    + ", lateMaxMs=" + formatMillis(lateMaximumNanos)
                    + ", lateMatchesOver5Ms=" + formatCounts(lateSlowMatches);
        }

        /**
         * Converts nanoseconds to milliseconds with four decimals, so 5,250,000 becomes 5.2500.
         * Locale.ROOT keeps the decimal point independent of the server's locale.
         */
        private static String formatMillis(long[] values) {
            StringBuilder result = new StringBuilder("{");
            for (int index = 0; index < PHASE_COUNT; index++) {
                if (index > 0) {
                    result.append(", ");
                }
                result.append(PHASE_NAMES[index]).append('=')
                        .append(String.format(Locale.ROOT, "%.4f", values[index] / 1_000_000D));
            }
            return result.append('}').toString();
        }

        private static String formatCounts(long[] values) {
            StringBuilder result = new StringBuilder("{");
            for (int index = 0; index < PHASE_COUNT; index++) {
                if (index > 0) {
                    result.append(", ");
                }
                result.append(PHASE_NAMES[index]).append('=').append(values[index]);
            }
            return result.append('}').toString();
        }
    }
}
