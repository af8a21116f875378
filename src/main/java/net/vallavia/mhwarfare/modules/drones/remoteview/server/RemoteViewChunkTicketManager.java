/*
 * Grants and withdraws per-viewer chunk tickets so that a remote camera's terrain gets loaded and
 * streamed without flooding chunk generation. Each viewer owns a TicketWindow in WINDOWS, keyed by
 * the viewer's UUID. Each call to update first reshapes the window: a full rebuild or an
 * incremental shift when the center or radius moves, or a priority-only reorder when only the
 * focus points move. It then runs pumpTickets, which drains queued releases, reaps finished loads,
 * and admits pending chunks through camera, predictive and background lanes. LOADING_REFERENCES
 * counts unresolved loads per chunk across all windows, so owners can share one in-flight load. A
 * chunk delivered to the client loses its ticket through releaseStreamedChunk and is remembered as
 * streamed, so it is not requested again.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Static-only holder; all state lives in WINDOWS and LOADING_REFERENCES.
 */
public final class RemoteViewChunkTicketManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Region ticket radius; only the ticketed chunk itself is held at full level. */
    private static final int FULL_CHUNK_TICKET_DISTANCE = 0;
    /** Per-pilot ceiling for simultaneously unresolved ticket loads. */
    private static final int MAX_CONCURRENT_CHUNK_LOADS = 6;
    /** Server-wide ceiling for simultaneously unresolved ticket loads. */
    private static final int MAX_GLOBAL_CONCURRENT_CHUNK_LOADS = 12;
    /** Concurrent unresolved slots reserved for the active camera terrain. */
    private static final int RESERVED_CAMERA_CHUNK_LOADS = 4;
    /** Camera plus predictive loads that background work cannot starve. */
    private static final int RESERVED_PRIORITY_CHUNK_LOADS = 6;
    /**
     * Cap on tickets one owner may hold at once, counted as the size of activeChunks. Admission
     * stops once the lease policy reports no capacity under it, and both preemption passes measure
     * against it.
     */
    private static final int MAX_ACTIVE_STREAM_LEASES_PER_OWNER = 24;
    /**
     * Priority polls allowed per pumpTickets call. A poll spends one probe even when it yields
     * nothing usable.
     */
    private static final int MAX_PRIORITY_TICKET_PROBES_PER_TICK = 40;
    /**
     * Background polls allowed per pumpTickets call. These are only spent while no camera or
     * predictive chunk is pending and the governor allows optional work.
     */
    private static final int MAX_BACKGROUND_TICKET_PROBES_PER_TICK = 16;
    /** Per-tick cap on tickets for already loaded chunks; these skip generation admission. */
    private static final int MAX_ALREADY_LOADED_TICKETS_PER_TICK = 12;
    /** Per-tick cap on tickets released from the pending release queue. */
    private static final int MAX_TICKET_RELEASES_PER_TICK = 32;
    /**
     * 5,000,000 ns is 5 ms; a phase at or above this is counted in the slow counters.
     */
    private static final long SLOW_TICKET_PHASE_NANOS = 5_000_000L;
    /**
     * The owner UUID is the ticket key, so the add and remove calls in setTicket pair up per
     * owner, even when several owners ticket the same chunk.
     */
    private static final TicketType<UUID> REMOTE_VIEW_TICKET =
            TicketType.m_9465_("mhwarfare:remote_view_session", UUID::compareTo, FULL_CHUNK_TICKET_DISTANCE);
    /**
     * One window per viewer UUID. The map's size also sets the fair-share divisor in
     * ownerLoadingLimit and in the governor call.
     */
    private static final Map<UUID, TicketWindow> WINDOWS = new HashMap<>();
    /** Reference counts of unresolved loads per chunk, shared across all owners. */
    private static final Map<LoadingChunkKey, Integer> LOADING_REFERENCES = new HashMap<>();

    private RemoteViewChunkTicketManager() {
    }

    /**
     * Runs once per viewer per tick. deliveredChunks holds packed positions the client already
     * has; they are only read when the window geometry changes. Retargeting always happens before
     * pumping, so admission uses the fresh bands and queues.
     */
    public static void update(
            ServerPlayer viewer,
            RemoteViewSource source,
            RemoteViewStreamPlan streamPlan,
            Set<Long> deliveredChunks
    ) {
        // With a missing argument nothing happens, and an existing window keeps its tickets.
        if (viewer == null || source == null || streamPlan == null) {
            return;
        }

        UUID owner = viewer.m_20148_();
        ServerLevel level = source.getViewLevel();
        ResourceKey<Level> dimension = level.m_46472_();
        int radius = RemoteViewConstants.clampViewDistance(streamPlan.radius());
        ChunkPos center = streamPlan.center();
        ChunkPos cameraFocus = streamPlan.cameraFocus();
        ChunkPos leadFocus = streamPlan.leadFocus();
        long packedCenter = center.m_45588_();
        TicketWindow previous = WINDOWS.get(owner);
        // A window can hold chunks of only one dimension. On a dimension change, its tickets are
        // removed in the old level before a fresh window is made, because the packed positions
        // mean nothing in the new dimension.
        if (previous != null && !previous.dimension.equals(dimension)) {
            releaseWindow(viewer.m_20194_(), owner, previous);
            previous = null;
        }

        if (previous == null) {
            // A new window starts with center Long.MIN_VALUE and radius -1, so the geometry check
            // below always fires and retargetWindow does a full rebuild. The governor's denial
            // counter is captured here so the log at release can report the difference.
            previous = new TicketWindow(dimension, RemoteViewServerLoadGovernor.currentTickGenerationDenials());
            WINDOWS.put(owner, previous);
        }

        long updateStartedNanos = System.nanoTime();
        // Non-finite or negative speeds become 0. For example NaN gives 0.0 and -3.0 gives 0.0,
        // while 2.5 stays 2.5.
        previous.speedBlocksPerTick = Math.max(
                0.0D,
                Double.isFinite(streamPlan.speedBlocksPerTick())
                        ? streamPlan.speedBlocksPerTick()
                        : 0.0D
        );

        // A center or radius change reshapes the required set. A change to only the camera or lead
        // focus keeps that set and only reorders priorities. With neither change, the update goes
        // straight to the pump.
        boolean windowGeometryChanged = previous.center != packedCenter || previous.radius != radius;
        boolean priorityGeometryChanged = windowGeometryChanged
                || previous.cameraFocus != cameraFocus.m_45588_()
                || previous.leadFocus != leadFocus.m_45588_();
        if (windowGeometryChanged) {
            long retargetStartedNanos = System.nanoTime();
            retargetWindow(level, owner, previous, streamPlan, deliveredChunks);
            previous.recordRetarget(System.nanoTime() - retargetStartedNanos);
        } else if (priorityGeometryChanged) {
            long retargetStartedNanos = System.nanoTime();
            retargetPriority(level, owner, previous, streamPlan);
            previous.recordRetarget(System.nanoTime() - retargetStartedNanos);
        }

        // The pump runs on every update, even without a geometry change, so capped release and
        // admission work keeps draining across ticks.
        long pumpStartedNanos = System.nanoTime();
        pumpTickets(level, owner, previous);
        previous.recordPump(System.nanoTime() - pumpStartedNanos);
        previous.recordUpdate(System.nanoTime() - updateStartedNanos);
    }

    /**
     * Removes the window first, then releases it. A null server still drops the shared loading
     * references inside releaseWindow.
     */
    public static void release(@Nullable MinecraftServer server, UUID owner) {
        if (owner == null) {
            return;
        }

        TicketWindow window = WINDOWS.remove(owner);
        if (window != null) {
            releaseWindow(server, owner, window);
        }
    }

    /**
     * WINDOWS is emptied before the loop, and each snapshot entry is released afterwards.
     * releaseWindow never reads WINDOWS, so the order of release does not matter.
     */
    public static void releaseAll(@Nullable MinecraftServer server) {
        if (WINDOWS.isEmpty()) {
            return;
        }

        Map<UUID, TicketWindow> snapshot = new HashMap<>(WINDOWS);
        WINDOWS.clear();
        for (Map.Entry<UUID, TicketWindow> entry : snapshot.entrySet()) {
            releaseWindow(server, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Drops all bookkeeping without calling setTicket, so any tickets already registered in levels
     * are not removed here.
     */
    public static void clear() {
        WINDOWS.clear();
        LOADING_REFERENCES.clear();
    }

    public static int getActiveWindowCount() {
        return WINDOWS.size();
    }

    /**
     * Sum of ticketed chunks over all windows; chunks queued for release still count until the
     * pump removes them.
     */
    public static int getActiveChunkCount() {
        int total = 0;
        for (TicketWindow window : WINDOWS.values()) {
            total += window.activeChunks.size();
        }
        return total;
    }

    /**
     * True only while this viewer's window holds a ticket on the chunk. A chunk released after
     * streaming returns false.
     */
    public static boolean hasActiveTicket(ServerPlayer viewer, ChunkPos chunkPos) {
        if (viewer == null || chunkPos == null) {
            return false;
        }

        TicketWindow window = WINDOWS.get(viewer.m_20148_());
        return window != null && window.activeChunks.contains(chunkPos.m_45588_());
    }

    /** Returns whether any owner currently holds an unresolved level load for this chunk. */
    public static boolean isUnresolvedChunkLoadInFlight(ServerLevel level, ChunkPos chunkPos) {
        // Looks up the shared reference map, so a load started by any viewer in that dimension
        // counts.
        return level != null
                && chunkPos != null
                && hasLoadingReference(level.m_46472_(), chunkPos.m_45588_());
    }

    /**
     * Called once a chunk has reached the client, so its ticket is no longer needed to keep it
     * loaded.
     */
    public static void releaseStreamedChunk(ServerPlayer viewer, ChunkPos chunkPos) {
        if (viewer == null || chunkPos == null) {
            return;
        }

        TicketWindow window = WINDOWS.get(viewer.m_20148_());
        if (window == null) {
            return;
        }

        long packed = chunkPos.m_45588_();
        // Without an active ticket, the chunk is still marked streamed, so enqueuePending and the
        // pump's recheck skip it. Its pending-lane membership is left in place; the pump's recheck
        // handles that.
        if (!window.activeChunks.contains(packed)) {
            /* Remember that the client already has this chunk. */
            window.streamedChunks.add(packed);
            return;
        }

        // Uses the window's dimension rather than the viewer's own level, because the viewed level
        // can differ from where the player stands. If that level is missing, the chunk is not
        // marked streamed.
        ServerLevel level = viewer.m_20194_().m_129880_(window.dimension);
        if (level == null) {
            return;
        }

        window.streamedChunks.add(packed);
        window.activeChunks.remove(packed);
        // Dropping the loading reference here keeps the shared count balanced even when the chunk
        // arrives before the pump has seen its load complete.
        setTicket(level, viewer.m_20148_(), packed, false);
        removeLoadingReference(window, packed);
        window.streamedTicketReleases++;
    }

    /**
     * Logs pacing and priority-lane summaries, then undoes this window's effects on shared state
     * and on the level. Callers remove the window from WINDOWS themselves; the window's own sets
     * are left as they are.
     */
    private static void releaseWindow(@Nullable MinecraftServer server, UUID owner, TicketWindow window) {
        LOGGER.debug(
                "Remote View ticket pacing summary: owner={}, unresolvedAdmissionDeferrals={}, concurrencyDeferrals={}, governorDeferrals={}, leaseLimitDeferrals={}, currentTickGenerationDeferrals={}, extraFastBackgroundAdmissions={}, preemptedBackgroundLoads={}, preemptedBackgroundLeases={}, activeLeases={}, peakActiveLeases={}, streamedTicketReleases={}, clientBaselines={}, loading={}, peakLoading={}, loadedTicketAdmissions={}, unresolvedLoadsStarted={}, sharedLoadAdmissions={}, completedLoads={}, maxCompletedPerPump={}, maxUpdateMs={}, updatesOver5Ms={}, maxRetargetMs={}, retargetsOver5Ms={}, maxPumpMs={}, pumpsOver5Ms={}, previousTickMs={}, admissionTickMs={}, smoothedTickMs={}, tickAvgMs={}, tickP95Ms={}, tickMaxMs={}, overloaded={}",
                owner,
                window.throttledGenerationAdmissions,
                window.concurrencyDeferrals,
                window.governorDeferrals,
                window.leaseLimitDeferrals,
                counterDelta(
                        window.currentTickGenerationDenialsAtStart,
                        RemoteViewServerLoadGovernor.currentTickGenerationDenials()
                ),
                window.extraFastBackgroundAdmissions,
                window.preemptedBackgroundLoads,
                window.preemptedBackgroundLeases,
                window.activeChunks.size(),
                window.peakActiveChunks,
                window.streamedTicketReleases,
                window.streamedChunks.size(),
                window.loadingChunks.size(),
                window.peakLoadingChunks,
                window.loadedTicketAdmissions,
                window.unresolvedLoadsStarted,
                window.sharedLoadAdmissions,
                window.completedLoads,
                window.maximumCompletedLoadsPerPump,
                window.maximumUpdateNanos / 1_000_000.0D,
                window.slowUpdates,
                window.maximumRetargetNanos / 1_000_000.0D,
                window.slowRetargets,
                window.maximumPumpNanos / 1_000_000.0D,
                window.slowPumps,
                RemoteViewServerLoadGovernor.previousServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.admissionServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.smoothedServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.averageServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.p95ServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.maximumServerTickNanos() / 1_000_000.0D,
                RemoteViewServerLoadGovernor.isOverloaded()
        );
        LOGGER.debug(
                "Remote View streaming SLA summary: owner={}, fullWindowRebuilds={}, incrementalWindowShifts={}, priorityOnlyRetargets={}, cameraCriticalAdmissions={}, predictiveAdmissions={}, backgroundAdmissions={}, backgroundHeadroomDeferrals={}, backgroundP95Deferrals={}, highSpeedBackgroundGenerationDeferrals={}, predictiveReservedSlotDeferrals={}, preemptedForCameraLoads={}, preemptedForCameraLeases={}, maxCameraLoads={}, maxPredictiveLoads={}, maxBackgroundLoads={}, maxCameraCriticalChunks={}, maxPredictiveChunks={}, pendingCamera={}, pendingPredictive={}, pendingBackground={}",
                owner,
                window.fullWindowRebuilds,
                window.incrementalWindowShifts,
                window.priorityOnlyRetargets,
                window.cameraCriticalAdmissions,
                window.predictiveAdmissions,
                window.backgroundAdmissions,
                window.backgroundHeadroomDeferrals,
                window.backgroundP95Deferrals,
                window.highSpeedBackgroundGenerationDeferrals,
                window.predictiveReservedSlotDeferrals,
                window.preemptedForCameraLoads,
                window.preemptedForCameraLeases,
                window.maximumCameraLoadingChunks,
                window.maximumPredictiveLoadingChunks,
                window.maximumBackgroundLoadingChunks,
                window.maximumCameraCriticalChunks,
                window.maximumPredictiveChunks,
                window.pendingCameraChunkSet.size(),
                window.pendingPredictiveChunkSet.size(),
                window.pendingBackgroundChunkSet.size()
        );
        // Shared loading references are dropped before the server check, so the global counts stay
        // correct even when no server is available to remove tickets.
        releaseLoadingReferences(window);
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129880_(window.dimension);
        if (level == null) {
            return;
        }

        // Only active chunks hold tickets. Entries waiting in the release queue are a subset of
        // these, so they are covered by this loop.
        for (long packed : window.activeChunks) {
            setTicket(level, owner, packed, false);
        }

    }

    /**
     * Reshapes the required window. The shift is incremental only when there is a previous center,
     * the radius is unchanged, and the center moved at most one chunk on each axis. For example,
     * (10,10) to (11,9) shifts incrementally, while (10,10) to (12,10) or any radius change
     * rebuilds fully.
     */
    private static void retargetWindow(
            ServerLevel level,
            UUID owner,
            TicketWindow window,
            RemoteViewStreamPlan streamPlan,
            Set<Long> deliveredChunks
    ) {
        RemoteViewStreamPlan priorityPlan = streamPlan.materializePriority();
        ChunkPos center = priorityPlan.center();
        int radius = priorityPlan.radius();
        boolean incremental = window.center != Long.MIN_VALUE
                && window.radius == radius
                && Math.abs(new ChunkPos(window.center).f_45578_ - center.f_45578_) <= 1
                && Math.abs(new ChunkPos(window.center).f_45579_ - center.f_45579_) <= 1;

        // Bands are applied first, so every enqueuePending call below classifies chunks by the new
        // camera and predictive sets.
        applyPriorityBands(window, priorityPlan.priority());
        if (incremental) {
            ChunkPos oldCenter = new ChunkPos(window.center);
            RemoteViewWindowShiftPlanner.Delta delta = RemoteViewWindowShiftPlanner.plan(
                    oldCenter.f_45578_,
                    oldCenter.f_45579_,
                    center.f_45578_,
                    center.f_45579_,
                    radius
            );

            // Chunks leaving the window stop being required, streamed and pending. Their tickets
            // are not removed here: the chunk is queued once, with pendingReleaseChunkSet blocking
            // duplicates, and pumpTickets releases at most 32 per tick. Deque entries left behind
            // go stale and pollValid discards them.
            for (long packed : delta.removed()) {
                window.requiredChunks.remove(packed);
                window.streamedChunks.remove(packed);
                forgetPendingMembership(window, packed);
                if (window.activeChunks.contains(packed) && window.pendingReleaseChunkSet.add(packed)) {
                    window.pendingReleaseChunks.addLast(packed);
                }
            }

            for (long packed : delta.added()) {
                window.requiredChunks.add(packed);
                enqueuePending(window, packed, false);
            }

            // Only delivered chunks inside the new window are marked streamed, so they are not
            // requested again.
            if (deliveredChunks != null) {
                for (long packed : deliveredChunks) {
                    if (window.requiredChunks.contains(packed)) {
                        window.streamedChunks.add(packed);
                    }
                }
            }
            // Lanes are reordered before preemption, so chunks preempted back into pending land in
            // lanes that match the current bands.
            promotePriorityChunks(window);
            preemptLeasesForCamera(level, owner, window);
            preemptBackgroundLeases(level, owner, window);
            window.incrementalWindowShifts++;
        } else {
            RemoteViewStreamPlan materialized = priorityPlan.materializeWindow();
            Set<Long> required = materialized.window().requiredChunks();
            window.requiredChunks.clear();
            window.requiredChunks.addAll(required);
            window.streamedChunks.clear();
            if (deliveredChunks != null) {
                for (long packed : deliveredChunks) {
                    if (required.contains(packed)) {
                        window.streamedChunks.add(packed);
                    }
                }
            }
            // Preemption runs before clearPendingQueues, so the pending entries it creates are
            // wiped. Preempted chunks come back only through the three enqueue loops below.
            preemptLeasesForCamera(level, owner, window);
            preemptBackgroundLeases(level, owner, window);
            clearPendingQueues(window);
            window.pendingReleaseChunks.clear();
            window.pendingReleaseChunkSet.clear();
            // The release queue is rebuilt from scratch: every active chunk outside the new
            // required set is queued once.
            for (long packed : window.activeChunks) {
                if (!required.contains(packed) && window.pendingReleaseChunkSet.add(packed)) {
                    window.pendingReleaseChunks.addLast(packed);
                }
            }

            // Camera-critical chunks go first, then predictive, then the remaining window order.
            // isPriority skips chunks already queued in a priority lane, and enqueuePending files
            // each chunk by its class, so order within a lane follows this sequence.
            for (long packed : materialized.priority().cameraCriticalChunks()) {
                enqueuePending(window, packed, false);
            }
            for (long packed : materialized.priority().predictiveChunks()) {
                enqueuePending(window, packed, false);
            }
            for (long packed : materialized.window().orderedChunks()) {
                if (!isPriority(window, packed)) {
                    enqueuePending(window, packed, false);
                }
            }
            window.fullWindowRebuilds++;
        }

        // Values saved from the priority plan are what the next update compares against.
        window.center = center.m_45588_();
        window.cameraFocus = priorityPlan.cameraFocus().m_45588_();
        window.leadFocus = priorityPlan.leadFocus().m_45588_();
        window.radius = radius;
    }

    /**
     * Only the focus moved, so requiredChunks, center and radius stay as they are. Bands are
     * refreshed, queues reordered, and leases freed for the new priorities.
     */
    private static void retargetPriority(ServerLevel level, UUID owner, TicketWindow window, RemoteViewStreamPlan streamPlan) {
        RemoteViewStreamPlan materialized = streamPlan.materializePriority();
        applyPriorityBands(window, materialized.priority());
        promotePriorityChunks(window);
        preemptLeasesForCamera(level, owner, window);
        preemptBackgroundLeases(level, owner, window);
        window.cameraFocus = materialized.cameraFocus().m_45588_();
        window.leadFocus = materialized.leadFocus().m_45588_();
        window.priorityOnlyRetargets++;
    }

    /**
     * With null bands the three sets are emptied, but the two order deques keep their earlier
     * contents. promotePriorityChunks still walks them, and enqueuePending then files those chunks
     * as background because the sets no longer hold them.
     */
    private static void applyPriorityBands(TicketWindow window, RemoteViewStreamingSlaPlanner.PriorityBands bands) {
        window.cameraCriticalChunks.clear();
        window.predictiveChunks.clear();
        window.motionPriorityChunks.clear();
        if (bands == null) {
            return;
        }
        window.cameraCriticalChunks.addAll(bands.cameraCriticalSet());
        window.predictiveChunks.addAll(bands.predictiveSet());
        // motionPriorityChunks is the union of camera and predictive chunks;
        // preemptBackgroundLeases protects this union.
        window.motionPriorityChunks.addAll(bands.cameraCriticalSet());
        window.motionPriorityChunks.addAll(bands.predictiveSet());
        window.cameraPriorityOrder.clear();
        window.cameraPriorityOrder.addAll(bands.cameraCriticalChunks());
        window.predictivePriorityOrder.clear();
        window.predictivePriorityOrder.addAll(bands.predictiveChunks());
        // Running peaks are kept only for the release log.
        window.maximumCameraCriticalChunks = Math.max(
                window.maximumCameraCriticalChunks,
                bands.cameraCriticalSet().size()
        );
        window.maximumPredictiveChunks = Math.max(
                window.maximumPredictiveChunks,
                bands.predictiveSet().size()
        );
    }

    /**
     * Collects every queued chunk lane by lane; LinkedHashSet keeps the first position and drops
     * repeats. It then clears the lanes and refills them with camera order, then predictive order,
     * then the rest. Stale deque entries are collected too, but enqueuePending discards any that
     * are not required or are already active or streamed. For example, a background entry now in
     * cameraCriticalChunks moves to the camera lane.
     */
    private static void promotePriorityChunks(TicketWindow window) {
        Set<Long> pending = new LinkedHashSet<>();
        pending.addAll(window.pendingCameraChunks);
        pending.addAll(window.pendingPredictiveChunks);
        pending.addAll(window.pendingBackgroundChunks);
        clearPendingQueues(window);
        for (long packed : window.cameraPriorityOrder) {
            enqueuePending(window, packed, false);
        }
        for (long packed : window.predictivePriorityOrder) {
            enqueuePending(window, packed, false);
        }
        for (long packed : pending) {
            enqueuePending(window, packed, false);
        }
    }

    /**
     * Counts camera-critical chunks that are required but neither ticketed nor streamed. The lease
     * policy turns that count, the owner's active count, the 24 cap and the 4 reserved slots into
     * a number of tickets to give up.
     */
    private static void preemptLeasesForCamera(ServerLevel level, UUID owner, TicketWindow window) {
        int missingCameraChunks = 0;
        for (long packed : window.cameraCriticalChunks) {
            if (window.requiredChunks.contains(packed)
                    && !window.activeChunks.contains(packed)
                    && !window.streamedChunks.contains(packed)) {
                missingCameraChunks++;
            }
        }
        int releasesNeeded = RemoteViewTicketLeasePolicy.backgroundLeasesToPreempt(
                window.activeChunks.size(),
                missingCameraChunks,
                MAX_ACTIVE_STREAM_LEASES_PER_OWNER,
                RESERVED_CAMERA_CHUNK_LOADS
        );
        if (releasesNeeded <= 0) {
            return;
        }
        // Victims come in HashSet iteration order. Camera-critical chunks and chunks still loading
        // are skipped, so no unresolved load is abandoned here.
        Iterator<Long> iterator = window.activeChunks.iterator();
        while (iterator.hasNext() && releasesNeeded > 0) {
            long packed = iterator.next();
            if (window.cameraCriticalChunks.contains(packed) || window.loadingChunks.contains(packed)) {
                continue;
            }
            setTicket(level, owner, packed, false);
            iterator.remove();
            removeLoadingReference(window, packed);
            forgetPendingMembership(window, packed);
            // The preempted chunk goes back to pending; enqueuePending keeps it only if it is
            // still required and not streamed.
            enqueuePending(window, packed, false);
            window.preemptedForCameraLeases++;
            releasesNeeded--;
        }
    }

    /**
     * Each lane's deque and membership set are cleared together; the release queue is left alone.
     */
    private static void clearPendingQueues(TicketWindow window) {
        window.pendingCameraChunks.clear();
        window.pendingCameraChunkSet.clear();
        window.pendingPredictiveChunks.clear();
        window.pendingPredictiveChunkSet.clear();
        window.pendingBackgroundChunks.clear();
        window.pendingBackgroundChunkSet.clear();
    }

    /**
     * Only membership sets change, so deque entries become stale. A chunk counts as pending in a
     * lane only while it is in that lane's set.
     */
    private static void forgetPendingMembership(TicketWindow window, long packed) {
        window.pendingCameraChunkSet.remove(packed);
        window.pendingPredictiveChunkSet.remove(packed);
        window.pendingBackgroundChunkSet.remove(packed);
    }

    /**
     * Rejects chunks outside the window, already ticketed or already streamed, and clears their
     * membership as well. Otherwise it files the chunk in exactly one lane by its current class,
     * removing it from the other lanes' sets. A chunk already in the target set keeps its existing
     * position, and all shown callers append at the back.
     */
    private static void enqueuePending(TicketWindow window, long packed, boolean front) {
        if (!window.requiredChunks.contains(packed)
                || window.activeChunks.contains(packed)
                || window.streamedChunks.contains(packed)) {
            forgetPendingMembership(window, packed);
            return;
        }
        RemoteViewStreamingSlaPlanner.PriorityClass priorityClass = priorityClass(window, packed);
        if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL) {
            window.pendingPredictiveChunkSet.remove(packed);
            window.pendingBackgroundChunkSet.remove(packed);
            if (window.pendingCameraChunkSet.add(packed)) {
                if (front) {
                    window.pendingCameraChunks.addFirst(packed);
                } else {
                    window.pendingCameraChunks.addLast(packed);
                }
            }
            return;
        }
        if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE) {
            window.pendingCameraChunkSet.remove(packed);
            window.pendingBackgroundChunkSet.remove(packed);
            if (window.pendingPredictiveChunkSet.add(packed)) {
                if (front) {
                    window.pendingPredictiveChunks.addFirst(packed);
                } else {
                    window.pendingPredictiveChunks.addLast(packed);
                }
            }
            return;
        }
        window.pendingCameraChunkSet.remove(packed);
        window.pendingPredictiveChunkSet.remove(packed);
        if (window.pendingBackgroundChunkSet.add(packed)) {
            if (front) {
                window.pendingBackgroundChunks.addFirst(packed);
            } else {
                window.pendingBackgroundChunks.addLast(packed);
            }
        }
    }

    /**
     * Lanes are polled in strict order: camera, then predictive, and background only when allowed.
     */
    private static Long pollPending(TicketWindow window, boolean allowBackground) {
        Long packed = pollValid(window.pendingCameraChunks, window.pendingCameraChunkSet);
        if (packed != null) {
            return packed;
        }
        packed = pollValid(window.pendingPredictiveChunks, window.pendingPredictiveChunkSet);
        if (packed != null) {
            return packed;
        }
        if (!allowBackground) {
            return null;
        }
        return pollValid(window.pendingBackgroundChunks, window.pendingBackgroundChunkSet);
    }

    /**
     * Discards entries whose membership was removed, which covers stale entries and repeats. For
     * example, a chunk moved from the background lane to the camera lane still sits in the
     * background deque, but is dropped when polled there because the background set no longer
     * holds it.
     */
    private static Long pollValid(ArrayDeque<Long> queue, Set<Long> membership) {
        while (!queue.isEmpty()) {
            Long packed = queue.pollFirst();
            if (packed != null && membership.remove(packed)) {
                return packed;
            }
        }
        return null;
    }

    /**
     * Checks the sets rather than the deques, because the deques can hold stale entries.
     */
    private static boolean hasPendingPriority(TicketWindow window) {
        return !window.pendingCameraChunkSet.isEmpty() || !window.pendingPredictiveChunkSet.isEmpty();
    }

    private static boolean isPriority(TicketWindow window, long packed) {
        return window.cameraCriticalChunks.contains(packed) || window.predictiveChunks.contains(packed);
    }

    /**
     * A chunk in both bands is treated as camera-critical.
     */
    private static RemoteViewStreamingSlaPlanner.PriorityClass priorityClass(TicketWindow window, long packed) {
        if (window.cameraCriticalChunks.contains(packed)) {
            return RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL;
        }
        if (window.predictiveChunks.contains(packed)) {
            return RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE;
        }
        return RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND;
    }

    /**
     * Like the camera pass, but protects all motion-priority chunks and reserves 6 slots. The
     * missing count here does not check requiredChunks, only active and streamed.
     */
    private static void preemptBackgroundLeases(ServerLevel level, UUID owner, TicketWindow window) {
        int missingCriticalChunks = 0;
        for (long packed : window.motionPriorityChunks) {
            if (!window.activeChunks.contains(packed) && !window.streamedChunks.contains(packed)) {
                missingCriticalChunks++;
            }
        }
        int releasesNeeded = RemoteViewTicketLeasePolicy.backgroundLeasesToPreempt(
                window.activeChunks.size(),
                missingCriticalChunks,
                MAX_ACTIVE_STREAM_LEASES_PER_OWNER,
                RESERVED_PRIORITY_CHUNK_LOADS
        );
        if (releasesNeeded <= 0) {
            return;
        }
        Iterator<Long> iterator = window.activeChunks.iterator();
        while (iterator.hasNext() && releasesNeeded > 0) {
            long packed = iterator.next();
            if (window.motionPriorityChunks.contains(packed) || window.loadingChunks.contains(packed)) {
                continue;
            }
            setTicket(level, owner, packed, false);
            iterator.remove();
            removeLoadingReference(window, packed);
            forgetPendingMembership(window, packed);
            enqueuePending(window, packed, false);
            window.preemptedBackgroundLeases++;
            releasesNeeded--;
        }
    }

    /**
     * Runs three phases in order: queued releases, completion reaping, then admission. Releases
     * come first, so freed leases can be reused in the same call.
     */
    private static void pumpTickets(ServerLevel level, UUID owner, TicketWindow window) {
        int released = 0;
        // At most 32 releases per call. Entries that turned required again or are no longer active
        // are dropped without counting against the cap.
        while (released < MAX_TICKET_RELEASES_PER_TICK && !window.pendingReleaseChunks.isEmpty()) {
            Long packedValue = window.pendingReleaseChunks.pollFirst();
            if (packedValue == null) {
                continue;
            }
            long packed = packedValue;
            window.pendingReleaseChunkSet.remove(packed);
            // A chunk that shifted out of the window and back in before its release keeps its
            // ticket.
            if (!window.requiredChunks.contains(packed) && window.activeChunks.remove(packed)) {
                setTicket(level, owner, packed, false);
                removeLoadingReference(window, packed);
                released++;
            }
        }

        // A non-null result from the chunk source lookup is treated as a finished load. The shared
        // reference is dropped, but the ticket stays active until the chunk is streamed or
        // released.
        Iterator<Long> loadingIterator = window.loadingChunks.iterator();
        int completedThisPump = 0;
        while (loadingIterator.hasNext()) {
            long packed = loadingIterator.next();
            ChunkPos chunkPos = new ChunkPos(packed);
            if (level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) != null) {
                loadingIterator.remove();
                window.loadingPriorityAtAdmission.remove(packed);
                decrementLoadingReference(window, packed);
                completedThisPump++;
            }
        }
        window.completedLoads += completedThisPump;
        window.maximumCompletedLoadsPerPump = Math.max(
                window.maximumCompletedLoadsPerPump,
                completedThisPump
        );

        // globalLoadingChunks starts as the number of distinct chunks loading across all windows.
        // It is raised locally for each new non-shared load admitted in this call.
        int priorityProbes = MAX_PRIORITY_TICKET_PROBES_PER_TICK;
        int backgroundProbes = MAX_BACKGROUND_TICKET_PROBES_PER_TICK;
        int loadedAdmissions = 0;
        int globalLoadingChunks = LOADING_REFERENCES.size();
        int ownerLoadingLimit = ownerLoadingLimit();
        // Worked out once per pump and lowered as camera chunks are admitted; predictive loads may
        // not eat into these slots.
        int protectedCameraSlotsRemaining = protectedCameraSlotsRemaining(window, ownerLoadingLimit);
        // Refused chunks are held here and appended back in the finally block, so they are not
        // polled again in this call. The block also restores them if admission throws.
        ArrayDeque<Long> deferred = new ArrayDeque<>();
        try {
            while (priorityProbes > 0 || backgroundProbes > 0) {
                if (RemoteViewTicketLeasePolicy.admissionCapacity(
                        window.activeChunks.size(),
                        MAX_ACTIVE_STREAM_LEASES_PER_OWNER
                ) <= 0) {
                    window.leaseLimitDeferrals++;
                    break;
                }

                boolean hasPriority = hasPendingPriority(window);
                boolean backgroundHeadroom = RemoteViewServerLoadGovernor.optionalWorkAllowed();
                boolean backgroundP95Healthy = RemoteViewAdmissionPolicy.backgroundP95Healthy(
                        RemoteViewServerLoadGovernor.p95ServerTickNanos()
                );
                Long packedValue;
                // With priority work pending, only priority probes are spent. The post-decrement
                // means that once they reach zero, the next iteration breaks even if background
                // probes remain. For example, after 40 priority polls the 41st iteration ends the
                // pump.
                if (hasPriority && priorityProbes-- > 0) {
                    packedValue = pollPending(window, false);
                } else if (!hasPriority && backgroundProbes-- > 0 && backgroundHeadroom) {
                    packedValue = pollPending(window, true);
                } else {
                    // This counter only moves when background work is waiting and the governor
                    // refuses optional work.
                    if (!hasPriority && !window.pendingBackgroundChunkSet.isEmpty() && !backgroundHeadroom) {
                        window.backgroundHeadroomDeferrals++;
                        if (!backgroundP95Healthy) {
                            window.backgroundP95Deferrals++;
                        }
                    }
                    break;
                }

                // A null poll found only stale entries; the probe is still spent.
                if (packedValue == null) {
                    continue;
                }
                long packed = packedValue;

                // releaseStreamedChunk can mark a chunk streamed while leaving its lane
                // membership, so a polled chunk is checked again before admission.
                if (!window.requiredChunks.contains(packed)
                        || window.activeChunks.contains(packed)
                        || window.streamedChunks.contains(packed)) {
                    continue;
                }

                ChunkPos chunkPos = new ChunkPos(packed);
                boolean alreadyLoaded = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) != null;
                RemoteViewStreamingSlaPlanner.PriorityClass priorityClass = priorityClass(window, packed);
                boolean critical = priorityClass != RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND;
                // A load is shared when another window already holds a reference to it, or when
                // the drone loader has already requested the chunk. Shared loads skip the global
                // cap and the governor.
                boolean sharedUnresolvedLoad = !alreadyLoaded
                        && (hasLoadingReference(window.dimension, packed)
                        || DroneChunkLoadingManager.isPhysicalChunkRequested(level, chunkPos));
                // Gates for unloaded chunks, checked in order: background work without headroom,
                // background work at high speed, predictive reservation, concurrency limits, and
                // finally the generation governor.
                if (!alreadyLoaded) {
                    if (!critical && !backgroundHeadroom) {
                        deferred.addLast(packed);
                        window.backgroundHeadroomDeferrals++;
                        if (!backgroundP95Healthy) {
                            window.backgroundP95Deferrals++;
                        }
                        continue;
                    }
                    if (!critical && RemoteViewAdmissionPolicy.suppressUnloadedBackgroundGeneration(window.speedBlocksPerTick)) {
                        deferred.addLast(packed);
                        window.highSpeedBackgroundGenerationDeferrals++;
                        continue;
                    }
                    // A predictive load is refused when the admission policy says the owner's
                    // remaining slots must stay free for camera chunks.
                    boolean predictiveReservationBlocked = priorityClass
                            == RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE
                            && !RemoteViewAdmissionPolicy.lowerPriorityLoadAllowed(
                                    window.loadingChunks.size(),
                                    ownerLoadingLimit,
                                    protectedCameraSlotsRemaining
                            );
                    boolean concurrencyBlocked = window.loadingChunks.size() >= ownerLoadingLimit
                            || predictiveReservationBlocked
                            || (!sharedUnresolvedLoad
                                    && globalLoadingChunks >= MAX_GLOBAL_CONCURRENT_CHUNK_LOADS);
                    int generationAdmissionsBefore =
                            RemoteViewServerLoadGovernor.currentTickGenerationAdmissions();
                    // Short-circuiting means a blocked or shared load never asks the governor, so
                    // shared loads use no generation admission.
                    boolean generationAdmitted = !concurrencyBlocked && (sharedUnresolvedLoad
                            || RemoteViewServerLoadGovernor.tryAcquireGenerationAdmission(
                            owner,
                            critical,
                            Math.max(1, WINDOWS.size())
                    ));
                    // Each refusal is counted under one reason only: predictive reservation first,
                    // then concurrency, then the governor.
                    if (!generationAdmitted) {
                        deferred.addLast(packed);
                        window.throttledGenerationAdmissions++;
                        if (predictiveReservationBlocked) {
                            window.predictiveReservedSlotDeferrals++;
                        } else if (concurrencyBlocked) {
                            window.concurrencyDeferrals++;
                        } else {
                            window.governorDeferrals++;
                        }
                        continue;
                    }
                    // Counts new background loads admitted when the governor's per-tick admission
                    // counter read exactly 1 just before the request.
                    if (!sharedUnresolvedLoad && !critical && generationAdmissionsBefore == 1) {
                        window.extraFastBackgroundAdmissions++;
                    }
                } else if (loadedAdmissions >= MAX_ALREADY_LOADED_TICKETS_PER_TICK) {
                    deferred.addLast(packed);
                    continue;
                } else {
                    loadedAdmissions++;
                    window.loadedTicketAdmissions++;
                }

                // The ticket is added to activeChunks before any loading reference, so every
                // loading chunk is also active. A shared admission adds this window's reference
                // without raising the local global count.
                window.activeChunks.add(packed);
                window.peakActiveChunks = Math.max(window.peakActiveChunks, window.activeChunks.size());
                setTicket(level, owner, packed, true);
                if (!alreadyLoaded) {
                    addLoadingReference(window, packed, priorityClass);
                    window.recordLoadingLanePeaks();
                    if (sharedUnresolvedLoad) {
                        window.sharedLoadAdmissions++;
                    } else {
                        globalLoadingChunks++;
                        window.unresolvedLoadsStarted++;
                    }
                    window.peakLoadingChunks = Math.max(window.peakLoadingChunks, window.loadingChunks.size());
                }
                if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL) {
                    window.cameraCriticalAdmissions++;
                } else if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE) {
                    window.predictiveAdmissions++;
                } else {
                    window.backgroundAdmissions++;
                }
                // Only camera admissions use up a protected slot, and the count never goes below
                // zero.
                if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL
                        && protectedCameraSlotsRemaining > 0) {
                    protectedCameraSlotsRemaining--;
                }
            }
        } finally {
            // Deferred chunks go back through enqueuePending, so their lane follows the current
            // bands.
            for (long packed : deferred) {
                enqueuePending(window, packed, false);
            }
        }
    }

    /**
     * Target slots = min(min(4, ownerLimit), cameraLoads + missingCamera); the result is the
     * target minus the current camera loads, floored at 0. For example, with ownerLimit 6, one
     * camera load and two missing camera chunks, the target is min(4, 3) = 3, which leaves 2
     * slots. Missing here ignores requiredChunks.
     */
    private static int protectedCameraSlotsRemaining(TicketWindow window, int ownerLoadingLimit) {
        int cameraLoads = window.loadingLaneCount(
                RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL
        );
        int missingCamera = 0;
        for (Long packed : window.cameraCriticalChunks) {
            if (!window.activeChunks.contains(packed) && !window.streamedChunks.contains(packed)) {
                missingCamera++;
            }
        }
        int target = Math.min(
                Math.min(RESERVED_CAMERA_CHUNK_LOADS, ownerLoadingLimit),
                cameraLoads + missingCamera
        );
        return Math.max(0, target - cameraLoads);
    }

    /**
     * The per-owner load limit is the lower of 6 and the fair share of the 12 global loads. The
     * window count is floored at 1.
     */
    private static int ownerLoadingLimit() {
        return Math.min(
                MAX_CONCURRENT_CHUNK_LOADS,
                RemoteViewAdmissionPolicy.fairShare(
                        MAX_GLOBAL_CONCURRENT_CHUNK_LOADS,
                        Math.max(1, WINDOWS.size())
                )
        );
    }

    /**
     * Returns 0 if the counter went backwards. For example, 5 to 9 gives 4, while 9 to 2 gives 0.
     */
    private static long counterDelta(long startedAt, long current) {
        return current >= startedAt ? current - startedAt : 0L;
    }

    private static boolean hasLoadingReference(ResourceKey<Level> dimension, long packed) {
        return LOADING_REFERENCES.containsKey(new LoadingChunkKey(dimension, packed));
    }

    /**
     * A window adds at most one reference per chunk, because a repeat add returns early. A null
     * class is recorded as background.
     */
    private static void addLoadingReference(
            TicketWindow window,
            long packed,
            RemoteViewStreamingSlaPlanner.PriorityClass priorityClass
    ) {
        if (!window.loadingChunks.add(packed)) {
            return;
        }
        window.loadingPriorityAtAdmission.put(
                packed,
                priorityClass == null
                        ? RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND
                        : priorityClass
        );
        LOADING_REFERENCES.merge(new LoadingChunkKey(window.dimension, packed), 1, Integer::sum);
    }

    /**
     * Decrements only when this window was actually loading the chunk, which keeps the shared
     * counts balanced.
     */
    private static void removeLoadingReference(TicketWindow window, long packed) {
        if (window.loadingChunks.remove(packed)) {
            window.loadingPriorityAtAdmission.remove(packed);
            decrementLoadingReference(window, packed);
        }
    }

    /**
     * A count of 1 or a missing count removes the key, so the map only holds positive counts and
     * its size equals the number of distinct chunks loading.
     */
    private static void decrementLoadingReference(TicketWindow window, long packed) {
        LoadingChunkKey key = new LoadingChunkKey(window.dimension, packed);
        Integer references = LOADING_REFERENCES.get(key);
        if (references == null || references <= 1) {
            LOADING_REFERENCES.remove(key);
        } else {
            LOADING_REFERENCES.put(key, references - 1);
        }
    }

    /**
     * Gives back every reference this window holds, then empties its loading state.
     */
    private static void releaseLoadingReferences(TicketWindow window) {
        for (long packed : window.loadingChunks) {
            decrementLoadingReference(window, packed);
        }
        window.loadingChunks.clear();
        window.loadingPriorityAtAdmission.clear();
    }

    /**
     * Adding and removing use the same ticket type, distance and owner key, so a removal matches
     * the earlier addition.
     */
    private static void setTicket(ServerLevel level, UUID owner, long packed, boolean add) {
        ChunkPos chunkPos = new ChunkPos(packed);
        if (add) {
            level.m_7726_().addRegionTicket(REMOTE_VIEW_TICKET, chunkPos, FULL_CHUNK_TICKET_DISTANCE, owner, false);
        } else {
            level.m_7726_().removeRegionTicket(REMOTE_VIEW_TICKET, chunkPos, FULL_CHUNK_TICKET_DISTANCE, owner, false);
        }
    }

    /**
     * Per-owner state. activeChunks holds the chunks this owner has tickets on, and loadingChunks
     * are the active ones still unresolved. Every path that removes a chunk from activeChunks
     * either drops its loading reference or skips chunks that are loading. Each pending lane pairs
     * a deque, which gives order, with a set, which gives live membership.
     */
    private static final class TicketWindow {
        private final ResourceKey<Level> dimension;
        private final long currentTickGenerationDenialsAtStart;
        /**
         * Sentinels that make the first update always count as a geometry change.
         */
        private long center = Long.MIN_VALUE;
        private long cameraFocus = Long.MIN_VALUE;
        private long leadFocus = Long.MIN_VALUE;
        private int radius = -1;
        private double speedBlocksPerTick;
        private final Set<Long> requiredChunks = new HashSet<>();
        private final Set<Long> cameraCriticalChunks = new HashSet<>();
        private final Set<Long> predictiveChunks = new HashSet<>();
        private final Set<Long> motionPriorityChunks = new HashSet<>();
        /**
         * Band order kept so promotePriorityChunks can refill lanes in planner order.
         */
        private final ArrayDeque<Long> cameraPriorityOrder = new ArrayDeque<>();
        private final ArrayDeque<Long> predictivePriorityOrder = new ArrayDeque<>();
        private final Set<Long> activeChunks = new HashSet<>();
        private final Set<Long> streamedChunks = new HashSet<>();
        private final Set<Long> loadingChunks = new HashSet<>();
        /**
         * Records the class a chunk had when admitted, not its current class, so lane counts and
         * camera slot reservations reflect how each load was admitted.
         */
        private final Map<Long, RemoteViewStreamingSlaPlanner.PriorityClass> loadingPriorityAtAdmission =
                new HashMap<>();
        private final Set<Long> pendingCameraChunkSet = new HashSet<>();
        private final ArrayDeque<Long> pendingCameraChunks = new ArrayDeque<>();
        private final Set<Long> pendingPredictiveChunkSet = new HashSet<>();
        private final ArrayDeque<Long> pendingPredictiveChunks = new ArrayDeque<>();
        private final Set<Long> pendingBackgroundChunkSet = new HashSet<>();
        private final ArrayDeque<Long> pendingBackgroundChunks = new ArrayDeque<>();
        /**
         * Chunks waiting for ticket removal; the set blocks duplicates in the deque.
         */
        private final Set<Long> pendingReleaseChunkSet = new HashSet<>();
        private final ArrayDeque<Long> pendingReleaseChunks = new ArrayDeque<>();
        /**
         * The counters from here on only feed the release log.
         */
        private long fullWindowRebuilds;
        private long incrementalWindowShifts;
        private long priorityOnlyRetargets;
        private long preemptedForCameraLoads;
        private long preemptedForCameraLeases;
        private long cameraCriticalAdmissions;
        private long predictiveAdmissions;
        private long backgroundAdmissions;
        private long backgroundHeadroomDeferrals;
        private long backgroundP95Deferrals;
        private long highSpeedBackgroundGenerationDeferrals;
        private long predictiveReservedSlotDeferrals;
        private int maximumCameraLoadingChunks;
        private int maximumPredictiveLoadingChunks;
        private int maximumBackgroundLoadingChunks;
        private int maximumCameraCriticalChunks;
        private int maximumPredictiveChunks;
        private long throttledGenerationAdmissions;
        private long concurrencyDeferrals;
        private long governorDeferrals;
        private long extraFastBackgroundAdmissions;
        private long preemptedBackgroundLoads;
        private long preemptedBackgroundLeases;
        private long leaseLimitDeferrals;
        private long streamedTicketReleases;
        private long loadedTicketAdmissions;
        private long unresolvedLoadsStarted;
        private long sharedLoadAdmissions;
        private long completedLoads;
        private int maximumCompletedLoadsPerPump;
        private int peakLoadingChunks;
        private int peakActiveChunks;
        private long maximumUpdateNanos;
        private long slowUpdates;
        private long maximumRetargetNanos;
        private long slowRetargets;
        private long maximumPumpNanos;
        private long slowPumps;

        private TicketWindow(ResourceKey<Level> dimension, long currentTickGenerationDenialsAtStart) {
            this.dimension = dimension;
            this.currentTickGenerationDenialsAtStart = currentTickGenerationDenialsAtStart;
        }

        /**
         * Linear scan over this window's in-flight loads.
         */
        private int loadingLaneCount(RemoteViewStreamingSlaPlanner.PriorityClass priorityClass) {
            int count = 0;
            for (RemoteViewStreamingSlaPlanner.PriorityClass value : loadingPriorityAtAdmission.values()) {
                if (value == priorityClass) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Called after each unresolved admission to keep per-lane peaks for the log.
         */
        private void recordLoadingLanePeaks() {
            maximumCameraLoadingChunks = Math.max(
                    maximumCameraLoadingChunks,
                    loadingLaneCount(RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL)
            );
            maximumPredictiveLoadingChunks = Math.max(
                    maximumPredictiveLoadingChunks,
                    loadingLaneCount(RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE)
            );
            maximumBackgroundLoadingChunks = Math.max(
                    maximumBackgroundLoadingChunks,
                    loadingLaneCount(RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND)
            );
        }

        /**
         * Negative durations are clamped to 0. For example, 7,200,000 ns sets a new maximum if
         * larger and counts as slow, because it is at least 5 ms.
         */
        private void recordUpdate(long nanos) {
            long safeNanos = Math.max(0L, nanos);
            maximumUpdateNanos = Math.max(maximumUpdateNanos, safeNanos);
            if (safeNanos >= SLOW_TICKET_PHASE_NANOS) {
                slowUpdates++;
            }
        }

        private void recordRetarget(long nanos) {
            long safeNanos = Math.max(0L, nanos);
            maximumRetargetNanos = Math.max(maximumRetargetNanos, safeNanos);
            if (safeNanos >= SLOW_TICKET_PHASE_NANOS) {
                slowRetargets++;
            }
        }

        private void recordPump(long nanos) {
            long safeNanos = Math.max(0L, nanos);
            maximumPumpNanos = Math.max(maximumPumpNanos, safeNanos);
            if (safeNanos >= SLOW_TICKET_PHASE_NANOS) {
                slowPumps++;
            }
        }
    }

    /**
     * Record equality covers both dimension and position, so the same packed chunk in two
     * dimensions gets separate reference counts.
     */
    private record LoadingChunkKey(ResourceKey<Level> dimension, long packed) {
    }
}
