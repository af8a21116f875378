/*
 * Measures how long each server tick takes and rations two kinds of per-tick work, terrain
 * generation and chunk packets, against that timing. Forge tick-start and tick-end handlers record
 * the start time and reset the per-tick admission counters. At tick end they store the tick's
 * duration in a 100-sample ring, update an exponential average and set the overload flag. Callers
 * use the tryAcquire methods during a tick. Each checks the running tick's headroom, then a
 * per-owner fair share, then a global limit, with the limits computed by RemoteViewAdmissionPolicy
 * from the last and smoothed tick times. All state is static and is zeroed when the server stops.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RemoteViewServerLoadGovernor {
    private static final long FAST_TICK_NANOS = 18_000_000L;
    private static final long HEALTHY_TICK_NANOS = 32_000_000L;
    private static final long HARD_TICK_NANOS = 46_000_000L;
    private static final long OVERLOAD_ENTER_TICK_NANOS = 40_000_000L;
    private static final long OVERLOAD_ENTER_SMOOTHED_NANOS = 34_000_000L;
    private static final int TICK_SAMPLE_WINDOW = 100;

    /**
     * Ring buffer of completed tick durations. tickSampleCursor is the next slot to overwrite, and
     * tickSampleCount grows to 100 and then stays there, so slots 0 to count-1 always hold
     * recorded samples.
     */
    private static final long[] tickSamples = new long[TICK_SAMPLE_WINDOW];
    private static int tickSampleCursor;
    private static int tickSampleCount;
    private static long tickStartedNanos;
    private static boolean tickInProgress;
    private static long currentCoreTickNanos;
    private static double smoothedCoreTickNanos;
    private static long serverTickIndex;
    private static int generationAdmissions;
    private static int chunkPacketAdmissions;
    /**
     * Per-owner admission counts for the current tick, cleared at each tick start and used to hold
     * one owner to its fair share of the global limit.
     */
    private static final Map<UUID, Integer> generationAdmissionsByOwner = new HashMap<>();
    private static final Map<UUID, Integer> chunkPacketAdmissionsByOwner = new HashMap<>();
    private static long deniedGenerationAdmissions;
    private static long deniedChunkPacketAdmissions;
    /**
     * These count only denials blamed on the running tick's elapsed time. They are not cleared at
     * tick start, so they accumulate until the server stops.
     */
    private static long currentTickGenerationDenials;
    private static long currentTickChunkPacketDenials;
    private static boolean overloaded;

    private RemoteViewServerLoadGovernor() {
    }

    /**
     * HIGHEST priority runs this before other tick handlers, and the END handler uses LOWEST, so
     * the measured span includes their work.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTickStart(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        tickStartedNanos = System.nanoTime();
        tickInProgress = true;
        serverTickIndex++;
        generationAdmissions = 0;
        chunkPacketAdmissions = 0;
        generationAdmissionsByOwner.clear();
        chunkPacketAdmissionsByOwner.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTickEnd(TickEvent.ServerTickEvent event) {
        // Ignores END events while tickStartedNanos is still zero, as before the first START after
        // a reset.
        if (event.phase != TickEvent.Phase.END || tickStartedNanos <= 0L) return;
        currentCoreTickNanos = Math.max(0L, System.nanoTime() - tickStartedNanos);
        // Exponential moving average with weight 0.15 on the newest tick, seeded by the first
        // sample. For example, a smoothed 30 ms and a new 40 ms tick give 25.5 + 6 = 31.5 ms.
        smoothedCoreTickNanos = smoothedCoreTickNanos <= 0.0D
                ? currentCoreTickNanos
                : smoothedCoreTickNanos * 0.85D + currentCoreTickNanos * 0.15D;
        tickSamples[tickSampleCursor] = currentCoreTickNanos;
        tickSampleCursor = (tickSampleCursor + 1) % TICK_SAMPLE_WINDOW;
        tickSampleCount = Math.min(TICK_SAMPLE_WINDOW, tickSampleCount + 1);
        // Overloaded when one tick reaches 40 ms or the average reaches 34 ms. The flag is
        // re-evaluated every tick, so it clears as soon as both values drop below those
        // thresholds.
        overloaded = currentCoreTickNanos >= OVERLOAD_ENTER_TICK_NANOS
                || smoothedCoreTickNanos >= OVERLOAD_ENTER_SMOOTHED_NANOS;
        tickInProgress = false;
    }

    public static boolean tryAcquireGenerationAdmission(boolean critical) {
        // With no owner the fair-share check is skipped, so only the global limit applies.
        return tryAcquireGenerationAdmission(null, critical, 1);
    }

    public static boolean tryAcquireGenerationAdmission(UUID owner, boolean critical, int activeSessions) {
        long elapsedTickNanos = currentServerTickElapsedNanos();
        // First gate is the elapsed time of the running tick. A denial here also counts toward the
        // current-tick total.
        if (!RemoteViewAdmissionPolicy.currentTickHasTerrainHeadroom(elapsedTickNanos)) {
            deniedGenerationAdmissions++;
            currentTickGenerationDenials++;
            return false;
        }
        long admissionTickNanos = admissionServerTickNanos();
        // The limit comes from the admission tick time, which the policy derives from the last
        // completed tick and the running tick's elapsed time, together with the average and the
        // critical flag.
        int generationLimit = RemoteViewAdmissionPolicy.generationLimit(admissionTickNanos, smoothedCoreTickNanos, critical);
        if (owner != null) {
            int ownerAdmissions = generationAdmissionsByOwner.getOrDefault(owner, 0);
            // An owner may not exceed its fair share of the limit across activeSessions. This
            // denial does not add to the current-tick total.
            int ownerLimit = RemoteViewAdmissionPolicy.fairShare(generationLimit, activeSessions);
            if (ownerAdmissions >= ownerLimit) {
                deniedGenerationAdmissions++;
                return false;
            }
        }
        boolean allowed = RemoteViewAdmissionPolicy.generationAllowed(admissionTickNanos, smoothedCoreTickNanos, serverTickIndex, critical, generationAdmissions);
        if (!allowed) {
            deniedGenerationAdmissions++;
            // Re-runs the check with the last completed tick time alone. If that would pass, the
            // denial is blamed on the running tick and counted as a current-tick denial.
            if (admissionTickNanos > currentCoreTickNanos
                    && RemoteViewAdmissionPolicy.generationAllowed(currentCoreTickNanos, smoothedCoreTickNanos, serverTickIndex, critical, generationAdmissions)) {
                currentTickGenerationDenials++;
            }
            return false;
        }
        // Global and per-owner counters advance only on success, so denied attempts use up no
        // budget.
        generationAdmissions++;
        if (owner != null) generationAdmissionsByOwner.merge(owner, 1, Integer::sum);
        return true;
    }

    public static boolean tryAcquireChunkPacketAdmission(boolean critical) {
        return tryAcquireChunkPacketAdmission(null, critical, 1);
    }

    public static boolean tryAcquireChunkPacketAdmission(UUID owner, boolean critical, int activeSessions) {
        long elapsedTickNanos = currentServerTickElapsedNanos();
        if (!RemoteViewAdmissionPolicy.currentTickHasTerrainHeadroom(elapsedTickNanos)) {
            deniedChunkPacketAdmissions++;
            currentTickChunkPacketDenials++;
            return false;
        }
        long admissionTickNanos = admissionServerTickNanos();
        // Unlike generation, the chunk packet limit is a count returned by the policy and compared
        // here, and it also depends on serverTickIndex.
        int limit = RemoteViewAdmissionPolicy.chunkPacketLimit(admissionTickNanos, smoothedCoreTickNanos, serverTickIndex, critical);
        if (owner != null) {
            int ownerAdmissions = chunkPacketAdmissionsByOwner.getOrDefault(owner, 0);
            int ownerLimit = RemoteViewAdmissionPolicy.fairShare(limit, activeSessions);
            if (ownerAdmissions >= ownerLimit) {
                deniedChunkPacketAdmissions++;
                return false;
            }
        }
        if (chunkPacketAdmissions >= limit) {
            deniedChunkPacketAdmissions++;
            // Same attribution as for generation: a limit recomputed from the completed tick alone
            // decides whether the running tick caused the denial.
            int completedTickLimit = RemoteViewAdmissionPolicy.chunkPacketLimit(currentCoreTickNanos, smoothedCoreTickNanos, serverTickIndex, critical);
            if (admissionTickNanos > currentCoreTickNanos && chunkPacketAdmissions < completedTickLimit) {
                currentTickChunkPacketDenials++;
            }
            return false;
        }
        chunkPacketAdmissions++;
        if (owner != null) chunkPacketAdmissionsByOwner.merge(owner, 1, Integer::sum);
        return true;
    }

    public static boolean optionalWorkAllowed() {
        if (!RemoteViewAdmissionPolicy.currentTickHasTerrainHeadroom(currentServerTickElapsedNanos())) return false;
        // Background work also passes the 95th percentile of recent ticks to the policy, so
        // isolated slow ticks can affect it even when the average is low.
        return RemoteViewAdmissionPolicy.backgroundAllowed(admissionServerTickNanos(), smoothedCoreTickNanos, p95ServerTickNanos());
    }

    public static boolean isOverloaded() {
        return overloaded;
    }

    public static long previousServerTickNanos() {
        return currentCoreTickNanos;
    }

    public static double smoothedServerTickNanos() {
        return smoothedCoreTickNanos;
    }

    /**
     * Combines the last completed tick's duration with the running tick's elapsed time through the
     * policy. Outside a tick the elapsed part is zero.
     */
    public static long admissionServerTickNanos() {
        return RemoteViewAdmissionPolicy.effectiveTickNanos(currentCoreTickNanos, currentServerTickElapsedNanos());
    }

    public static long currentServerTickElapsedNanos() {
        // Returns zero between ticks and before the first tick, and clamps a negative difference
        // to zero.
        return tickInProgress && tickStartedNanos > 0L ? Math.max(0L, System.nanoTime() - tickStartedNanos) : 0L;
    }

    public static double averageServerTickNanos() {
        if (tickSampleCount <= 0) return 0.0D;
        long sum = 0L;
        // Before the ring fills, samples occupy slots 0 to count-1 in order. Afterwards all 100
        // slots are read, so the result is the mean of the last 100 ticks whatever the cursor
        // position.
        for (int index = 0; index < tickSampleCount; index++) {
            sum += tickSamples[index];
        }
        return (double) sum / tickSampleCount;
    }

    public static long p95ServerTickNanos() {
        return percentileTickNanos(0.95D);
    }

    public static long maximumServerTickNanos() {
        long maximum = 0L;
        for (int index = 0; index < tickSampleCount; index++) {
            maximum = Math.max(maximum, tickSamples[index]);
        }
        return maximum;
    }

    private static long percentileTickNanos(double percentile) {
        if (tickSampleCount <= 0) return 0L;
        // Sorts a copy so the ring's insertion order stays intact for the cursor.
        long[] copy = Arrays.copyOf(tickSamples, tickSampleCount);
        Arrays.sort(copy);
        // Nearest-rank index: with 100 samples, ceil(95) - 1 = 94, the 95th smallest value. With 1
        // sample the index clamps to 0.
        int index = Math.min(copy.length - 1, Math.max(0, (int) Math.ceil(copy.length * percentile) - 1));
        return copy[index];
    }

    public static long deniedGenerationAdmissions() {
        return deniedGenerationAdmissions;
    }

    public static long deniedChunkPacketAdmissions() {
        return deniedChunkPacketAdmissions;
    }

    public static long currentTickGenerationDenials() {
        return currentTickGenerationDenials;
    }

    public static long currentTickChunkPacketDenials() {
        return currentTickChunkPacketDenials;
    }

    /**
     * Package-private count of generation admissions granted so far in this tick.
     */
    static int currentTickGenerationAdmissions() {
        return generationAdmissions;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopped(ServerStoppedEvent event) {
        Arrays.fill(tickSamples, 0L);
        tickSampleCursor = 0;
        tickSampleCount = 0;
        tickStartedNanos = 0L;
        tickInProgress = false;
        currentCoreTickNanos = 0L;
        smoothedCoreTickNanos = 0.0D;
        serverTickIndex = 0L;
        generationAdmissions = 0;
        chunkPacketAdmissions = 0;
        generationAdmissionsByOwner.clear();
        chunkPacketAdmissionsByOwner.clear();
        deniedGenerationAdmissions = 0L;
        deniedChunkPacketAdmissions = 0L;
        currentTickGenerationDenials = 0L;
        currentTickChunkPacketDenials = 0L;
        overloaded = false;
    }
}
