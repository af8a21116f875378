/*
 * Runs the server side of remote-view sessions, in which a player watches the world through a
 * remote view source while their own position can be pinned in place. Each viewer has one
 * ViewSession in a static map keyed by the viewer's UUID. start resolves a source, builds a stream
 * plan and queues the first chunk window. onServerTick then checks every session at the end of
 * each server tick and sends a transform; once the client reports ready, it streams queued chunks
 * as sequenced payloads within count, byte and time budgets and keeps entity and player visibility
 * in step. Outbound vanilla packets are diverted into the same payload stream through
 * routeOutbound and appendRemoteViewers, client acknowledgements free in-flight budget, and Forge
 * events end sessions or prune tracked entities; none of the shared collections are synchronized.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.mixin.ChunkMapAccessor;
import net.vallavia.mhwarfare.modules.drones.mixin.ServerChunkCacheAccessor;
import net.vallavia.mhwarfare.modules.drones.mixin.TrackedEntityAccessor;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneViewRestoreReadyS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteExplosionVisualS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewModEntitySpawnS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPayloadS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPlayerSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionEndS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionRejectedS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewSessionStartS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewTransformS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewWindowS2CPacket;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionSanitizer;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemotePacketKind;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.AlexaSpatiumRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.BabaYagaRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.HornetRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.LancetRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.MavicRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.Molniya1RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.P1SunRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewBootstrapPolicy;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewChunkTicketManager;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewHighSpeedPlanner;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewPlayerVisibilityPolicy;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewRoutingContext;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewServerLoadGovernor;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewStableWindowPlanner;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewStreamPlan;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewStreamingSlaPlanner;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewUpstreamDiagnostics;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewWindowShiftPlanner;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.Sych1RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.UJ25RemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.WildHornetsRemoteViewSource;
import net.vallavia.mhwarfare.modules.drones.world.DroneLongRangeTickGuard;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DroneViewSessionManager {

    /**
     * Holds what onServerTick needs to end a session after its loop: the viewer, the end reason,
     * and the rejection passed on to the end-of-session log. Collecting these first lets every
     * other session finish its tick before any removal sends packets.
     */
    private record InvalidSession(ServerPlayer player, RemoteViewSessionEndReason endReason, @Nullable RemoteViewRejectReason rejection) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An explosion visual reaches a session only if its view position lies within this many blocks
     * of the origin. broadcastExplosionVisual compares squared distances, so the limit it actually
     * uses is 1024 × 1024 = 1,048,576.
     */
    private static final double REMOTE_EXPLOSION_VISUAL_DISTANCE_BLOCKS = 1024.0D;
    /**
     * Flow-control ceiling for chunk payloads that were sent but not yet acknowledged.
     * processChunkQueue never lets the in-flight count pass 48. It also stops adding chunks once
     * their summed payload bytes would pass 8 MiB (8,388,608 bytes), unless nothing is in flight.
     */
    private static final int MAX_IN_FLIGHT_CHUNK_PAYLOADS = 48;
    private static final long MAX_IN_FLIGHT_CHUNK_BYTES = 8L * 1024L * 1024L;
    /**
     * Lower ceilings that apply only to background chunks. Once 36 payloads or 6 MiB are in
     * flight, background work stops, which leaves 12 payloads and 2 MiB of the overall budget for
     * camera-critical and predictive chunks.
     */
    private static final int MAX_BACKGROUND_IN_FLIGHT_CHUNK_PAYLOADS = 36;
    private static final long MAX_BACKGROUND_IN_FLIGHT_CHUNK_BYTES = 6L * 1024L * 1024L;
    /**
     * Caps how many pending entries processChunkQueue may examine in one tick, including entries
     * that are skipped or deferred. A queue full of stale or unready chunks therefore cannot
     * stretch the loop.
     */
    private static final int MAX_CHUNK_QUEUE_PROBES_PER_TICK = 256;
    /**
     * Caps forget packets per tick, so a large window jump that drops hundreds of chunks is
     * drained over several ticks instead.
     */
    private static final int MAX_FORGET_CHUNKS_PER_TICK = 128;
    /**
     * Diagnostic thresholds. A transform gap of 100 ms or more counts as late, and reaching the
     * handler 50 ms or more into the server tick counts as a late entry. A phase of 5 ms, a chunk
     * preparation of 10 ms, or a per-chunk entity refresh of 5 ms counts as slow. These values
     * only feed counters and logs.
     */
    private static final long LATE_TRANSFORM_GAP_NANOS = 100_000_000L;
    private static final long LATE_SERVER_ENTRY_NANOS = 50_000_000L;
    private static final long SLOW_SERVER_PHASE_NANOS = 5_000_000L;
    private static final long SLOW_CHUNK_PREPARE_NANOS = 10_000_000L;
    private static final long SLOW_ENTITY_REFRESH_NANOS = 5_000_000L;
    /**
     * Upper bound for the configured mod-entity correction interval; see
     * modEntityCorrectionIntervalTicks.
     */
    private static final int MAX_MOD_ENTITY_CORRECTION_INTERVAL_TICKS = 2;
    /**
     * refreshExplicitRemoteEntityPresence runs once every 10 ready ticks per session.
     */
    private static final int EXPLICIT_ENTITY_PRESENCE_INTERVAL_TICKS = 10;

    /**
     * One session per viewer, keyed by the viewer's UUID, so starting a new view replaces the
     * viewer's old entry. It is a plain HashMap shared by every static method and event handler
     * here.
     */
    private static final Map<UUID, ViewSession> SESSIONS = new HashMap<>();
    /**
     * Rotates which session is served first each tick; it is reset to 0 on server stop.
     */
    private static int sessionRoundRobinCursor;

    private DroneViewSessionManager() {
    }

    /**
     * Config values are read on every call, so a changed setting applies from the next chunk queue
     * pass.
     */
    private static int normalChunksPerTick() {
        return MHWarfareConfig.SERVER.remoteViewChunksPerTick.get();
    }

    private static int bootstrapChunksPerTick() {
        return MHWarfareConfig.SERVER.remoteViewBootstrapChunksPerTick.get();
    }

    /**
     * Converts the milliseconds from config to nanoseconds for the deadline in processChunkQueue;
     * a setting of 2 gives 2,000,000 ns.
     */
    private static long normalStreamBudgetNanos() {
        return MHWarfareConfig.SERVER.remoteViewStreamBudgetMilliseconds.get() * 1_000_000L;
    }

    private static long bootstrapStreamBudgetNanos() {
        return MHWarfareConfig.SERVER.remoteViewBootstrapBudgetMilliseconds.get() * 1_000_000L;
    }

    /**
     * Number of ready ticks between full-level entity refresh passes. The counter only advances
     * while the load governor allows optional work.
     */
    private static int entityRefreshIntervalTicks() {
        return MHWarfareConfig.SERVER.remoteViewEntityRefreshTicks.get();
    }

    /**
     * Clamps the configured interval to 1..2 ticks, so 0 becomes 1 and 5 becomes 2. onServerTick
     * then takes the larger of this and the source's own interval, so a source may slow
     * corrections further but config cannot.
     */
    private static int modEntityCorrectionIntervalTicks() {
        return Math.max(1, Math.min(MAX_MOD_ENTITY_CORRECTION_INTERVAL_TICKS,
                MHWarfareConfig.SERVER.remoteViewModEntityCorrectionTicks.get()));
    }

    /**
     * Returns 0 for an unset start time (0 or less) and never returns a negative span, so
     * uninitialised timestamps cannot skew the maximums.
     */
    private static long elapsedNanos(long startedNanos) {
        return startedNanos <= 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
    }

    /**
     * Used in the pacing summary to report how many governor denials happened during this session,
     * measured against the snapshots taken in the ViewSession constructor.
     */
    private static long counterDelta(long startedAt, long current) {
        // A cumulative counter observed below its start value reports zero instead of a negative delta.
        return current >= startedAt ? current - startedAt : 0L;
    }

    /**
     * Entry point by view id. Any RuntimeException thrown while resolving or starting is logged
     * and turned into a SERVER_ERROR rejection, so the caller only sees true or false.
     */
    public static boolean start(ServerPlayer player, UUID droneUUID) {
        try {
            return startSych1(player, droneUUID);
        } catch (RuntimeException exception) {
            LOGGER.error("Remote View observer failed to start: player={}, view={}",
                    player == null ? "<null>" : player.m_36316_().getName(), droneUUID, exception);
            rejectStart(player, droneUUID, RemoteViewRejectReason.SERVER_ERROR);
            return false;
        }
    }

    /**
     * Tries each source family in a fixed order and starts the first one that resolves to a
     * source. If none does, it chooses the rejection to report by walking the families in reverse,
     * from P1Sun back to Sych1. It keeps the first reason that is neither null nor
     * CONTROLLER_CLOSED.
     */
    private static boolean startSych1(ServerPlayer player, UUID droneUUID) {
        Sych1RemoteViewSource.Resolution sychResolution =
                Sych1RemoteViewSource.resolveDetailed(player, droneUUID);
        if (sychResolution.source() != null) {
            return start(player, sychResolution.source());
        }
        WildHornetsRemoteViewSource.Resolution hornetsResolution =
                WildHornetsRemoteViewSource.resolveDetailed(player, droneUUID);
        if (hornetsResolution.source() != null) {
            return start(player, hornetsResolution.source());
        }
        MavicRemoteViewSource.Resolution mavicResolution =
                MavicRemoteViewSource.resolveDetailed(player, droneUUID);
        if (mavicResolution.source() != null) {
            return start(player, mavicResolution.source());
        }
        BabaYagaRemoteViewSource.Resolution babaResolution =
                BabaYagaRemoteViewSource.resolveDetailed(player, droneUUID);
        if (babaResolution.source() != null) {
            return start(player, babaResolution.source());
        }
        Molniya1RemoteViewSource.Resolution molniyaResolution =
                Molniya1RemoteViewSource.resolveDetailed(player, droneUUID);
        if (molniyaResolution.source() != null) {
            return start(player, molniyaResolution.source());
        }
        HornetRemoteViewSource.Resolution hornetResolution =
                HornetRemoteViewSource.resolveDetailed(player, droneUUID);
        if (hornetResolution.source() != null) {
            return start(player, hornetResolution.source());
        }
        LancetRemoteViewSource.Resolution lancetResolution =
                LancetRemoteViewSource.resolveDetailed(player, droneUUID);
        if (lancetResolution.source() != null) {
            return start(player, lancetResolution.source());
        }
        AlexaSpatiumRemoteViewSource.Resolution alexaResolution =
                AlexaSpatiumRemoteViewSource.resolveDetailed(player, droneUUID);
        if (alexaResolution.source() != null) {
            return start(player, alexaResolution.source());
        }
        UJ25RemoteViewSource.Resolution uj25Resolution =
                UJ25RemoteViewSource.resolveDetailed(player, droneUUID);
        if (uj25Resolution.source() != null) {
            return start(player, uj25Resolution.source());
        }
        P1SunRemoteViewSource.Resolution p1SunResolution =
                P1SunRemoteViewSource.resolveDetailed(player, droneUUID);
        if (p1SunResolution.source() != null) {
            return start(player, p1SunResolution.source());
        }
        // Example: P1Sun reports CONTROLLER_CLOSED, UJ25 reports null and AlexaSpatium reports
        // WRONG_DIMENSION; the chain settles on WRONG_DIMENSION and the later checks leave it
        // alone. If every family says CONTROLLER_CLOSED, that reason survives. The last step reads
        // Sych1, so a null there after closed controllers elsewhere ends as SOURCE_UNAVAILABLE.
        RemoteViewRejectReason reason = p1SunResolution.rejection();
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = uj25Resolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = alexaResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = lancetResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = hornetResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = molniyaResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = babaResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = mavicResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = hornetsResolution.rejection();
        }
        if (reason == null || reason == RemoteViewRejectReason.CONTROLLER_CLOSED) {
            reason = sychResolution.rejection();
        }
        rejectStart(player, droneUUID, reason == null ? RemoteViewRejectReason.SOURCE_UNAVAILABLE : reason);
        return false;
    }

    /**
     * Deliberately a no-op.
     */
    public static void reportMissingCameraChunk(ServerPlayer player, UUID sessionId, int chunkX, int chunkZ) {
    }

    /**
     * Starts a session for a source that is already resolved. The checks run in order: config
     * switch, session capacity, same level as the viewer, then the source's own availability. Each
     * failure goes through rejectStart, which also ends any session the viewer already had.
     */
    public static boolean start(ServerPlayer player, RemoteViewSource source) {
        if (player == null || source == null) {
            return false;
        }
        if (!MHWarfareConfig.SERVER.remoteViewEnabled.get()) {
            rejectStart(player, source.getViewId(), RemoteViewRejectReason.DISABLED_BY_SERVER);
            return false;
        }

        // A viewer replacing their own session does not count against the limit, because the old
        // entry is removed before the new one is added. Example: with a maximum of 4 and 4 active
        // sessions, only a player who already owns one of them may start.
        boolean replacingOwnSession = SESSIONS.containsKey(player.m_20148_());
        if (!replacingOwnSession
                && SESSIONS.size() >= MHWarfareConfig.SERVER.remoteViewMaximumConcurrentSessions.get()) {
            rejectStart(player, source.getViewId(), RemoteViewRejectReason.SERVER_BUSY);
            return false;
        }

        // The source must be in the viewer's current level. If this stops holding later,
        // onServerTick ends the session with WRONG_DIMENSION.
        if (source.getViewLevel() != player.m_284548_()) {
            rejectStart(player, source.getViewId(), RemoteViewRejectReason.WRONG_DIMENSION);
            return false;
        }

        RemoteViewRejectReason availabilityRejection = source.getAvailabilityRejection(player);
        if (availabilityRejection != null) {
            rejectStart(player, source.getViewId(), availabilityRejection);
            return false;
        }

        // Every check has passed at this point. Any previous session is ended with a client end
        // packet but without restore-ready, because a new view is about to begin.
        removeSession(player, true, false, RemoteViewSessionEndReason.REPLACED_BY_NEW_SESSION, null);

        // Each session gets its own planner state. The plan is materialized for both window and
        // priority, so the first rebuildWindow can queue chunks from it directly.
        int radius = RemoteViewConstants.clampViewDistance(source.getViewDistanceChunks());
        RemoteViewHighSpeedPlanner.State streamState = new RemoteViewHighSpeedPlanner.State();
        RemoteViewStreamPlan streamPlan = RemoteViewStreamPlan.create(streamState, source, radius)
                .materializeWindow()
                .materializePriority();
        ChunkPos center = streamPlan.center();
        // Stores the viewer's position at start so freezePlayer can keep moving them back to it
        // for the whole session.
        ViewSession session = new ViewSession(
                UUID.randomUUID(),
                player.m_20148_(),
                source,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                center,
                radius,
                streamState,
                streamPlan);
        // The session is registered and control-packet diagnostics are begun before tickets and
        // the first window are built. removeSession or removeDisconnectedSession later finishes
        // those diagnostics.
        SESSIONS.put(player.m_20148_(), session);
        DroneControlPacketGuard.beginDiagnostics(player.m_20148_());

        if (source.shouldFreezeViewer()) {
            freezePlayer(player, session);
        }

        // Chunk tickets are requested before the window is queued. sentChunks is still empty here,
        // so every required chunk becomes pending.
        RemoteViewChunkTicketManager.update(player, source, streamPlan, session.sentChunks);
        // With initial=true, no window packet is sent and the queues are filled by a full rebuild,
        // because the session start packet already carries the center, radius and generation 1.
        rebuildWindow(player, session, streamPlan, true);

        // The start packet goes out before the first transform, which names the same session id.
        // Chunks stay queued until processChunkQueue is allowed to stream.
        sendSessionStart(player, session);
        sendTransform(player, session);
        LOGGER.info("Remote View observer started: player={}, session={}, view={}, center=[{}, {}], radius={}",
                player.m_36316_().getName(), session.sessionId, session.viewId,
                center.f_45578_, center.f_45579_, radius);
        return true;
    }

    /**
     * Sends a rejection for the given view id and ends any session the viewer had with
     * START_REJECTED. Nothing is sent for a null player, for a player failing the m_213877_ check,
     * or for a null view id. Retryable reasons are logged at debug level, all others at warn.
     */
    private static void rejectStart(ServerPlayer player, UUID viewId, RemoteViewRejectReason reason) {
        if (player == null || player.m_213877_() || viewId == null) {
            return;
        }
        removeSession(player, true, false, RemoteViewSessionEndReason.START_REJECTED, reason);
        ModNetworking.sendToPlayer(player, new RemoteViewSessionRejectedS2CPacket(viewId, reason));
        if (reason.isRetryable()) {
            LOGGER.debug("Remote View observer temporarily unavailable: player={}, view={}, reason={}",
                    player.m_36316_().getName(), viewId, reason);
        } else {
            LOGGER.warn("Remote View observer rejected: player={}, view={}, reason={}",
                    player.m_36316_().getName(), viewId, reason);
        }
    }

    /**
     * Viewer-requested end: the client gets both the end packet and restore-ready. Restore-ready
     * is sent even when the viewer had no session.
     */
    public static void stop(ServerPlayer player) {
        if (player == null) {
            return;
        }

        removeSession(player, true, true, RemoteViewSessionEndReason.USER_REQUEST, null);
    }

    /**
     * Ends every session that watches the given view. Viewer ids are gathered first, because
     * removing entries while iterating SESSIONS.entrySet() would throw
     * ConcurrentModificationException. Viewers found in the player list get end and restore-ready
     * packets; the others are dropped without packets.
     */
    public static void stopViewersOf(UUID viewId) {
        if (viewId == null || SESSIONS.isEmpty()) {
            return;
        }
        ArrayList<UUID> viewers = new ArrayList<>();
        for (Map.Entry<UUID, ViewSession> entry : SESSIONS.entrySet()) {
            if (viewId.equals(entry.getValue().viewId)) {
                viewers.add(entry.getKey());
            }
        }
        for (UUID viewerId : viewers) {
            ViewSession session = SESSIONS.get(viewerId);
            if (session == null) {
                continue;
            }
            ServerPlayer player = session.source.getViewLevel().m_7654_()
                    .m_6846_().m_11259_(viewerId);
            if (player != null) {
                removeSession(player, true, true, RemoteViewSessionEndReason.VIEW_SOURCE_STOPPED, null);
            } else {
                removeDisconnectedSession(session.source.getViewLevel().m_7654_(), viewerId,
                        RemoteViewSessionEndReason.VIEW_SOURCE_STOPPED);
            }
        }
    }

    /**
     * Ends the viewer's session in a fixed order: drop it from SESSIONS, release chunk tickets,
     * log the end, reset entity tracking, send the end packet, log the summaries, then optionally
     * send restore-ready. Tickets are released and restore-ready is sent even when no session
     * existed, so rejectStart and stop can call this unconditionally.
     */
    private static void removeSession(
            ServerPlayer player,
            boolean notifyClient,
            boolean sendRestoreReady,
            RemoteViewSessionEndReason endReason,
            @Nullable RemoteViewRejectReason rejection) {
        // The session is removed before the entity reset below, so getSession, shouldTrackEntity
        // and routeOutbound already see no session for this player while the vanilla tracker calls
        // run.
        ViewSession session = SESSIONS.remove(player.m_20148_());
        RemoteViewChunkTicketManager.release(player.m_20194_(), player.m_20148_());
        if (session != null) {
            logSessionEnd(player, session, endReason, rejection);
        }

        // Only sources that redirected vanilla entity tracking need the reset, and only when the
        // client is notified and the player passes the m_213877_ check. The viewer's own level is
        // reset too if it differs from the source level.
        if (session != null && notifyClient && !player.m_213877_()
                && session.source.shouldRedirectVanillaEntityTracking()) {
            resetEntityTracking(player, session.source.getViewLevel(), session);
            if (session.source.getViewLevel() != player.m_284548_()) {
                resetEntityTracking(player, player.m_284548_(), session);
            }
        }

        if (session != null && notifyClient) {
            ModNetworking.sendToPlayer(player, new RemoteViewSessionEndS2CPacket(session.sessionId));
        }

        // Summaries are logged only for a real session. The governor figures are deltas against
        // the counters recorded when the session was created, so denials from before this session
        // are excluded.
        if (session != null) {
            DroneControlPacketGuard.Diagnostics controlDiagnostics =
                    DroneControlPacketGuard.finishDiagnostics(player.m_20148_());
            LOGGER.debug("Remote View server pacing summary: session={}, durationMs={}, throttledChunkPackets={}, "
                            + "generationDeferrals={}, packetDeferrals={}, currentTickGenerationDeferrals={}, "
                            + "currentTickPacketDeferrals={}, controlPackets={}, maxControlGapMs={}, "
                            + "controlGapsOver100Ms={}, maxTransformGapMs={}, transformGapsOver100Ms={}, "
                            + "maxChunkPrepareMs={}, chunkPreparesOver10Ms={}, maxEntityRefreshMs={}, "
                            + "entityRefreshesOver5Ms={}, previousTickMs={}, admissionTickMs={}, smoothedTickMs={}, "
                            + "tickAvgMs={}, tickP95Ms={}, tickMaxMs={}, overloaded={}",
                    session.sessionId, elapsedNanos(session.startedNanos) / 1_000_000.0D,
                    session.throttledChunkPackets,
                    counterDelta(session.generationDeferralsAtStart,
                            RemoteViewServerLoadGovernor.deniedGenerationAdmissions()),
                    counterDelta(session.packetDeferralsAtStart,
                            RemoteViewServerLoadGovernor.deniedChunkPacketAdmissions()),
                    counterDelta(session.currentTickGenerationDeferralsAtStart,
                            RemoteViewServerLoadGovernor.currentTickGenerationDenials()),
                    counterDelta(session.currentTickPacketDeferralsAtStart,
                            RemoteViewServerLoadGovernor.currentTickChunkPacketDenials()),
                    controlDiagnostics.packetCount(), controlDiagnostics.maximumGapNanos() / 1_000_000.0D,
                    controlDiagnostics.gapsOver100Millis(),
                    session.maximumTransformGapNanos / 1_000_000.0D, session.lateTransformGaps,
                    session.maximumChunkPrepareNanos / 1_000_000.0D, session.slowChunkPrepares,
                    session.maximumEntityRefreshNanos / 1_000_000.0D, session.slowEntityRefreshes,
                    RemoteViewServerLoadGovernor.previousServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.admissionServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.smoothedServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.averageServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.p95ServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.maximumServerTickNanos() / 1_000_000.0D,
                    RemoteViewServerLoadGovernor.isOverloaded());
            LOGGER.debug("Remote View entity-scaling summary: session={}, periodicRefreshPasses={}, "
                            + "periodicRefreshCandidates={}, periodicSnapshotBuilds={}, "
                            + "periodicSharedSnapshotReuses={}, chunkRefreshPasses={}, "
                            + "chunkRefreshCandidates={}, modCorrectionPasses={}, modCorrectionCandidates={}, "
                            + "modCorrectionSnapshots={}, playerHeartbeatPasses={}, "
                            + "playerHeartbeatCandidates={}, playerHeartbeatSnapshots={}, "
                            + "playerHeartbeatRemovals={}, playerListLookupFallbackHits={}, "
                            + "routedPlayerRemovalSuppressions={}, broadPlayerRemovalDeferrals={}, "
                            + "finalTrackedEntities={}, pendingPairings={}",
                    session.sessionId, session.periodicEntityRefreshPasses,
                    session.periodicEntityRefreshCandidates, session.periodicEntityRefreshSnapshotBuilds,
                    session.periodicEntityRefreshSharedSnapshotReuses, session.chunkEntityRefreshPasses,
                    session.chunkEntityRefreshCandidates, session.modCorrectionPasses,
                    session.modCorrectionCandidates, session.modCorrectionSnapshots,
                    session.remotePlayerHeartbeatPasses, session.remotePlayerHeartbeatCandidates,
                    session.remotePlayerHeartbeatSnapshots, session.remotePlayerHeartbeatRemovals,
                    session.remotePlayerListLookupFallbackHits,
                    session.routedRemotePlayerRemovalSuppressions, session.broadRemotePlayerRemovalDeferrals,
                    session.trackedEntityIds.size(), session.pendingEntityPairingIds.size());
            LOGGER.debug("Remote View server phase summary: session={}, maxElapsedAtHandlerEntryMs={}, "
                            + "handlerEntriesAfter50Ms={}, maxForceDroneTickMs={}, forceDroneTicksOver5Ms={}, "
                            + "unsafeForcedTicksDeferred={}, maxTicketUpdateMs={}, ticketUpdatesOver5Ms={}, "
                            + "maxWindowRebuildMs={}, windowRebuildsOver5Ms={}, maxPreTransformMs={}, "
                            + "preTransformsOver5Ms={}, maxChunkQueueMs={}, chunkQueuesOver5Ms={}, "
                            + "maxPostTransformMs={}, postTransformsOver5Ms={}, lateMaxElapsedAtHandlerEntryMs={}, "
                            + "lateMaxForceDroneTickMs={}, lateMaxTicketUpdateMs={}, lateMaxWindowRebuildMs={}, "
                            + "lateMaxPreTransformMs={}, lateMaxPreviousPostTransformMs={}, "
                            + "lateGapsWithHandlerEntryAfter50Ms={}, lateGapsWithForceDroneTickOver5Ms={}, "
                            + "lateGapsWithTicketUpdateOver5Ms={}, lateGapsWithWindowRebuildOver5Ms={}, "
                            + "lateGapsWithPreTransformOver5Ms={}, lateGapsWithPreviousPostTransformOver5Ms={}",
                    session.sessionId,
                    session.maximumServerEntryNanos / 1_000_000.0D, session.lateServerEntries,
                    session.maximumForceDroneTickNanos / 1_000_000.0D, session.slowForceDroneTicks,
                    session.unsafeForcedTicksDeferred,
                    session.maximumTicketUpdateNanos / 1_000_000.0D, session.slowTicketUpdates,
                    session.maximumWindowRebuildNanos / 1_000_000.0D, session.slowWindowRebuilds,
                    session.maximumPreTransformNanos / 1_000_000.0D, session.slowPreTransforms,
                    session.maximumChunkQueueNanos / 1_000_000.0D, session.slowChunkQueues,
                    session.maximumPostTransformNanos / 1_000_000.0D, session.slowPostTransforms,
                    session.lateMaximumServerEntryNanos / 1_000_000.0D,
                    session.lateMaximumForceDroneTickNanos / 1_000_000.0D,
                    session.lateMaximumTicketUpdateNanos / 1_000_000.0D,
                    session.lateMaximumWindowRebuildNanos / 1_000_000.0D,
                    session.lateMaximumPreTransformNanos / 1_000_000.0D,
                    session.lateMaximumPreviousPostTransformNanos / 1_000_000.0D,
                    session.lateGapsWithServerEntry, session.lateGapsWithForceDroneTick,
                    session.lateGapsWithTicketUpdate, session.lateGapsWithWindowRebuild,
                    session.lateGapsWithPreTransform, session.lateGapsWithPreviousPostTransform);
            LOGGER.debug("Remote View upstream phase summary: session={}, {}", session.sessionId,
                    session.upstreamDiagnostics.describe());
            // Times derived from two timestamps are logged as -1 when either timestamp was never
            // set.
            LOGGER.debug("Remote View cold-start bootstrap summary: session={}, clientReady={}, "
                            + "clientReadyDelayMs={}, preReadyChunkDeferrals={}, preReadyEntityDeferrals={}, "
                            + "bootstrapTicks={}, bootstrapCompleted={}, bootstrapAfterReadyMs={}, "
                            + "firstPayloadAckAfterReadyMs={}, payloadSequence={}, acknowledgedSequence={}",
                    session.sessionId, session.clientReady, session.clientReadyDelayNanos / 1_000_000.0D,
                    session.preReadyChunkQueueDeferrals, session.preReadyEntityTransportDeferrals,
                    session.bootstrapStreamTicks, session.bootstrapCompletedNanos > 0L,
                    session.bootstrapCompletedNanos > 0L && session.clientReadyNanos > 0L
                            ? Math.max(0L, session.bootstrapCompletedNanos - session.clientReadyNanos) / 1_000_000.0D
                            : -1.0D,
                    session.firstPayloadAckNanos > 0L
                            ? session.firstPayloadAckAfterReadyNanos / 1_000_000.0D : -1.0D,
                    session.payloadSequence, session.lastAcknowledgedPayloadSequence);
            // Speed in blocks per tick times 72 gives km/h, taking one block as one metre: 20
            // ticks per second × 3600 seconds ÷ 1000, so 1 block per tick is 72 km/h. A coverage
            // minimum still at Integer.MAX_VALUE is logged as 0.
            LOGGER.debug("Remote View high-speed streaming summary: session={}, maxHorizontalSpeedKph={}, "
                            + "maxPredictionLeadChunks={}, maxCameraCenterOffsetChunks={}, "
                            + "minGuaranteedCameraCoverageRings={}, predictionDecoupledTicks={}, "
                            + "priorityRetargets={}, fullWindowRebuilds={}, incrementalWindowShifts={}, "
                            + "priorityOnlyRetargets={}, cameraCriticalPackets={}, predictivePackets={}, "
                            + "backgroundPackets={}, backgroundPacketHeadroomDeferrals={}, finalCenter={}, "
                            + "finalCameraFocus={}, finalLeadFocus={}, pendingChunks={}, pendingCamera={}, "
                            + "pendingPredictive={}, pendingBackground={}, waitingForLoad={}, "
                            + "inFlightChunks={}, inFlightKiB={}",
                    session.sessionId, session.maximumSpeedBlocksPerTick * 72.0D,
                    session.maximumPredictionLeadChunks, session.maximumCameraCenterOffsetChunks,
                    session.minimumGuaranteedCameraCoverageRings == Integer.MAX_VALUE
                            ? 0 : session.minimumGuaranteedCameraCoverageRings,
                    session.predictionDecoupledTicks,
                    session.priorityRetargets, session.fullWindowRebuilds, session.incrementalWindowShifts,
                    session.priorityOnlyRetargets, session.cameraCriticalChunkPackets,
                    session.predictiveChunkPackets, session.backgroundChunkPackets,
                    session.backgroundPacketHeadroomDeferrals,
                    session.streamPlan == null ? null : session.streamPlan.center(),
                    session.streamPlan == null ? null : session.streamPlan.cameraFocus(),
                    session.streamPlan == null ? null : session.streamPlan.leadFocus(),
                    pendingChunkCount(session),
                    session.pendingCameraChunkSet.size(), session.pendingPredictiveChunkSet.size(),
                    session.pendingBackgroundChunkSet.size(), session.waitingForChunkLoad.size(),
                    session.inFlightChunks.size(), session.inFlightChunkBytes / 1024L);
        }

        if (sendRestoreReady) {
            ModNetworking.sendToPlayer(player, new DroneViewRestoreReadyS2CPacket());
        }
    }

    /**
     * Ends a session whose viewer is no longer online. Nothing is sent and entity tracking is not
     * reset; only tickets, diagnostics and the end log are handled. Diagnostics and tickets are
     * cleared even when no session was found.
     */
    private static void removeDisconnectedSession(MinecraftServer server, UUID viewerId,
                                                  RemoteViewSessionEndReason endReason) {
        ViewSession session = SESSIONS.remove(viewerId);
        DroneControlPacketGuard.finishDiagnostics(viewerId);
        RemoteViewChunkTicketManager.release(server, viewerId);
        if (session != null) {
            logSessionEnd(null, session, endReason, null);
        }
    }

    /**
     * Writes one warn-level line for every session end, with the state of the viewer, the source
     * and the tracking entity. A null player (disconnected or server stop) and a missing tracking
     * entity are replaced by placeholder strings, so the line can always be built.
     */
    private static void logSessionEnd(
            @Nullable ServerPlayer player,
            ViewSession session,
            RemoteViewSessionEndReason endReason,
            @Nullable RemoteViewRejectReason rejection) {
        Entity trackingEntity = session.source.getTrackingEntity();
        String playerName = player == null ? "<disconnected>" : player.m_36316_().getName();
        String playerDimension = player == null ? "<unavailable>"
                : player.m_284548_().m_46472_().m_135782_().toString();
        String playerPosition = player == null ? "<unavailable>"
                : String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)",
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        String sourceDimension = session.source.getViewLevel().m_46472_().m_135782_().toString();
        Vec3 sourcePosition = session.source.getViewPosition();
        String trackingType = trackingEntity == null ? "<none>" : trackingEntity.getClass().getSimpleName();
        String trackingId = trackingEntity == null ? "<none>" : trackingEntity.m_20149_();
        String trackingDimension = trackingEntity == null ? "<none>"
                : trackingEntity.m_9236_().m_46472_().m_135782_().toString();
        String trackingRemovalReason = trackingEntity == null || trackingEntity.m_146911_() == null
                ? "<none>" : trackingEntity.m_146911_().name();
        String trackingChunk = trackingEntity == null ? "<none>"
                : "[" + trackingEntity.m_146902_().f_45578_ + "," + trackingEntity.m_146902_().f_45579_ + "]";
        String trackingVelocity = trackingEntity == null ? "<none>"
                : trackingEntity.m_20184_().toString();
        LOGGER.warn("Remote View observer ended: player={}, viewer={}, session={}, view={}, "
                        + "endReason={}, rejectReason={}, viewerDimension={}, viewerPosition={}, "
                        + "sourceDimension={}, sourcePosition={}, trackingEntity={}, trackingType={}, "
                        + "trackingDimension={}, trackingChunk={}, trackingVelocity={}, trackingAlive={}, "
                        + "trackingRemoved={}, trackingRemovalReason={}, sentChunks={}, pendingChunks={}, "
                        + "waitingForLoad={}, inFlightChunks={}",
                playerName, session.viewerId,
                session.sessionId, session.viewId, endReason, rejection,
                playerDimension, playerPosition, sourceDimension, sourcePosition,
                trackingId, trackingType, trackingDimension, trackingChunk,
                trackingVelocity, trackingEntity != null && trackingEntity.m_6084_(),
                trackingEntity != null && trackingEntity.m_213877_(), trackingRemovalReason,
                session.sentChunks.size(), pendingChunkCount(session),
                session.waitingForChunkLoad.size(), session.inFlightChunks.size());
    }

    /**
     * Serves every session once per server tick, at the END phase only. Sessions whose viewer is
     * offline are collected as disconnected, and those failing the level or availability checks
     * are collected as invalid; both lists are acted on after the loop. For each session the order
     * is: pin viewer, validate, force the tracking entity's tick, plan, tickets, window update,
     * transform, then entity and chunk work.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        List<InvalidSession> invalid = new ArrayList<>();
        List<UUID> disconnected = new ArrayList<>();
        Map<ServerLevel, List<Entity>> entityRefreshCandidatesByLevel = new IdentityHashMap<>();
        // Sorted UUIDs give a stable order, and the cursor rotates the starting point by one each
        // tick. With sessions A, B and C the order goes A B C, then B C A, then C A B, so the
        // stream deadlines and governor admissions are not always spent on the same viewer first.
        List<UUID> sessionOrder = new ArrayList<>(SESSIONS.keySet());
        sessionOrder.sort(UUID::compareTo);
        int sessionCount = sessionOrder.size();
        // floorMod keeps the start index in range after sessions were added or removed since the
        // last tick.
        int firstSession = Math.floorMod(sessionRoundRobinCursor, sessionCount);
        sessionRoundRobinCursor = (firstSession + 1) % sessionCount;

        for (int offset = 0; offset < sessionCount; offset++) {
            UUID viewerId = sessionOrder.get((firstSession + offset) % sessionCount);
            ViewSession session = SESSIONS.get(viewerId);
            if (session == null) {
                continue;
            }
            // A viewer missing from the player list, or failing m_213877_, is ended as
            // PLAYER_DISCONNECTED without any packet.
            ServerPlayer player = server.m_6846_().m_11259_(viewerId);
            if (player == null || player.m_213877_()) {
                disconnected.add(viewerId);
                continue;
            }

            RemoteViewSource source = session.source;
            long handlerStartedNanos = System.nanoTime();
            long serverEntryNanos = RemoteViewServerLoadGovernor.currentServerTickElapsedNanos();
            // Applied again every tick so the viewer stays at the start position while the view
            // runs. A session found invalid below is still frozen for this tick.
            if (source.shouldFreezeViewer()) {
                freezePlayer(player, session);
            }
            if (source.getViewLevel() != player.m_284548_()) {
                invalid.add(new InvalidSession(player, RemoteViewSessionEndReason.WRONG_DIMENSION,
                        RemoteViewRejectReason.WRONG_DIMENSION));
                continue;
            }
            RemoteViewRejectReason availabilityRejection =
                    source.getAvailabilityRejection(player);
            if (availabilityRejection != null) {
                invalid.add(new InvalidSession(player, RemoteViewSessionEndReason.SOURCE_REJECTED,
                        availabilityRejection));
                continue;
            }

            // DroneLongRangeTickGuard decides whether to tick the tracking entity now. If the
            // entity was simulated neither before nor after the call, the missed tick is counted
            // in unsafeForcedTicksDeferred. The time the call takes feeds the phase diagnostics.
            Entity trackingEntity = source.getTrackingEntity();
            boolean simulatedBeforeForce = DroneLongRangeTickGuard.wasSimulatedThisTick(trackingEntity);
            long forceDroneTickStartedNanos = System.nanoTime();
            DroneLongRangeTickGuard.forceServerTickIfNeeded(trackingEntity);
            long forceDroneTickNanos = elapsedNanos(forceDroneTickStartedNanos);
            if (!simulatedBeforeForce && !DroneLongRangeTickGuard.wasSimulatedThisTick(trackingEntity)) {
                session.unsafeForcedTicksDeferred += 1L;
            }
            // A fresh plan is built every tick from the shared planner state. The geometry
            // comparisons measure the fresh plan against the previous one, and only then is
            // reuseGeometry applied.
            int radius = RemoteViewConstants.clampViewDistance(source.getViewDistanceChunks());
            RemoteViewStreamPlan candidatePlan =
                    RemoteViewStreamPlan.create(session.streamState, source, radius);
            boolean windowGeometryChanged = !candidatePlan.hasSameWindowGeometry(session.streamPlan);
            boolean priorityGeometryChanged = !candidatePlan.hasSamePriorityGeometry(session.streamPlan);
            RemoteViewStreamPlan streamPlan = candidatePlan.reuseGeometry(session.streamPlan);
            session.observeStreamPlan(streamPlan);
            long ticketUpdateStartedNanos = System.nanoTime();
            // Tickets follow the new plan every tick before the window changes, using sentChunks
            // as the set already delivered.
            RemoteViewChunkTicketManager.update(player, source, streamPlan, session.sentChunks);
            long ticketUpdateNanos = elapsedNanos(ticketUpdateStartedNanos);
            long windowRebuildNanos = 0L;
            // There are three cases. A change in window geometry runs rebuildWindow, either
            // incremental or full. A change in priority geometry only reorders the pending queues.
            // Otherwise the plan is simply stored. Both changing paths are timed as
            // windowRebuildNanos.
            if (windowGeometryChanged) {
                long windowRebuildStartedNanos = System.nanoTime();
                rebuildWindow(player, session, streamPlan, false);
                windowRebuildNanos = elapsedNanos(windowRebuildStartedNanos);
            } else if (priorityGeometryChanged) {
                long priorityRetargetStartedNanos = System.nanoTime();
                retargetPendingPriority(session, streamPlan);
                windowRebuildNanos = elapsedNanos(priorityRetargetStartedNanos);
            } else {
                session.streamPlan = streamPlan;
            }
            // Covers everything since the handler started for this session, including freezing,
            // validation, the forced tick, tickets and the window update.
            long preTransformNanos = elapsedNanos(handlerStartedNanos);
            // A transform goes out every tick, before or after the client is ready. Its gap since
            // the previous transform drives the late-gap diagnostics recorded next.
            long transformGapNanos = sendTransform(player, session);
            session.recordPreTransformPhases(serverEntryNanos, forceDroneTickNanos, ticketUpdateNanos,
                    windowRebuildNanos, preTransformNanos, transformGapNanos);
            session.upstreamDiagnostics.record(serverEntryNanos, transformGapNanos, LATE_TRANSFORM_GAP_NANOS);
            long postTransformStartedNanos = System.nanoTime();
            // Entity work and unloads run only once the client has reported ready. Within this
            // branch the order is: explicit-presence check every 10 ticks, primary-entity
            // correction, forget packets, chunk streaming, pending pairings, remote-player
            // heartbeat, mod-entity corrections, then the periodic full entity refresh.
            if (session.clientReady) {
                session.explicitEntityPresenceTicks++;
                if (session.explicitEntityPresenceTicks >= EXPLICIT_ENTITY_PRESENCE_INTERVAL_TICKS) {
                    session.explicitEntityPresenceTicks = 0;
                    refreshExplicitRemoteEntityPresence(player, session, source.getViewLevel());
                }
                sendPrimaryViewEntityCorrection(player, session);
                // Unloads run before streaming, so chunks that left the window are forgotten
                // before new ones are sent on the same tick.
                processChunkUnloads(player, session);
                long chunkQueueStartedNanos = System.nanoTime();
                processChunkQueue(player, session);
                session.recordChunkQueue(elapsedNanos(chunkQueueStartedNanos));
                processPendingEntityPairings(player, session);
                session.remotePlayerHeartbeatTicks++;
                if (RemoteViewPlayerVisibilityPolicy.shouldHeartbeat(session.remotePlayerHeartbeatTicks)) {
                    session.remotePlayerHeartbeatTicks = 0;
                    refreshRemotePlayerVisibility(player, session);
                }
                session.modEntityCorrectionTicks++;
                // Example: a config value of 1 and a source interval of 4 give a correction every
                // 4 ticks.
                int sourceCorrectionInterval = Math.max(modEntityCorrectionIntervalTicks(),
                        source.getModEntityCorrectionIntervalTicks());
                if (session.modEntityCorrectionTicks >= sourceCorrectionInterval) {
                    session.modEntityCorrectionTicks = 0;
                    Entity primaryViewEntity = source.getTrackingEntity();
                    // The tracking entity's id is excluded because sendPrimaryViewEntityCorrection
                    // already resent that entity this tick; -1 is passed when there is no tracking
                    // entity.
                    refreshRemoteModEntityCorrections(player, session, source.getViewLevel(),
                            primaryViewEntity == null ? -1 : primaryViewEntity.m_19879_());
                }
                // The periodic refresh counter advances only while the load governor allows
                // optional work, so under load the pass is postponed rather than run on schedule.
                if (RemoteViewServerLoadGovernor.optionalWorkAllowed()) {
                    session.entityTrackingRefreshTicks++;
                    if (session.entityTrackingRefreshTicks >= entityRefreshIntervalTicks()) {
                        session.entityTrackingRefreshTicks = 0;
                        ServerLevel refreshLevel = source.getViewLevel();
                        // Sessions on the same level share one entity list per tick through the
                        // identity map. The first session builds the list and later ones reuse it,
                        // which the two counters record.
                        boolean reusedEntitySnapshot = entityRefreshCandidatesByLevel.containsKey(refreshLevel);
                        List<Entity> refreshCandidates = entityRefreshCandidatesByLevel.computeIfAbsent(refreshLevel,
                                DroneViewSessionManager::snapshotLevelEntitiesForRefresh);
                        if (reusedEntitySnapshot) {
                            session.periodicEntityRefreshSharedSnapshotReuses += 1L;
                        } else {
                            session.periodicEntityRefreshSnapshotBuilds += 1L;
                        }
                        refreshEntityTracking(player, refreshLevel, refreshCandidates);
                    }
                }
            } else {
                // Before ready, only processChunkQueue runs. It streams only if
                // RemoteViewBootstrapPolicy.canStream allows that with clientReady false;
                // otherwise it counts a pre-ready deferral.
                session.preReadyEntityTransportDeferrals += 1L;
                long chunkQueueStartedNanos = System.nanoTime();
                processChunkQueue(player, session);
                session.recordChunkQueue(elapsedNanos(chunkQueueStartedNanos));
            }
            session.recordPostTransform(elapsedNanos(postTransformStartedNanos));
        }

        // Removals happen only after every session has been served. Invalid sessions get end and
        // restore-ready packets, and disconnected ones get none.
        for (InvalidSession invalidSession : invalid) {
            removeSession(invalidSession.player(), true, true,
                    invalidSession.endReason(), invalidSession.rejection());
        }
        for (UUID playerId : disconnected) {
            removeDisconnectedSession(server, playerId, RemoteViewSessionEndReason.PLAYER_DISCONNECTED);
        }
    }

    /**
     * Handles the client's ready message. A null or mismatched session id, or a second ready for
     * the same session, is ignored, so a stale message from a replaced session has no effect. The
     * heartbeat counter is set to 9 instead of 0, so the next ready tick raises it to 10 before
     * shouldHeartbeat is asked.
     */
    public static void markRemoteClientReady(ServerPlayer player, UUID readySessionId) {
        ViewSession session = getSession(player);
        if (session == null || readySessionId == null
                || !session.sessionId.equals(readySessionId) || session.clientReady) {
            return;
        }
        long nowNanos = System.nanoTime();
        session.clientReady = true;
        session.clientReadyNanos = nowNanos;
        session.clientReadyDelayNanos = Math.max(0L, nowNanos - session.startedNanos);
        session.bootstrapStreamTicks = 0;
        session.remotePlayerHeartbeatTicks = Math.max(0, 9);
        LOGGER.info("Remote View client ready: player={}, session={}, delayMs={}, pendingCamera={}, "
                        + "pendingPredictive={}, pendingBackground={}, waitingForLoad={}, inFlightChunks={}",
                player.m_36316_().getName(), session.sessionId, session.clientReadyDelayNanos / 1_000_000.0D,
                session.pendingCameraChunkSet.size(), session.pendingPredictiveChunkSet.size(),
                session.pendingBackgroundChunkSet.size(), session.waitingForChunkLoad.size(),
                session.inFlightChunks.size());
    }

    /**
     * Accepts an acknowledgement only for the current session, only if it is newer than the last
     * one, and only if it does not go beyond what was sent. Example: with payloadSequence 20 and a
     * last ack of 12, an ack of 15 is taken, while 12, 21 or -1 are ignored.
     */
    public static void acknowledgeRemotePayload(ServerPlayer player, UUID acknowledgedSessionId, long appliedSequence) {
        ViewSession session = getSession(player);
        if (session == null || acknowledgedSessionId == null
                || !session.sessionId.equals(acknowledgedSessionId)
                || appliedSequence < 0L || appliedSequence <= session.lastAcknowledgedPayloadSequence
                || appliedSequence > session.payloadSequence) {
            return;
        }
        session.lastAcknowledgedPayloadSequence = appliedSequence;
        if (session.clientReady && session.firstPayloadAckNanos == 0L) {
            session.firstPayloadAckNanos = System.nanoTime();
            session.firstPayloadAckAfterReadyNanos =
                    Math.max(0L, session.firstPayloadAckNanos - session.clientReadyNanos);
        }
        // In-flight chunks are held in send order, so everything up to the acknowledged sequence
        // sits at the head. Chunk sequences can have gaps because sendVanilla payloads share the
        // same counter. Example: with 5, 9 and 14 in flight, an ack of 10 releases 5 and 9 with
        // their bytes and leaves 14.
        while (!session.inFlightChunks.isEmpty()) {
            InFlightChunk inFlight = session.inFlightChunks.peekFirst();
            if (inFlight == null || inFlight.sequence > appliedSequence) {
                break;
            }
            session.inFlightChunks.removeFirst();
            session.inFlightChunkBytes = Math.max(0L, session.inFlightChunkBytes - inFlight.payloadBytes);
        }
    }

    /**
     * The start packet carries the level key, the generation, the window center and radius, and
     * the source's position, velocity and angles at this moment.
     */
    private static void sendSessionStart(ServerPlayer player, ViewSession session) {
        RemoteViewSource source = session.source;
        Vec3 position = source.getViewPosition();
        Vec3 velocity = source.getViewVelocity();
        ModNetworking.sendToPlayer(player, new RemoteViewSessionStartS2CPacket(
                session.sessionId,
                session.viewId,
                source.getViewLevel().m_46472_().m_135782_(),
                session.generation,
                session.center.f_45578_,
                session.center.f_45579_,
                session.radius,
                position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                source.getViewYaw(),
                source.getViewPitch(),
                source.getViewRoll()));
    }

    /**
     * Sends the current view position and orientation with a per-session sequence that starts at
     * 1. It returns the gap in nanoseconds since the previous transform, which is 0 for the first
     * one. Gaps of 100 ms or more are counted as late.
     */
    private static long sendTransform(ServerPlayer player, ViewSession session) {
        long nowNanos = System.nanoTime();
        long gapNanos = 0L;
        if (session.lastTransformSentNanos > 0L) {
            gapNanos = Math.max(0L, nowNanos - session.lastTransformSentNanos);
            session.maximumTransformGapNanos = Math.max(session.maximumTransformGapNanos, gapNanos);
            if (gapNanos >= LATE_TRANSFORM_GAP_NANOS) {
                session.lateTransformGaps++;
            }
        }
        session.lastTransformSentNanos = nowNanos;

        RemoteViewSource source = session.source;
        Vec3 position = source.getViewPosition();
        Vec3 velocity = source.getViewVelocity();
        Entity trackingEntity = source.getTrackingEntity();
        // An AlexaSpatium tracking entity whose flight is released, but which was not simulated
        // this tick, is sent with zero velocity and zero angle rates, so the transform reports no
        // motion. Position and angles are sent unchanged.
        boolean collisionHeld = trackingEntity instanceof AlexaSpatiumEntity alexa
                && (alexa.isFlightReleased() && !DroneLongRangeTickGuard.wasSimulatedThisTick(alexa));
        if (collisionHeld) {
            velocity = Vec3.f_82478_;
        }
        ModNetworking.sendToPlayer(player, new RemoteViewTransformS2CPacket(
                session.sessionId,
                ++session.transformSequence,
                position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                source.getViewYaw(),
                source.getViewPitch(),
                source.getViewRoll(),
                collisionHeld ? 0.0F : source.getViewYawRateDegreesPerTick(),
                collisionHeld ? 0.0F : source.getViewPitchRateDegreesPerTick(),
                collisionHeld ? 0.0F : source.getViewRollRateDegreesPerTick()));
        return gapNanos;
    }

    /**
     * Applies a new window to the session. When the center or radius differs from what the client
     * holds, and this is not the first build, the generation is bumped and a window packet is
     * sent. A move of at most one chunk on each axis with the same radius is applied as an
     * incremental delta. Any other change, and the initial build, is a full rebuild.
     */
    private static void rebuildWindow(ServerPlayer player, ViewSession session,
                                      RemoteViewStreamPlan streamPlan, boolean initial) {
        RemoteViewStreamPlan priorityPlan = streamPlan.materializePriority();
        ChunkPos center = priorityPlan.center();
        int radius = priorityPlan.radius();
        boolean clientWindowChanged = !center.equals(session.center) || radius != session.radius;

        if (!initial && clientWindowChanged) {
            session.generation++;
            ModNetworking.sendToPlayer(player, new RemoteViewWindowS2CPacket(
                    session.sessionId, session.generation, center.f_45578_, center.f_45579_, radius));
        }

        // Example: moving the center from (10, 10) to (11, 9) with the radius unchanged is
        // incremental. Moving from (10, 10) to (12, 10), or any radius change, is a full rebuild.
        boolean incremental = !initial
                && session.radius == radius
                && Math.abs(center.f_45578_ - session.center.f_45578_) <= 1
                && Math.abs(center.f_45579_ - session.center.f_45579_) <= 1;

        if (incremental) {
            RemoteViewWindowShiftPlanner.Delta delta = RemoteViewWindowShiftPlanner.plan(
                    session.center.f_45578_,
                    session.center.f_45579_,
                    center.f_45578_,
                    center.f_45579_,
                    radius
            );

            // Chunks leaving the window lose their required and pending status. Those already sent
            // are queued once for a forget packet, because queuedUnloadChunks blocks a second
            // deque entry. Their stale pending deque entries stay behind and are skipped later by
            // pollValidPending.
            for (long packed : delta.removed()) {
                session.requiredChunks.remove(packed);
                forgetPendingMembership(session, packed);
                session.waitingForChunkLoadSet.remove(packed);
                if (session.sentChunks.contains(packed) && session.queuedUnloadChunks.add(packed)) {
                    session.pendingChunkUnloads.addLast(packed);
                }
            }

            // requiredChunks is updated before enqueueing because enqueuePendingChunk rejects
            // chunks outside it. The queues are then reordered against the new priority plan.
            for (long packed : delta.added()) {
                session.requiredChunks.add(packed);
                enqueuePendingChunk(session, packed, priorityPlan, false);
            }
            reprioritizePendingQueues(session, priorityPlan);
            session.incrementalWindowShifts += 1L;
        } else {
            // Full rebuild: sent chunks outside the new window are queued for forgetting, the
            // required set is replaced, and all pending and waiting state is discarded.
            // Camera-critical chunks are queued first, then predictive ones, then the remaining
            // background chunks in the window planner's order. enqueuePendingChunk skips chunks
            // already sent, so they are not sent again.
            RemoteViewStreamPlan materialized = priorityPlan.materializeWindow();
            RemoteViewStableWindowPlanner.Plan plan = materialized.window();
            Set<Long> required = plan.requiredChunks();

            for (long packed : session.sentChunks) {
                if (!required.contains(packed) && session.queuedUnloadChunks.add(packed)) {
                    session.pendingChunkUnloads.addLast(packed);
                }
            }
            session.requiredChunks.clear();
            session.requiredChunks.addAll(required);
            clearPendingQueues(session);
            session.waitingForChunkLoad.clear();
            session.waitingForChunkLoadSet.clear();
            if (initial) {
                session.bootstrapStreamTicks = 0;
            }
            for (long packed : materialized.priority().cameraCriticalChunks()) {
                enqueuePendingChunk(session, packed, materialized, false);
            }
            for (long packed : materialized.priority().predictiveChunks()) {
                enqueuePendingChunk(session, packed, materialized, false);
            }
            for (long packed : plan.orderedChunks()) {
                if (priorityClass(packed, materialized)
                        == RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND) {
                    enqueuePendingChunk(session, packed, materialized, false);
                }
            }
            session.fullWindowRebuilds += 1L;
            priorityPlan = materialized;
        }

        // In the full case the stored plan is the materialized one, while incremental shifts keep
        // the priority-only plan. The retarget count is bumped on every non-initial call.
        session.center = center;
        session.radius = radius;
        session.streamPlan = priorityPlan;
        if (!initial) {
            session.priorityRetargets += 1L;
        }
    }

    /**
     * Used when only the priority geometry moved: the window stays as it is and the pending chunks
     * are reclassified against the new priority plan.
     */
    private static void retargetPendingPriority(ViewSession session, RemoteViewStreamPlan streamPlan) {
        RemoteViewStreamPlan materialized = streamPlan.materializePriority();
        reprioritizePendingQueues(session, materialized);
        session.streamPlan = materialized;
        session.priorityRetargets += 1L;
        session.priorityOnlyRetargets += 1L;
    }

    /**
     * Rebuilds the pending queues for a new priority plan. Existing pending chunks are collected
     * in camera, predictive, background order, with the LinkedHashSet dropping duplicates. The
     * queues are cleared, and the plan's camera and predictive lists are enqueued before the old
     * entries. Each chunk passes through enqueuePendingChunk again, so it lands in its new class,
     * and chunks that are sent, unrequired or waiting are dropped.
     */
    private static void reprioritizePendingQueues(ViewSession session, RemoteViewStreamPlan streamPlan) {
        Set<Long> pending = new LinkedHashSet<>();
        for (ChunkPos chunk : session.pendingCameraChunks) {
            pending.add(chunk.m_45588_());
        }
        for (ChunkPos chunk : session.pendingPredictiveChunks) {
            pending.add(chunk.m_45588_());
        }
        for (ChunkPos chunk : session.pendingBackgroundChunks) {
            pending.add(chunk.m_45588_());
        }
        clearPendingQueues(session);
        for (long packed : streamPlan.priority().cameraCriticalChunks()) {
            enqueuePendingChunk(session, packed, streamPlan, false);
        }
        for (long packed : streamPlan.priority().predictiveChunks()) {
            enqueuePendingChunk(session, packed, streamPlan, false);
        }
        for (long packed : pending) {
            enqueuePendingChunk(session, packed, streamPlan, false);
        }
    }

    /**
     * Moves every waiting chunk back into the pending queues, then reorders them. Membership is
     * taken out of waitingForChunkLoadSet before enqueueing because enqueuePendingChunk refuses
     * chunks still in that set. A deque entry whose membership is already gone is discarded.
     */
    private static void requeueWaitingChunks(ViewSession session) {
        if (session.waitingForChunkLoad.isEmpty()) {
            return;
        }
        while (!session.waitingForChunkLoad.isEmpty()) {
            ChunkPos chunk = session.waitingForChunkLoad.removeFirst();
            if (session.waitingForChunkLoadSet.remove(chunk.m_45588_())) {
                enqueuePendingChunk(session, chunk.m_45588_(), session.streamPlan, false);
            }
        }
        reprioritizePendingQueues(session, session.streamPlan);
    }

    /**
     * Clears each deque together with its membership set, so no stale entries survive a reset.
     */
    private static void clearPendingQueues(ViewSession session) {
        session.pendingCameraChunks.clear();
        session.pendingCameraChunkSet.clear();
        session.pendingPredictiveChunks.clear();
        session.pendingPredictiveChunkSet.clear();
        session.pendingBackgroundChunks.clear();
        session.pendingBackgroundChunkSet.clear();
    }

    /**
     * Clears only membership. Deque entries stay in place and are dropped lazily when they are
     * polled.
     */
    private static void forgetPendingMembership(ViewSession session, long packed) {
        session.pendingCameraChunkSet.remove(packed);
        session.pendingPredictiveChunkSet.remove(packed);
        session.pendingBackgroundChunkSet.remove(packed);
    }

    /**
     * Adds a chunk to the queue of its priority class. Chunks outside the window, already sent, or
     * waiting for load are refused and lose any pending membership. Adding to one class removes
     * membership from the other two, so a chunk is pending in at most one class and the old deque
     * entry goes stale. front=true puts a chunk back at the head when processChunkQueue stops on a
     * budget.
     */
    private static void enqueuePendingChunk(ViewSession session, long packed,
                                            RemoteViewStreamPlan streamPlan, boolean front) {
        if (!session.requiredChunks.contains(packed)
                || session.sentChunks.contains(packed)
                || session.waitingForChunkLoadSet.contains(packed)) {
            forgetPendingMembership(session, packed);
            return;
        }
        RemoteViewStreamingSlaPlanner.PriorityClass priorityClass = priorityClass(packed, streamPlan);
        ChunkPos chunk = new ChunkPos(packed);
        if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL) {
            session.pendingPredictiveChunkSet.remove(packed);
            session.pendingBackgroundChunkSet.remove(packed);
            if (session.pendingCameraChunkSet.add(packed)) {
                if (front) {
                    session.pendingCameraChunks.addFirst(chunk);
                } else {
                    session.pendingCameraChunks.addLast(chunk);
                }
            }
            return;
        }
        if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE) {
            session.pendingCameraChunkSet.remove(packed);
            session.pendingBackgroundChunkSet.remove(packed);
            if (session.pendingPredictiveChunkSet.add(packed)) {
                if (front) {
                    session.pendingPredictiveChunks.addFirst(chunk);
                } else {
                    session.pendingPredictiveChunks.addLast(chunk);
                }
            }
            return;
        }
        session.pendingCameraChunkSet.remove(packed);
        session.pendingPredictiveChunkSet.remove(packed);
        if (session.pendingBackgroundChunkSet.add(packed)) {
            if (front) {
                session.pendingBackgroundChunks.addFirst(chunk);
            } else {
                session.pendingBackgroundChunks.addLast(chunk);
            }
        }
    }

    /**
     * Serves camera-critical chunks first, then predictive ones, and background chunks only when
     * allowBackground is true.
     */
    @Nullable
    private static ChunkPos pollPendingChunk(ViewSession session, boolean allowBackground) {
        ChunkPos result =
                pollValidPending(session.pendingCameraChunks, session.pendingCameraChunkSet);
        if (result != null) {
            return result;
        }
        result = pollValidPending(session.pendingPredictiveChunks,
                session.pendingPredictiveChunkSet);
        if (result != null) {
            return result;
        }
        if (!allowBackground) {
            return null;
        }
        return pollValidPending(session.pendingBackgroundChunks,
                session.pendingBackgroundChunkSet);
    }

    /**
     * Pops entries until one still has membership, removing that membership as it returns the
     * chunk. Example: a chunk enqueued as background and later promoted to camera-critical is
     * still in the background deque but no longer in its set, so polling the background queue
     * drops it.
     */
    @Nullable
    private static ChunkPos pollValidPending(
            ArrayDeque<ChunkPos> queue, Set<Long> membership) {
        while (!queue.isEmpty()) {
            ChunkPos chunk = queue.pollFirst();
            if (chunk != null && membership.remove(chunk.m_45588_())) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Checks the sets rather than the deques, because the deques may hold stale entries.
     */
    private static boolean hasPendingPriorityChunks(ViewSession session) {
        return !session.pendingCameraChunkSet.isEmpty()
                || !session.pendingPredictiveChunkSet.isEmpty();
    }

    /**
     * Counts by membership sets, so stale deque entries are not included.
     */
    private static int pendingChunkCount(ViewSession session) {
        return session.pendingCameraChunkSet.size() + session.pendingPredictiveChunkSet.size()
                + session.pendingBackgroundChunkSet.size();
    }

    /**
     * Without a plan or priority data, every chunk is treated as background.
     */
    private static RemoteViewStreamingSlaPlanner.PriorityClass priorityClass(
            long packed, RemoteViewStreamPlan streamPlan) {
        if (streamPlan == null || streamPlan.priority() == null) {
            return RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND;
        }
        return RemoteViewStreamingSlaPlanner.priorityClass(packed, streamPlan.priority());
    }

    /**
     * Sends at most 128 forget packets per tick, and makes no more attempts than there were
     * entries at the start. A failed send that is requeued at the tail is therefore not retried on
     * the same tick. A chunk that re-entered the window, or was never sent, leaves the queue
     * without a packet. sentChunks loses a chunk only after its forget packet was delivered.
     */
    private static void processChunkUnloads(ServerPlayer player, ViewSession session) {
        int attempts = Math.min(session.pendingChunkUnloads.size(), MAX_FORGET_CHUNKS_PER_TICK);
        while (attempts-- > 0 && !session.pendingChunkUnloads.isEmpty()) {
            Long packedValue = session.pendingChunkUnloads.pollFirst();
            if (packedValue == null) {
                continue;
            }
            long packed = packedValue;
            session.queuedUnloadChunks.remove(packed);
            if (session.requiredChunks.contains(packed) || !session.sentChunks.contains(packed)) {
                continue;
            }
            ChunkPos chunkPos = new ChunkPos(packed);
            boolean unloaded = sendVanilla(player, session, RemotePacketKind.FORGET_CHUNK,
                    new ClientboundForgetLevelChunkPacket(chunkPos.f_45578_, chunkPos.f_45579_));
            if (unloaded) {
                session.sentChunks.remove(packed);
            } else if (session.queuedUnloadChunks.add(packed)) {
                session.pendingChunkUnloads.addLast(packed);
            }
        }
    }

    /**
     * Retries pairing for entities that were seen as trackable but had no vanilla tracker entry.
     * An id with no tracker entry stays pending while the level still returns an entity for it,
     * and is dropped once it does not. Entities failing shouldTrackEntity are dropped. Otherwise
     * the first tracking sends a snapshot, followed by a vanilla handover or a forced tracker
     * update.
     */
    private static void processPendingEntityPairings(ServerPlayer player, ViewSession session) {
        if (player == null || session == null || session.pendingEntityPairingIds.isEmpty()) {
            return;
        }

        ServerLevel level = session.source.getViewLevel();

        ChunkMap chunkMap = ((ServerChunkCacheAccessor) level.m_7726_()).mhdrones$getChunkMap();
        Int2ObjectMap<?> trackedEntities = ((ChunkMapAccessor) chunkMap).mhdrones$getTrackedEntities();

        // Iterates a copy because ids are removed from the set inside the loop.
        for (Integer boxedEntityId : List.copyOf(session.pendingEntityPairingIds)) {
            int entityId = boxedEntityId;
            Object trackedEntity = trackedEntities.get(entityId);
            if (trackedEntity == null) {
                if (level.m_6815_(entityId) == null) {
                    session.pendingEntityPairingIds.remove(entityId);
                }
                continue;
            }

            TrackedEntityAccessor accessor = (TrackedEntityAccessor) trackedEntity;
            Entity entity = accessor.mhdrones$getEntity();
            if (!shouldTrackEntity(player, entity)) {
                session.pendingEntityPairingIds.remove(entityId);
                continue;
            }

            if (session.trackedEntityIds.add(entityId)) {
                sendRemoteEntitySnapshot(player, entity);
            }

            if (requiresVanillaTrackerHandover(entity)) {
                handOverToVanillaEntityTracking(player, session, accessor, entity);
            } else if (usesVanillaRemoteTracking(entity)) {
                runRemoteTrackerUpdate(accessor, player);
            }
            session.pendingEntityPairingIds.remove(entityId);
        }
    }

    /**
     * Heartbeat for other players in the source level. A player who is out of the window but known
     * to the session gathers misses, and is removed from the client, the tracker and the session
     * only once RemoteViewPlayerVisibilityPolicy confirms the removal. Visible players get fresh
     * snapshots in round-robin batches.
     */
    private static void refreshRemotePlayerVisibility(ServerPlayer viewer, ViewSession session) {
        if (viewer == null || session == null) {
            return;
        }

        ServerLevel level = session.source.getViewLevel();
        ChunkMap chunkMap = ((ServerChunkCacheAccessor) level.m_7726_()).mhdrones$getChunkMap();
        Int2ObjectMap<?> trackedEntities = ((ChunkMapAccessor) chunkMap).mhdrones$getTrackedEntities();
        List<ServerPlayer> visiblePlayers = new ArrayList<>();
        for (ServerPlayer remotePlayer : level.m_6907_()) {
            if (remotePlayer == null || remotePlayer.m_213877_()
                    || remotePlayer.m_20148_().equals(viewer.m_20148_())) {
                continue;
            }
            if (shouldTrackEntity(viewer, remotePlayer)) {
                visiblePlayers.add(remotePlayer);
                session.remotePlayerOutOfWindowMisses.remove(remotePlayer.m_20148_());
                continue;
            }

            // A player the session never tracked or queued has nothing to remove, so its miss
            // count is cleared instead of raised.
            int staleId = remotePlayer.m_19879_();
            boolean wasTracked = session.trackedEntityIds.contains(staleId);
            boolean wasPending = session.pendingEntityPairingIds.contains(staleId);
            if (!wasTracked && !wasPending) {
                session.remotePlayerOutOfWindowMisses.remove(remotePlayer.m_20148_());
                continue;
            }
            int misses = RemoteViewPlayerVisibilityPolicy.nextOutOfWindowMisses(
                    session.remotePlayerOutOfWindowMisses.getOrDefault(remotePlayer.m_20148_(), 0));
            session.remotePlayerOutOfWindowMisses.put(remotePlayer.m_20148_(), misses);
            if (!RemoteViewPlayerVisibilityPolicy.removalConfirmed(misses)) {
                continue;
            }

            session.trackedEntityIds.remove(staleId);
            session.pendingEntityPairingIds.remove(staleId);
            session.remotePlayerOutOfWindowMisses.remove(remotePlayer.m_20148_());
            Object trackedEntity = trackedEntities.get(staleId);
            if (trackedEntity != null) {
                ((TrackedEntityAccessor) trackedEntity).mhdrones$removePlayer(viewer);
            }
            sendRemoteEntityRemoval(viewer, session, staleId);
            session.remotePlayerHeartbeatRemovals += 1L;
        }

        session.remotePlayerHeartbeatPasses += 1L;
        session.remotePlayerHeartbeatCandidates += visiblePlayers.size();
        if (visiblePlayers.isEmpty()) {
            session.remotePlayerHeartbeatCursor = 0;
            return;
        }
        // Sorting by UUID keeps the order stable between passes, so the cursor walks through every
        // visible player. Example: 5 visible players, a cursor of 7 and a batch size of 2 give a
        // start of 7 mod 5 = 2, so players 2 and 3 are refreshed, and nextCursor picks the next
        // start.
        visiblePlayers.sort(Comparator.comparing(Entity::m_20148_));
        int start = Math.floorMod(session.remotePlayerHeartbeatCursor, visiblePlayers.size());
        int count = RemoteViewPlayerVisibilityPolicy.batchSize(visiblePlayers.size());
        for (int offset = 0; offset < count; offset++) {
            ServerPlayer remotePlayer = visiblePlayers.get((start + offset) % visiblePlayers.size());
            int entityId = remotePlayer.m_19879_();
            session.trackedEntityIds.add(entityId);
            sendRemotePlayerSnapshot(viewer, remotePlayer);
            session.remotePlayerHeartbeatSnapshots += 1L;
            // Players without a tracker entry are queued for pairing; those with an entry are
            // updated directly and leave the pending set.
            Object trackedEntity = trackedEntities.get(entityId);
            if (trackedEntity == null) {
                session.pendingEntityPairingIds.add(entityId);
            } else {
                ((TrackedEntityAccessor) trackedEntity).mhdrones$updatePlayer(viewer);
                session.pendingEntityPairingIds.remove(entityId);
            }
        }
        session.remotePlayerHeartbeatCursor = RemoteViewPlayerVisibilityPolicy.nextCursor(
                start, count, visiblePlayers.size());
    }

    /**
     * Copies the level's entities into a list, skipping nulls, so that several sessions in the
     * same level can share one list per tick. A null level gives an empty list.
     */
    private static List<Entity> snapshotLevelEntitiesForRefresh(ServerLevel level) {
        List<Entity> result = new ArrayList<>();
        if (level == null) {
            return result;
        }

        for (Entity entity : level.m_8583_()) {
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Full reconciliation for one viewer. The first pass marks every trackable entity other than
     * the viewer as visible and tracked; new ones get a snapshot and are paired through the
     * vanilla tracker, or queued when no tracker entry exists. The second pass removes tracked ids
     * that were not seen, except live remote players whose removal the miss count has not yet
     * confirmed.
     */
    private static void refreshEntityTracking(ServerPlayer player, ServerLevel level,
                                              List<Entity> levelEntities) {
        if (player == null || level == null || levelEntities == null) {
            return;
        }

        ViewSession session = getSession(player);
        if (session == null) {
            return;
        }

        ChunkMap chunkMap = ((ServerChunkCacheAccessor) level.m_7726_()).mhdrones$getChunkMap();
        Int2ObjectMap<?> trackedEntities = ((ChunkMapAccessor) chunkMap).mhdrones$getTrackedEntities();

        Set<Integer> visibleEntityIds = new HashSet<>();
        session.periodicEntityRefreshPasses += 1L;
        session.periodicEntityRefreshCandidates += levelEntities.size();
        for (Entity entity : levelEntities) {
            if ((entity instanceof ServerPlayer remotePlayer
                    && remotePlayer.m_20148_().equals(player.m_20148_()))
                    || !shouldTrackEntity(player, entity)) {
                continue;
            }
            int entityId = entity.m_19879_();

            visibleEntityIds.add(entityId);
            if (entity instanceof ServerPlayer visibleRemotePlayer) {
                session.remotePlayerOutOfWindowMisses.remove(visibleRemotePlayer.m_20148_());
            }
            boolean newlyTracked = session.trackedEntityIds.add(entityId);

            Object trackedEntity = trackedEntities.get(entityId);
            if (trackedEntity == null) {
                if (newlyTracked) {
                    sendRemoteEntitySnapshot(player, entity);
                }
                session.pendingEntityPairingIds.add(entityId);
                continue;
            }

            TrackedEntityAccessor accessor = (TrackedEntityAccessor) trackedEntity;
            // Entities that are neither players nor snapshot providers are handed over to the
            // vanilla tracker when first tracked, instead of receiving a snapshot.
            if (newlyTracked && requiresVanillaTrackerHandover(entity)) {
                handOverToVanillaEntityTracking(player, session, accessor, entity);
            } else {
                if (newlyTracked) {
                    sendRemoteEntitySnapshot(player, entity);
                }
                if (usesVanillaRemoteTracking(entity)) {
                    runRemoteTrackerUpdate(accessor, player);
                }
            }
            session.pendingEntityPairingIds.remove(entityId);
        }

        // Iterates a copy because ids are removed from trackedEntityIds inside the loop.
        for (Integer boxedEntityId : List.copyOf(session.trackedEntityIds)) {
            int entityId = boxedEntityId;
            if (visibleEntityIds.contains(entityId)) {
                continue;
            }

            // This pass only reads the miss count; refreshRemotePlayerVisibility is what raises
            // it.
            ServerPlayer staleRemotePlayer = resolveLiveRemotePlayerByEntityId(session, player, entityId);
            if (staleRemotePlayer != null) {
                int misses = session.remotePlayerOutOfWindowMisses.getOrDefault(
                        staleRemotePlayer.m_20148_(), 0);
                if (!RemoteViewPlayerVisibilityPolicy.removalConfirmed(misses)) {
                    // Keep a live remote player until its out-of-window misses confirm the removal.
                    session.broadRemotePlayerRemovalDeferrals += 1L;
                    continue;
                }
                session.remotePlayerOutOfWindowMisses.remove(staleRemotePlayer.m_20148_());
            }

            Object trackedEntity = trackedEntities.get(entityId);
            // Snapshot-only entities skip the tracker removal and receive only the explicit
            // removal packet.
            if (trackedEntity != null && !session.snapshotOnlyEntityIds.contains(entityId)) {
                runRemoteTrackerRemoval((TrackedEntityAccessor) trackedEntity, player);
            }
            sendRemoteEntityRemoval(player, session, entityId);
            session.trackedEntityIds.remove(entityId);
            session.pendingEntityPairingIds.remove(entityId);
        }
    }

    /**
     * True for any non-null entity that is neither a player nor a snapshot provider; such entities
     * are handed to the vanilla tracker on first tracking.
     */
    private static boolean requiresVanillaTrackerHandover(Entity entity) {
        return entity != null && !(entity instanceof ServerPlayer)
                && !(entity instanceof RemoteViewSnapshotProvider);
    }

    /**
     * True for any entity that is not a snapshot provider, and for providers that ask for the
     * vanilla tracking supplement.
     */
    public static boolean usesVanillaRemoteTracking(Entity entity) {
        return !(entity instanceof RemoteViewSnapshotProvider provider)
                || provider.usesVanillaRemoteTrackingSupplement();
    }

    /**
     * The tracker calls run with RemoteViewRoutingContext in forced entity tracking, which
     * routeOutbound and routeEntityBundle accept in place of a source that redirects vanilla
     * tracking.
     */
    private static void handOverToVanillaEntityTracking(ServerPlayer player, ViewSession session,
                                                         TrackedEntityAccessor accessor, Entity entity) {
        if (player == null || session == null || accessor == null || entity == null) {
            return;
        }

        // Drop the viewer and the snapshot copy first, then let the vanilla tracker pair the viewer again.
        runRemoteTrackerRemoval(accessor, player);
        sendRemoteEntityRemoval(player, session, entity.m_19879_());
        runRemoteTrackerUpdate(accessor, player);
    }

    /**
     * Resends snapshot-provider state for every tracked id except the excluded one, as long as the
     * level still returns a trackable provider for it. Ids that are no longer providers or no
     * longer trackable are skipped but stay tracked.
     */
    private static void refreshRemoteModEntityCorrections(ServerPlayer player, ViewSession session,
                                                          ServerLevel level, int excludedEntityId) {
        if (player == null || session == null || level == null) {
            return;
        }
        session.modCorrectionPasses += 1L;
        for (Integer boxedEntityId : List.copyOf(session.trackedEntityIds)) {
            int entityId = boxedEntityId;
            if (entityId == excludedEntityId) {
                continue;
            }
            session.modCorrectionCandidates += 1L;
            Entity entity = level.m_6815_(entityId);
            if (entity instanceof RemoteViewSnapshotProvider && shouldTrackEntity(player, entity)) {
                sendRemoteModEntitySnapshot(player, entity);
                session.modCorrectionSnapshots += 1L;
            }
        }
    }

    /**
     * Sets forced entity tracking only for the length of the tracker call. The finally block
     * clears it even if the call throws, so the flag cannot carry over into later traffic.
     */
    private static void runRemoteTrackerUpdate(TrackedEntityAccessor accessor, ServerPlayer player) {
        if (accessor == null || player == null) {
            return;
        }
        RemoteViewRoutingContext.enterForcedEntityTracking();
        try {
            accessor.mhdrones$updatePlayer(player);
        } finally {
            RemoteViewRoutingContext.leaveForcedEntityTracking();
        }
    }

    private static void runRemoteTrackerRemoval(TrackedEntityAccessor accessor, ServerPlayer player) {
        if (accessor == null || player == null) {
            return;
        }
        RemoteViewRoutingContext.enterForcedEntityTracking();
        try {
            accessor.mhdrones$removePlayer(player);
        } finally {
            RemoteViewRoutingContext.leaveForcedEntityTracking();
        }
    }

    /**
     * Used at session end. For each tracked id that is not snapshot-only and has a tracker entry,
     * the viewer is removed and then re-added outside the forced context. Afterwards the tracked
     * set is emptied.
     */
    private static void resetEntityTracking(ServerPlayer player, ServerLevel level, ViewSession session) {
        if (player == null || level == null || session == null) {
            return;
        }

        ChunkMap chunkMap = ((ServerChunkCacheAccessor) level.m_7726_()).mhdrones$getChunkMap();
        Int2ObjectMap<?> trackedEntities = ((ChunkMapAccessor) chunkMap).mhdrones$getTrackedEntities();

        for (Integer boxedEntityId : List.copyOf(session.trackedEntityIds)) {
            int entityId = boxedEntityId;
            if (session.snapshotOnlyEntityIds.contains(entityId)) {
                continue;
            }
            Object trackedEntity = trackedEntities.get(entityId);
            if (trackedEntity == null) {
                continue;
            }

            TrackedEntityAccessor accessor = (TrackedEntityAccessor) trackedEntity;
            accessor.mhdrones$removePlayer(player);
            accessor.mhdrones$updatePlayer(player);
        }
        session.trackedEntityIds.clear();
    }

    /**
     * Pairs the entities in one chunk right after that chunk is delivered. The box query is only a
     * coarse filter: each entity is re-checked against chunkPos by its own chunk position. Pairing
     * follows the same rules as the first pass of refreshEntityTracking.
     */
    private static void refreshEntityTrackingForChunk(ServerPlayer player, ServerLevel level, ChunkPos chunkPos) {
        if (player == null || level == null || chunkPos == null) {
            return;
        }

        ViewSession session = getSession(player);
        if (session == null) {
            return;
        }

        ChunkMap chunkMap = ((ServerChunkCacheAccessor) level.m_7726_()).mhdrones$getChunkMap();
        Int2ObjectMap<?> trackedEntities = ((ChunkMapAccessor) chunkMap).mhdrones$getTrackedEntities();

        AABB chunkBounds = new AABB(chunkPos.m_45604_(), level.m_141937_(), chunkPos.m_45605_(),
                chunkPos.m_45608_() + 1.0D, level.m_151558_(), chunkPos.m_45609_() + 1.0D);
        List<Entity> chunkEntities = level.m_6249_((Entity) null, chunkBounds,
                chunkEntity -> chunkEntity != null && !chunkEntity.m_213877_());

        session.chunkEntityRefreshPasses += 1L;
        session.chunkEntityRefreshCandidates += chunkEntities.size();

        for (Entity entity : chunkEntities) {
            if (entity == null || !entity.m_146902_().equals(chunkPos) || !shouldTrackEntity(player, entity)) {
                continue;
            }

            int entityId = entity.m_19879_();
            boolean newlyTracked = session.trackedEntityIds.add(entityId);
            Object trackedEntity = trackedEntities.get(entityId);
            if (trackedEntity == null) {
                if (newlyTracked) {
                    sendRemoteEntitySnapshot(player, entity);
                }
                session.pendingEntityPairingIds.add(entityId);
                continue;
            }

            TrackedEntityAccessor accessor = (TrackedEntityAccessor) trackedEntity;
            if (newlyTracked && requiresVanillaTrackerHandover(entity)) {
                handOverToVanillaEntityTracking(player, session, accessor, entity);
            } else {
                if (newlyTracked) {
                    sendRemoteEntitySnapshot(player, entity);
                }
                if (usesVanillaRemoteTracking(entity)) {
                    runRemoteTrackerUpdate(accessor, player);
                }
            }
            session.pendingEntityPairingIds.remove(entityId);
        }
    }

    /**
     * Players get the player snapshot packet; every other entity gets the spawn snapshot.
     */
    private static void sendRemoteEntitySnapshot(ServerPlayer viewer, Entity entity) {
        if (entity instanceof ServerPlayer remotePlayer) {
            sendRemotePlayerSnapshot(viewer, remotePlayer);
        } else {
            sendRemoteEntitySpawnSnapshot(viewer, entity);
        }
    }

    /**
     * Skipped when there is no session, when the remote player fails m_213877_, when it is the
     * viewer themself, and when it is outside the delivered window.
     */
    private static void sendRemotePlayerSnapshot(ServerPlayer viewer, ServerPlayer remotePlayer) {
        ViewSession session = getSession(viewer);
        if (session == null || remotePlayer == null || remotePlayer.m_213877_()
                || remotePlayer.m_20148_().equals(viewer.m_20148_())
                || !shouldTrackEntity(viewer, remotePlayer)) {
            return;
        }
        ModNetworking.sendToPlayer(viewer, new RemoteViewPlayerSnapshotS2CPacket(
                session.sessionId,
                remotePlayer.m_19879_(),
                remotePlayer.m_20148_(),
                remotePlayer.m_36316_().getName(),
                remotePlayer.m_20182_(),
                remotePlayer.m_20184_(),
                remotePlayer.m_146908_(),
                remotePlayer.m_146909_(),
                remotePlayer.m_6080_()
        ));
    }

    /**
     * Resends the tracking entity's spawn snapshot on every ready tick, but only for a snapshot
     * provider that is trackable.
     */
    private static void sendPrimaryViewEntityCorrection(ServerPlayer player, ViewSession session) {
        if (player == null || session == null) {
            return;
        }
        Entity primary = session.source.getTrackingEntity();
        if (!(primary instanceof RemoteViewSnapshotProvider) || !shouldTrackEntity(player, primary)) {
            return;
        }
        sendRemoteEntitySpawnSnapshot(player, primary);
    }

    private static void sendRemoteModEntitySnapshot(ServerPlayer player, Entity entity) {
        if (!(entity instanceof RemoteViewSnapshotProvider)) {
            return;
        }
        sendRemoteEntitySpawnSnapshot(player, entity);
    }

    /**
     * Sends a spawn packet with the entity's registry id, position, sanitized velocity, angles and
     * a data tag. A snapshot provider supplies its own tag, or an empty one if it returns null; it
     * also retires older ids with the same UUID, is recorded as explicit, and is snapshot-only
     * unless it uses the supplement. Other entities write their data through m_20240_. An entity
     * without a registry key sends nothing.
     */
    private static void sendRemoteEntitySpawnSnapshot(ServerPlayer player, Entity entity) {
        ViewSession session = getSession(player);
        if (session == null || entity == null || entity.m_213877_() || !shouldTrackEntity(player, entity)) {
            return;
        }

        ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityTypeId == null) {
            return;
        }

        CompoundTag snapshot;
        if (entity instanceof RemoteViewSnapshotProvider provider) {
            retirePriorExplicitIdentity(player, session, entity.m_19879_(), entity.m_20148_());
            session.trackedEntityIds.add(entity.m_19879_());
            session.explicitRemoteEntityUuids.put(entity.m_19879_(), entity.m_20148_());
            if (provider.usesVanillaRemoteTrackingSupplement()) {
                session.snapshotOnlyEntityIds.remove(entity.m_19879_());
            } else {
                session.snapshotOnlyEntityIds.add(entity.m_19879_());
            }
            snapshot = provider.createRemoteViewSnapshot();
            if (snapshot == null) {
                snapshot = new CompoundTag();
            }
        } else {
            session.snapshotOnlyEntityIds.remove(entity.m_19879_());
            snapshot = new CompoundTag();
            entity.m_20240_(snapshot);
        }
        ModNetworking.sendToPlayer(player, new RemoteViewModEntitySpawnS2CPacket(
                session.sessionId,
                entityTypeId,
                entity.m_19879_(),
                entity.m_20148_(),
                entity.m_20182_(),
                RemoteViewMotionSanitizer.visualVelocity(entity),
                entity.m_146908_(),
                entity.m_146909_(),
                snapshot
        ));
    }

    /**
     * Sends removals for any other entity id recorded with the same UUID. Example: id 40 was sent
     * for UUID U and the entity now has id 55. Id 40 is removed from the client and, if that
     * removal was delivered, also from the tracked and pending sets.
     */
    private static void retirePriorExplicitIdentity(ServerPlayer player, ViewSession session,
            int currentEntityId, UUID entityUuid) {
        if (player == null || session == null || entityUuid == null) {
            return;
        }
        for (Map.Entry<Integer, UUID> entry : List.copyOf(session.explicitRemoteEntityUuids.entrySet())) {
            int priorEntityId = entry.getKey();
            if (priorEntityId == currentEntityId || !entityUuid.equals(entry.getValue())) {
                continue;
            }
            if (sendRemoteEntityRemoval(player, session, priorEntityId)) {
                session.trackedEntityIds.remove(priorEntityId);
                session.pendingEntityPairingIds.remove(priorEntityId);
            }
        }
    }

    /**
     * Sends a remove-entities payload for one id and refuses negative ids. On delivery it clears
     * only the explicit-UUID and snapshot-only records, leaving the tracked and pending sets to
     * the caller.
     */
    private static boolean sendRemoteEntityRemoval(ServerPlayer player, ViewSession session, int entityId) {
        if (player == null || session == null || entityId < 0) {
            return false;
        }
        boolean delivered = sendVanilla(player, session, RemotePacketKind.REMOVE_ENTITIES,
                new ClientboundRemoveEntitiesPacket(entityId));
        if (delivered) {
            session.explicitRemoteEntityUuids.remove(entityId);
            session.snapshotOnlyEntityIds.remove(entityId);
        }
        return delivered;
    }

    /**
     * Checks each explicitly sent entity. If the level no longer returns an entity for that id,
     * the entity fails m_213877_, or it now has a different UUID, a removal is sent and the id
     * leaves the tracked and pending sets.
     */
    private static void refreshExplicitRemoteEntityPresence(
            ServerPlayer viewer, ViewSession session, ServerLevel level) {
        if (viewer == null || session == null || level == null
                || session.explicitRemoteEntityUuids.isEmpty()) {
            return;
        }
        session.explicitEntityPresencePasses += 1L;
        // Iterates a copy because successful removals delete entries from
        // explicitRemoteEntityUuids.
        for (Map.Entry<Integer, UUID> entry : List.copyOf(session.explicitRemoteEntityUuids.entrySet())) {
            int entityId = entry.getKey();
            UUID expectedUuid = entry.getValue();
            session.explicitEntityPresenceCandidates += 1L;
            Entity current = level.m_6815_(entityId);
            if (current != null && !current.m_213877_() && expectedUuid.equals(current.m_20148_())) {
                continue;
            }
            if (sendRemoteEntityRemoval(viewer, session, entityId)) {
                session.trackedEntityIds.remove(entityId);
                session.pendingEntityPairingIds.remove(entityId);
                session.explicitEntityPresenceRemovals += 1L;
            }
        }
    }

    /**
     * Streams queued chunks for one session. It stays within a per-tick count limit, the in-flight
     * payload and byte caps, the governor's admission and a time deadline. A chunk that cannot be
     * sent yet goes to the waiting list, or back to the head of its queue when a budget stops the
     * loop.
     */
    private static void processChunkQueue(ServerPlayer player, ViewSession session) {
        if (!RemoteViewBootstrapPolicy.canStream(session.clientReady)) {
            if (pendingChunkCount(session) > 0 || !session.waitingForChunkLoad.isEmpty()) {
                session.preReadyChunkQueueDeferrals += 1L;
            }
            return;
        }
        // Chunks deferred on earlier ticks rejoin the pending queues first, so they compete again
        // alongside fresh chunks.
        requeueWaitingChunks(session);

        ServerLevel level = session.source.getViewLevel();
        int attempts = Math.min(
                pendingChunkCount(session) + session.waitingForChunkLoad.size(),
                MAX_CHUNK_QUEUE_PROBES_PER_TICK);
        int sent = 0;
        boolean bootstrap = RemoteViewBootstrapPolicy.isBootstrap(
                session.clientReady, session.bootstrapStreamTicks);
        // Larger windows get up to 8 extra chunks per tick. Radius 16 gives (16 - 14) × 2 = 4,
        // radius 20 gives 12 capped to 8, and radius 14 or less gives 0.
        int radiusBonus = Math.min(8, Math.max(0, session.radius - 14) * 2);
        int configuredLimit = (bootstrap
                ? bootstrapChunksPerTick()
                : normalChunksPerTick()) + radiusBonus;
        // The limit is also capped by free in-flight slots. Example: a configured 6 plus a bonus
        // of 4 makes 10, but with 44 payloads in flight only 48 - 44 = 4 may go.
        int availablePayloadCredits = MAX_IN_FLIGHT_CHUNK_PAYLOADS - session.inFlightChunks.size();
        int chunkLimit = Math.min(configuredLimit, Math.max(0, availablePayloadCredits));
        // Stops early when no slot is free, or when the byte ceiling is already reached while
        // something is in flight. && binds tighter than ||, so an empty in-flight queue never
        // blocks on bytes.
        if (chunkLimit <= 0 || session.inFlightChunkBytes >= MAX_IN_FLIGHT_CHUNK_BYTES
                && !session.inFlightChunks.isEmpty()) {
            return;
        }
        long deadline = System.nanoTime() + (bootstrap
                ? bootstrapStreamBudgetNanos()
                : normalStreamBudgetNanos());
        // Bootstrap ticks advance only on passes that got past the early returns.
        session.bootstrapStreamTicks =
                RemoteViewBootstrapPolicy.advanceStreamTick(session.clientReady, session.bootstrapStreamTicks);
        if (session.bootstrapCompletedNanos == 0L
                && RemoteViewBootstrapPolicy.completed(session.clientReady, session.bootstrapStreamTicks)) {
            session.bootstrapCompletedNanos = System.nanoTime();
            LOGGER.info("Remote View cold-start bootstrap completed: session={}, clientReadyDelayMs={}, "
                            + "bootstrapAfterReadyMs={}, bootstrapTicks={}, cameraPackets={}, "
                            + "predictivePackets={}, backgroundPackets={}, pendingCamera={}, "
                            + "pendingPredictive={}, pendingBackground={}",
                    session.sessionId, session.clientReadyDelayNanos / 1_000_000.0D,
                    Math.max(0L, session.bootstrapCompletedNanos - session.clientReadyNanos) / 1_000_000.0D,
                    session.bootstrapStreamTicks, session.cameraCriticalChunkPackets,
                    session.predictiveChunkPackets, session.backgroundChunkPackets,
                    session.pendingCameraChunkSet.size(), session.pendingPredictiveChunkSet.size(),
                    session.pendingBackgroundChunkSet.size());
        }

        // Each iteration uses up one probe, whether it sends, defers or skips the chunk. The loop
        // also ends on the count limit, an empty queue or the deadline.
        while (sent < chunkLimit && attempts-- > 0 && pendingChunkCount(session) > 0
                && System.nanoTime() < deadline) {
            // Background chunks are polled only when the governor allows optional work. When only
            // background chunks remain and it does not, the deferral is counted and the loop ends.
            boolean backgroundHeadroom = RemoteViewServerLoadGovernor.optionalWorkAllowed();
            ChunkPos chunkPos = pollPendingChunk(session, backgroundHeadroom);
            if (chunkPos == null) {
                if (!backgroundHeadroom && !hasPendingPriorityChunks(session)
                        && !session.pendingBackgroundChunkSet.isEmpty()) {
                    session.backgroundPacketHeadroomDeferrals += 1L;
                }
                break;
            }
            long packed = chunkPos.m_45588_();
            // Chunks that left the window, or were sent since they were queued, are discarded
            // here.
            if (!session.requiredChunks.contains(packed) || session.sentChunks.contains(packed)) {
                continue;
            }
            RemoteViewStreamingSlaPlanner.PriorityClass priorityClass =
                    priorityClass(packed, session.streamPlan);
            boolean motionCritical =
                    priorityClass != RemoteViewStreamingSlaPlanner.PriorityClass.BACKGROUND;
            // A background chunk reached without headroom is parked in the waiting list rather
            // than dropped.
            if (!motionCritical && !backgroundHeadroom) {
                if (session.waitingForChunkLoadSet.add(packed)) {
                    session.waitingForChunkLoad.addLast(chunkPos);
                }
                session.backgroundPacketHeadroomDeferrals += 1L;
                continue;
            }
            // Without an active ticket, or when the chunk source returns no chunk, the chunk
            // waits; requeueWaitingChunks brings it back on the next pass.
            if (!RemoteViewChunkTicketManager.hasActiveTicket(player, chunkPos)) {
                if (session.waitingForChunkLoadSet.add(packed)) {
                    session.waitingForChunkLoad.addLast(chunkPos);
                }
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (chunk == null) {
                if (session.waitingForChunkLoadSet.add(packed)) {
                    session.waitingForChunkLoad.addLast(chunkPos);
                }
                continue;
            }

            // Background chunks yield once 36 payloads or 6 MiB are in flight. The chunk goes back
            // to the head of its queue and the loop ends, keeping headroom for motion-critical
            // chunks.
            if (!motionCritical
                    && (session.inFlightChunks.size() >= MAX_BACKGROUND_IN_FLIGHT_CHUNK_PAYLOADS
                    || session.inFlightChunkBytes >= MAX_BACKGROUND_IN_FLIGHT_CHUNK_BYTES)) {
                enqueuePendingChunk(session, packed, session.streamPlan, true);
                break;
            }
            // The governor decides per chunk, given the viewer, whether the chunk is
            // motion-critical, and the current session count. A denial puts the chunk back at the
            // head and ends this pass.
            if (!RemoteViewServerLoadGovernor.tryAcquireChunkPacketAdmission(
                    player.m_20148_(), motionCritical, Math.max(1, SESSIONS.size()))) {
                enqueuePendingChunk(session, packed, session.streamPlan, true);
                session.throttledChunkPackets += 1L;
                break;
            }
            long chunkPrepareStartedNanos = System.nanoTime();
            // Encoding is timed for diagnostics. A chunk that fails to encode waits and is retried
            // on a later pass.
            PreparedChunk prepared = prepareChunk(session,
                    new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
            long chunkPrepareNanos = Math.max(0L, System.nanoTime() - chunkPrepareStartedNanos);
            session.maximumChunkPrepareNanos = Math.max(session.maximumChunkPrepareNanos, chunkPrepareNanos);
            if (chunkPrepareNanos >= SLOW_CHUNK_PREPARE_NANOS) {
                session.slowChunkPrepares += 1L;
            }
            if (prepared == null) {
                if (session.waitingForChunkLoadSet.add(packed)) {
                    session.waitingForChunkLoad.addLast(chunkPos);
                }
                continue;
            }
            // The byte ceiling is checked after encoding, using the real payload size. Example:
            // 7.5 MiB in flight plus a 1 MiB chunk makes 8.5 MiB, which is over 8 MiB, so the
            // chunk waits. A single chunk larger than the ceiling can still go when nothing is in
            // flight.
            if (!session.inFlightChunks.isEmpty()
                    && session.inFlightChunkBytes + prepared.payloadBytes > MAX_IN_FLIGHT_CHUNK_BYTES) {
                enqueuePendingChunk(session, packed, session.streamPlan, true);
                break;
            }

            // On delivery the chunk is marked sent before refreshEntityTrackingForChunk runs,
            // because shouldTrackEntity accepts only entities in chunks that are both sent and
            // required. The chunk's stream ticket is then released through releaseStreamedChunk. A
            // failed send makes the chunk wait.
            if (dispatchChunk(player, session, prepared)) {
                session.sentChunks.add(packed);
                session.inFlightChunks.addLast(new InFlightChunk(prepared.sequence, prepared.payloadBytes));
                session.inFlightChunkBytes += prepared.payloadBytes;
                if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.CAMERA_CRITICAL) {
                    session.cameraCriticalChunkPackets += 1L;
                } else if (priorityClass == RemoteViewStreamingSlaPlanner.PriorityClass.PREDICTIVE) {
                    session.predictiveChunkPackets += 1L;
                } else {
                    session.backgroundChunkPackets += 1L;
                }
                long entityRefreshStartedNanos = System.nanoTime();
                refreshEntityTrackingForChunk(player, level, chunkPos);
                long entityRefreshNanos = Math.max(0L, System.nanoTime() - entityRefreshStartedNanos);
                session.maximumEntityRefreshNanos = Math.max(session.maximumEntityRefreshNanos, entityRefreshNanos);
                if (entityRefreshNanos >= SLOW_ENTITY_REFRESH_NANOS) {
                    session.slowEntityRefreshes += 1L;
                }
                RemoteViewChunkTicketManager.releaseStreamedChunk(player, chunkPos);
                sent++;
            } else if (session.waitingForChunkLoadSet.add(packed)) {
                session.waitingForChunkLoad.addLast(chunkPos);
            }
        }
    }

    /**
     * Encodes the chunk as payload number payloadSequence + 1 without committing that number. Only
     * dispatchChunk advances payloadSequence, so a chunk that is encoded and then put back because
     * of the byte ceiling uses no sequence. Returns null if encoding throws.
     */
    @Nullable
    private static PreparedChunk prepareChunk(ViewSession session, ClientboundLevelChunkWithLightPacket packet) {
        try {
            long sequence = session.payloadSequence + 1L;
            RemoteViewPayloadS2CPacket payload = RemoteViewPayloadS2CPacket.fromVanilla(
                    session.sessionId, sequence, RemotePacketKind.LEVEL_CHUNK, packet);
            return new PreparedChunk(sequence, payload, payload.payload().length);
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to encode Remote View packet {} for session {}",
                    RemotePacketKind.LEVEL_CHUNK, session.sessionId, exception);
            return null;
        }
    }

    /**
     * Commits the sequence only after sendToPlayer returns. An exception is logged and reported as
     * false.
     */
    private static boolean dispatchChunk(ServerPlayer player, ViewSession session, PreparedChunk prepared) {
        try {
            ModNetworking.sendToPlayer(player, prepared.payload);
            session.payloadSequence = prepared.sequence;
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to send Remote View packet {} for session {}",
                    RemotePacketKind.LEVEL_CHUNK, session.sessionId, exception);
            return false;
        }
    }

    /**
     * Passes an explosion visual to RemoteExplosionEvents.broadcastNormalWorld and to every
     * session in the same level whose view position is within 1024 blocks. The seed mixes m_46467_
     * of the level with the origin's coordinate bits, each axis rotated by a different amount, so
     * every receiver gets the same seed for one explosion. Distance is measured from the view
     * position, not from the viewer's body.
     */
    public static void broadcastExplosionVisual(ServerLevel level, Vec3 origin, float radius) {
        if (level == null || origin == null) {
            return;
        }

        // Example: a radius of 0.5 becomes 1, and a radius of 20 becomes 12.
        float safeRadius = Math.max(1.0F, Math.min(12.0F, radius));
        double maxDistanceSqr = REMOTE_EXPLOSION_VISUAL_DISTANCE_BLOCKS * REMOTE_EXPLOSION_VISUAL_DISTANCE_BLOCKS;
        long seed = level.m_46467_()
                ^ Double.doubleToLongBits(origin.f_82479_)
                ^ Long.rotateLeft(Double.doubleToLongBits(origin.f_82480_), 17)
                ^ Long.rotateLeft(Double.doubleToLongBits(origin.f_82481_), 37);
        RemoteExplosionEvents.broadcastNormalWorld(level, origin, safeRadius, seed);
        for (ViewSession session : SESSIONS.values()) {
            if (session.source.getViewLevel() != level
                    || session.source.getViewPosition().m_82557_(origin) > maxDistanceSqr) {
                continue;
            }
            ServerPlayer viewer = level.m_7654_()
                    .m_6846_()
                    .m_11259_(session.viewerId);
            if (viewer == null || viewer.m_213877_()) {
                continue;
            }
            ModNetworking.sendToPlayer(viewer, new RemoteExplosionVisualS2CPacket(
                    session.sessionId,
                    level.m_46472_().m_135782_(),
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    safeRadius,
                    seed
            ));
        }
    }

    /**
     * Wraps a vanilla packet as the next sequenced payload. The sequence is incremented before
     * encoding, so each attempt takes a new number even if it then fails. Any RuntimeException
     * from wrapping or sending is logged and returns false.
     */
    private static boolean sendVanilla(ServerPlayer player, ViewSession session,
                                       RemotePacketKind kind, Packet<?> packet) {
        try {
            ModNetworking.sendToPlayer(player, RemoteViewPayloadS2CPacket.fromVanilla(
                    session.sessionId, ++session.payloadSequence, kind, packet));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to encode Remote View packet {} for session {}",
                    kind, session.sessionId, exception);
            return false;
        }
    }

    /**
     * Decides whether the remote view takes an outbound vanilla packet for this player. Bundles go
     * to routeEntityBundle. Unknown kinds and level chunks are never routed, since chunks come
     * only from processChunkQueue. Entity-route packets need the entity routing context plus
     * either forced tracking or a redirecting source. Terrain packets need a chunk inside the
     * required window, taken from the routing context or from the packet itself.
     */
    public static boolean routeOutbound(ServerPlayer player, Packet<?> packet) {
        if (SESSIONS.isEmpty()) {
            return false;
        }
        ViewSession session = getSession(player);
        if (session == null || packet == null) {
            return false;
        }

        if (packet instanceof ClientboundBundlePacket bundlePacket) {
            return routeEntityBundle(player, session, bundlePacket);
        }

        RemotePacketKind kind = RemotePacketKind.find(packet);
        if (kind == null || kind == RemotePacketKind.LEVEL_CHUNK) {
            return false;
        }

        if (kind.route() == RemotePacketKind.Route.ENTITY) {
            if (!RemoteViewRoutingContext.isEntityRouting()) {
                return false;
            }
            if (!RemoteViewRoutingContext.isForcedEntityTracking()
                    && !session.source.shouldRedirectVanillaEntityTracking()) {
                return false;
            }
            if (kind == RemotePacketKind.ADD_PLAYER) {
                // Remote players reach the viewer as snapshots, never as vanilla player spawns.
                return true;
            }
            // Removal packets are filtered first; if every id was suppressed, the packet is
            // swallowed without sending anything.
            if (kind == RemotePacketKind.REMOVE_ENTITIES
                    && packet instanceof ClientboundRemoveEntitiesPacket removePacket) {
                ClientboundRemoveEntitiesPacket filteredRemoval =
                        filterTransientRemotePlayerRemovals(player, removePacket);
                if (filteredRemoval == null) {
                    return true;
                }
                packet = filteredRemoval;
            }
        } else {
            ChunkPos chunkPos = RemoteViewRoutingContext.terrainChunk();
            if (chunkPos == null) {
                chunkPos = getPacketChunk(packet);
            }
            if (chunkPos == null || !session.requiredChunks.contains(chunkPos.m_45588_())) {
                return false;
            }
        }

        // Returns true only when delivery worked and the packet is either an entity packet or
        // meant for a viewer that appendRemoteViewers marked terrain-remote-only. A delivered
        // terrain packet for any other viewer still returns false.
        boolean delivered = sendVanilla(player, session, kind, packet);
        return delivered && (kind.route() == RemotePacketKind.Route.ENTITY
                || RemoteViewRoutingContext.isTerrainRemoteOnly(player.m_20148_()));
    }

    /**
     * Drops the ids whose removal should not reach the viewer. Example: ids [7, 12, 30] with 12
     * suppressed yield a new packet [7, 30]; all suppressed yields null; none suppressed returns
     * the original packet. A null or empty packet is returned as it is.
     */
    @Nullable
    private static ClientboundRemoveEntitiesPacket filterTransientRemotePlayerRemovals(
            ServerPlayer viewer,
            ClientboundRemoveEntitiesPacket packet) {
        if (viewer == null || packet == null) {
            return packet;
        }
        int[] entityIds = packet.m_182730_().toIntArray();
        if (entityIds.length == 0) {
            return packet;
        }

        int[] forwardedIds = new int[entityIds.length];
        int forwardedCount = 0;
        for (int entityId : entityIds) {
            if (!shouldSuppressTransientRemotePlayerRemoval(viewer, entityId)
                    && !shouldSuppressTransientSnapshotProviderRemoval(viewer, entityId)) {
                forwardedIds[forwardedCount++] = entityId;
            }
        }
        if (forwardedCount == entityIds.length) {
            return packet;
        }
        if (forwardedCount == 0) {
            return null;
        }
        int[] compactIds = new int[forwardedCount];
        System.arraycopy(forwardedIds, 0, compactIds, 0, forwardedCount);
        return new ClientboundRemoveEntitiesPacket(compactIds);
    }

    /**
     * Suppresses a removal for a snapshot provider that this session sent explicitly, as long as
     * the level still returns it for that id with the same UUID and it passes the m_213877_,
     * m_6084_ and trackability checks.
     */
    private static boolean shouldSuppressTransientSnapshotProviderRemoval(
            ServerPlayer viewer, int entityId) {
        ViewSession session = getSession(viewer);
        if (session == null) {
            return false;
        }
        UUID expected = session.explicitRemoteEntityUuids.get(entityId);
        Entity entity = session.source.getViewLevel().m_6815_(entityId);
        return expected != null && entity != null && !entity.m_213877_() && entity.m_6084_()
                && expected.equals(entity.m_20148_()) && entity instanceof RemoteViewSnapshotProvider
                && shouldTrackEntity(viewer, entity);
    }

    /**
     * Finds a live player for the entity id who is not the viewer and is in the session's level.
     * It looks first through the level's id lookup, then scans the level's player list, counting
     * hits found by the scan.
     */
    @Nullable
    private static ServerPlayer resolveLiveRemotePlayerByEntityId(ViewSession session,
                                                                  ServerPlayer viewer,
                                                                  int entityId) {
        if (session == null || viewer == null) {
            return null;
        }

        ServerLevel level = session.source.getViewLevel();
        Entity direct = level.m_6815_(entityId);
        if (direct instanceof ServerPlayer remotePlayer
                && !remotePlayer.m_213877_()
                && remotePlayer.m_6084_()
                && !remotePlayer.m_20148_().equals(viewer.m_20148_())
                && remotePlayer.m_9236_() == level) {
            return remotePlayer;
        }

        for (ServerPlayer fallbackPlayer : level.m_6907_()) {
            if (fallbackPlayer == null || fallbackPlayer.m_19879_() != entityId
                    || fallbackPlayer.m_213877_() || !fallbackPlayer.m_6084_()
                    || fallbackPlayer.m_20148_().equals(viewer.m_20148_())
                    || fallbackPlayer.m_9236_() != level) {
                continue;
            }
            session.remotePlayerListLookupFallbackHits += 1L;
            return fallbackPlayer;
        }
        return null;
    }

    /**
     * A removal of a live remote player known to the session is held back while that player is
     * still trackable, or while out of window without confirmed misses. Players the session does
     * not know, or that cannot be resolved, are never suppressed.
     */
    private static boolean shouldSuppressTransientRemotePlayerRemoval(ServerPlayer viewer, int entityId) {
        ViewSession session = getSession(viewer);
        if (session == null) {
            return false;
        }

        ServerPlayer remotePlayer = resolveLiveRemotePlayerByEntityId(session, viewer, entityId);
        if (remotePlayer == null) {
            return false;
        }

        boolean knownToRemoteView = session.trackedEntityIds.contains(entityId)
                || session.pendingEntityPairingIds.contains(entityId);
        if (!knownToRemoteView) {
            // Only players already known to this session are filtered.
            return false;
        }

        boolean suppress;
        if (shouldTrackEntity(viewer, remotePlayer)) {
            // Still inside the delivered window: keep the live remote player.
            suppress = true;
        } else {
            int misses = session.remotePlayerOutOfWindowMisses.getOrDefault(
                    remotePlayer.m_20148_(), 0);
            suppress = !RemoteViewPlayerVisibilityPolicy.removalConfirmed(misses);
        }
        if (suppress) {
            session.routedRemotePlayerRemovalSuppressions += 1L;
        }
        return suppress;
    }

    /**
     * Routes a bundle piece by piece; the bundle itself is not kept. ADD_PLAYER pieces are
     * dropped, removal pieces are filtered as single packets are, and every other entity piece
     * becomes its own payload. Custom payload pieces are dropped without a log and other kinds are
     * logged. Once routing is allowed, the whole bundle counts as handled even if pieces were
     * skipped or failed.
     */
    private static boolean routeEntityBundle(ServerPlayer player, ViewSession session,
                                             ClientboundBundlePacket bundlePacket) {
        if (!RemoteViewRoutingContext.isEntityRouting()) {
            return false;
        }
        if (!RemoteViewRoutingContext.isForcedEntityTracking()
                && !session.source.shouldRedirectVanillaEntityTracking()) {
            return false;
        }

        for (Packet<?> innerPacket : bundlePacket.m_264216_()) {
            RemotePacketKind innerKind = RemotePacketKind.find(innerPacket);
            if (innerKind == RemotePacketKind.ADD_PLAYER) {
                continue;
            }
            if (innerKind != null && innerKind.route() == RemotePacketKind.Route.ENTITY) {
                Packet<?> routedPacket = innerPacket;
                if (innerKind == RemotePacketKind.REMOVE_ENTITIES
                        && innerPacket instanceof ClientboundRemoveEntitiesPacket removePacket) {
                    ClientboundRemoveEntitiesPacket filteredRemoval =
                            filterTransientRemotePlayerRemovals(player, removePacket);
                    if (filteredRemoval == null) {
                        continue;
                    }
                    routedPacket = filteredRemoval;
                }
                sendVanilla(player, session, innerKind, routedPacket);
            } else if (!(innerPacket instanceof ClientboundCustomPayloadPacket)) {
                LOGGER.debug("Skipping unsupported packet {} inside Remote View entity bundle",
                        innerPacket.getClass().getName());
            }
        }
        return true;
    }

    /**
     * Only block updates and block entity data yield a chunk position here. Any other packet
     * yields null and is not routed as terrain.
     */
    @Nullable
    private static ChunkPos getPacketChunk(Packet<?> packet) {
        if (packet instanceof ClientboundBlockUpdatePacket blockUpdate) {
            return new ChunkPos(blockUpdate.m_131749_());
        }
        if (packet instanceof ClientboundBlockEntityDataPacket blockEntity) {
            return new ChunkPos(blockEntity.m_131704_());
        }
        return null;
    }

    /**
     * Adds remote viewers to the recipients of a terrain packet for the chunk set in the routing
     * context. A viewer is added only if their ready session is on the same level, has the chunk
     * both required and sent, and they are not already listed. The input list is copied on the
     * first addition, so the caller's list is never changed, and each added viewer is marked
     * terrain-remote-only for routeOutbound.
     */
    public static List<ServerPlayer> appendRemoteViewers(ServerLevel currentLevel, ChunkPos chunkPos,
                                                         List<ServerPlayer> vanillaPlayers) {
        if (SESSIONS.isEmpty()) {
            return vanillaPlayers;
        }
        ChunkPos routedChunk = RemoteViewRoutingContext.terrainChunk();
        if (!chunkPos.equals(routedChunk)) {
            return vanillaPlayers;
        }
        List<ServerPlayer> result = vanillaPlayers;
        long packedChunk = chunkPos.m_45588_();
        for (ViewSession session : SESSIONS.values()) {
            if (!session.clientReady || session.source.getViewLevel() != currentLevel
                    || !session.requiredChunks.contains(packedChunk)
                    || !session.sentChunks.contains(packedChunk)) {
                continue;
            }
            MinecraftServer server = session.source.getViewLevel().m_7654_();
            ServerPlayer player = server.m_6846_().m_11259_(session.viewerId);
            if (player == null || result.contains(player)
                    || session.source.getViewLevel() != player.m_284548_()) {
                continue;
            }
            if (result == vanillaPlayers) {
                result = new ArrayList<>(vanillaPlayers);
            }
            RemoteViewRoutingContext.markTerrainRemoteOnly(player.m_20148_());
            result.add(player);
        }
        return result;
    }

    /**
     * Holds the viewer in place. Motion is zeroed and f_19789_ reset on every call, and the viewer
     * is moved back to the stored start position once m_20275_ to it exceeds 0.0001.
     */
    private static void freezePlayer(ServerPlayer player, ViewSession session) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        if (player.m_20275_(session.playerX, session.playerY, session.playerZ) > 0.0001D) {
            player.m_6034_(session.playerX, session.playerY, session.playerZ);
        }
    }

    /**
     * Returns the tier from RemoteViewStableWindowPlanner for a chunk against the plan's center,
     * camera focus and lead focus; a null chunk or plan gives tier 2.
     */
    private static int streamPriorityTier(ChunkPos chunk, RemoteViewStreamPlan streamPlan) {
        if (chunk == null || streamPlan == null) {
            return 2;
        }
        return RemoteViewStableWindowPlanner.priorityTier(
                chunk.f_45578_, chunk.f_45579_,
                streamPlan.center().f_45578_, streamPlan.center().f_45579_,
                streamPlan.cameraFocus().f_45578_, streamPlan.cameraFocus().f_45579_,
                streamPlan.leadFocus().f_45578_, streamPlan.leadFocus().f_45579_);
    }

    public static boolean hasSession(ServerPlayer player) {
        return getSession(player) != null;
    }

    public static boolean hasAnySession() {
        return !SESSIONS.isEmpty();
    }

    /**
     * Matches by identity or by UUID, so a different object representing the same entity still
     * counts.
     */
    public static boolean isTrackingEntityRemotelyViewed(Entity entity) {
        if (entity == null || SESSIONS.isEmpty()) {
            return false;
        }
        UUID entityId = entity.m_20148_();
        for (ViewSession session : SESSIONS.values()) {
            Entity tracking = session.source.getTrackingEntity();
            if (tracking == entity || tracking != null && entityId.equals(tracking.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRestoring(ServerPlayer player) {
        return false;
    }

    public static boolean isRemoteViewActive(ServerPlayer player) {
        return getSession(player) != null;
    }

    public static boolean shouldRedirectVanillaEntityTracking(ServerPlayer player) {
        ViewSession session = getSession(player);
        return session != null && session.source.shouldRedirectVanillaEntityTracking();
    }

    @Nullable
    public static Entity getViewEntity(ServerPlayer player) {
        ViewSession session = getSession(player);
        return session == null ? null : session.source.getTrackingEntity();
    }

    /**
     * The single visibility rule used everywhere: the entity must pass the m_213877_ and m_6084_
     * checks, be in the session's source level, and stand in a chunk that is both sent and
     * required. Example: a chunk that left the window but has no forget packet yet is still sent
     * but no longer required, so its entities are not tracked.
     */
    public static boolean shouldTrackEntity(ServerPlayer player, Entity entity) {
        ViewSession session = getSession(player);
        if (session == null || entity == null || entity.m_213877_() || !entity.m_6084_()
                || entity.m_9236_() != session.source.getViewLevel()) {
            return false;
        }
        return session.sentChunks.contains(entity.m_146902_().m_45588_())
                && session.requiredChunks.contains(entity.m_146902_().m_45588_());
    }

    /**
     * Returns an immutable copy, or an empty set when there is no session.
     */
    public static Set<Long> getDeliveredRemoteChunks(ServerPlayer player) {
        ViewSession session = getSession(player);
        return session == null ? Set.of() : Set.copyOf(session.sentChunks);
    }

    /**
     * Falls back to the player's own section when no session is active.
     */
    public static SectionPos getViewSection(ServerPlayer player) {
        ViewSession session = getSession(player);
        return session == null ? player.m_8965_() : session.source.getViewSection();
    }

    public static int getMaximumViewDistanceChunks() {
        return RemoteViewConstants.configuredMaximumViewDistance();
    }

    public static boolean hasViewer(UUID viewId) {
        if (viewId == null) {
            return false;
        }
        for (ViewSession session : SESSIONS.values()) {
            if (viewId.equals(session.viewId)) {
                return true;
            }
        }
        return false;
    }

    public static int getActiveSessionCount() {
        return SESSIONS.size();
    }

    public static int getActiveTicketWindowCount() {
        return RemoteViewChunkTicketManager.getActiveWindowCount();
    }

    public static int getActiveTicketChunkCount() {
        return RemoteViewChunkTicketManager.getActiveChunkCount();
    }

    @Nullable
    private static ViewSession getSession(ServerPlayer player) {
        return player == null ? null : SESSIONS.get(player.m_20148_());
    }

    /**
     * A new entity in a viewed level gets one snapshot per session that can track it and is always
     * queued for pairing, so processPendingEntityPairings attaches it once a tracker entry exists.
     * Client-side levels, other levels and the viewer's own entity are skipped.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (SESSIONS.isEmpty() || event.getLevel().m_5776_()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity == null || entity.m_213877_()) {
            return;
        }

        MinecraftServer server = level.m_7654_();
        for (ViewSession session : SESSIONS.values()) {
            if (session.source.getViewLevel() != level || entity.m_20148_().equals(session.viewerId)) {
                continue;
            }
            ServerPlayer viewer = server.m_6846_().m_11259_(session.viewerId);
            if (viewer == null || viewer.m_213877_() || !shouldTrackEntity(viewer, entity)) {
                continue;
            }
            if (session.trackedEntityIds.add(entity.m_19879_())) {
                sendRemoteEntitySnapshot(viewer, entity);
            }
            session.pendingEntityPairingIds.add(entity.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (SESSIONS.isEmpty() || event.getLevel().m_5776_()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        removeEntityFromRemoteViews(level, event.getEntity());
    }

    /**
     * Removes the entity from every session on its level. A removal packet goes out only if the
     * session tracked the entity, had it pending, or sent it explicitly with the same UUID, and
     * only if the viewer is still online. A leaving player's miss count is dropped in every case.
     */
    private static void removeEntityFromRemoteViews(ServerLevel level, Entity entity) {
        if (level == null || entity == null) {
            return;
        }

        int entityId = entity.m_19879_();
        MinecraftServer server = level.m_7654_();
        for (ViewSession session : SESSIONS.values()) {
            if (session.source.getViewLevel() != level) {
                continue;
            }
            boolean wasTracked = session.trackedEntityIds.remove(entityId);
            boolean wasPending = session.pendingEntityPairingIds.remove(entityId);
            UUID explicitUuid = session.explicitRemoteEntityUuids.get(entityId);
            boolean wasExplicit = explicitUuid != null && explicitUuid.equals(entity.m_20148_());
            if (entity instanceof ServerPlayer remotePlayer) {
                session.remotePlayerOutOfWindowMisses.remove(remotePlayer.m_20148_());
            }
            if (!wasTracked && !wasPending && !wasExplicit) {
                continue;
            }

            ServerPlayer viewer = server.m_6846_().m_11259_(session.viewerId);
            if (viewer == null || viewer.m_213877_()) {
                continue;
            }

            sendRemoteEntityRemoval(viewer, session, entityId);
        }
    }

    /**
     * Logout ends the session without any packets; tickets are still released.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeSession(player, false, false, RemoteViewSessionEndReason.PLAYER_LOGOUT, null);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeSession(player, true, true, RemoteViewSessionEndReason.PLAYER_DIMENSION_CHANGE, null);
        }
    }

    /**
     * Any dying living entity is removed from remote views. A dying player also loses their own
     * session, with end and restore-ready packets.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            removeEntityFromRemoteViews(level, event.getEntity());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            removeSession(player, true, true, RemoteViewSessionEndReason.PLAYER_DEATH, null);
        }
    }

    /**
     * Logs every session with SERVER_STOP, releases all tickets, then clears every session and
     * resets the cursor without sending packets.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (ViewSession session : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer player = event.getServer()
                    .m_6846_()
                    .m_11259_(session.viewerId);
            logSessionEnd(player, session, RemoteViewSessionEndReason.SERVER_STOP, null);
        }
        RemoteViewChunkTicketManager.releaseAll(event.getServer());
        SESSIONS.clear();
        sessionRoundRobinCursor = 0;
    }

    /**
     * Mutable per-viewer state: the chunk window and its queues, the entities the client holds
     * through this session, the sequence counters for flow control, and many diagnostic counters
     * that only the end-of-session logs read.
     */
    private static final class ViewSession {
        private final UUID sessionId;
        private final UUID viewerId;
        private final UUID viewId;
        private final RemoteViewSource source;
        private final RemoteViewHighSpeedPlanner.State streamState;
        private final long startedNanos;
        /**
         * Set once by markRemoteClientReady. Entity work and unloads in onServerTick wait until it
         * is set.
         */
        private boolean clientReady;
        private long clientReadyNanos;
        private long clientReadyDelayNanos;
        private long preReadyChunkQueueDeferrals;
        private long preReadyEntityTransportDeferrals;
        private long firstPayloadAckNanos;
        private long firstPayloadAckAfterReadyNanos;
        private long bootstrapCompletedNanos;
        /**
         * Governor counters taken at creation; the summary logs report current values minus these.
         */
        private final long generationDeferralsAtStart;
        private final long packetDeferralsAtStart;
        private final long currentTickGenerationDeferralsAtStart;
        private final long currentTickPacketDeferralsAtStart;
        /**
         * Viewer position that freezePlayer keeps the viewer at.
         */
        private final double playerX;
        private final double playerY;
        private final double playerZ;
        /**
         * Center and radius of the window the client last received; rebuildWindow compares each
         * new plan against these.
         */
        private ChunkPos center;
        private int radius;
        private RemoteViewStreamPlan streamPlan;
        private long priorityRetargets;
        private long fullWindowRebuilds;
        private long incrementalWindowShifts;
        private long priorityOnlyRetargets;
        private long cameraCriticalChunkPackets;
        private long predictiveChunkPackets;
        private long backgroundChunkPackets;
        private long backgroundPacketHeadroomDeferrals;
        private double maximumSpeedBlocksPerTick;
        private int maximumPredictionLeadChunks;
        private int maximumCameraCenterOffsetChunks;
        /**
         * Starts at Integer.MAX_VALUE so the first observed plan sets it.
         */
        private int minimumGuaranteedCameraCoverageRings = Integer.MAX_VALUE;
        private long predictionDecoupledTicks;
        /**
         * Window generation. The start packet sends 1, and each later window change increments it.
         */
        private int generation = 1;
        /**
         * Pre-incremented in sendTransform, so the first transform carries 1.
         */
        private int transformSequence;
        /**
         * Last payload sequence used, shared by chunk payloads and sendVanilla payloads.
         * Acknowledgements are checked against it.
         */
        private long payloadSequence;
        /**
         * Starts at -1 so that any acknowledgement of 0 or more counts as newer at first.
         */
        private long lastAcknowledgedPayloadSequence = -1L;
        private long inFlightChunkBytes;
        private int entityTrackingRefreshTicks;
        private int modEntityCorrectionTicks;
        private int remotePlayerHeartbeatTicks;
        private int remotePlayerHeartbeatCursor;
        /**
         * Out-of-window miss counts keyed by remote player UUID. Only the heartbeat raises them;
         * they are cleared when the player is seen again or leaves.
         */
        private final Map<UUID, Integer> remotePlayerOutOfWindowMisses = new HashMap<>();
        private int bootstrapStreamTicks;
        private long throttledChunkPackets;
        private long lastTransformSentNanos;
        private long maximumTransformGapNanos;
        private long lateTransformGaps;
        private long maximumChunkPrepareNanos;
        private long slowChunkPrepares;
        private long maximumEntityRefreshNanos;
        private long slowEntityRefreshes;
        private long periodicEntityRefreshPasses;
        private long periodicEntityRefreshCandidates;
        private long periodicEntityRefreshSnapshotBuilds;
        private long periodicEntityRefreshSharedSnapshotReuses;
        private long chunkEntityRefreshPasses;
        private long chunkEntityRefreshCandidates;
        private long modCorrectionPasses;
        private long modCorrectionCandidates;
        private long modCorrectionSnapshots;
        private long remotePlayerHeartbeatPasses;
        private long remotePlayerHeartbeatCandidates;
        private long remotePlayerHeartbeatSnapshots;
        private long remotePlayerHeartbeatRemovals;
        private long remotePlayerListLookupFallbackHits;
        private long routedRemotePlayerRemovalSuppressions;
        private long broadRemotePlayerRemovalDeferrals;
        private long maximumServerEntryNanos;
        private long lateServerEntries;
        private long maximumForceDroneTickNanos;
        private long slowForceDroneTicks;
        private long unsafeForcedTicksDeferred;
        private long maximumTicketUpdateNanos;
        private long slowTicketUpdates;
        private long maximumWindowRebuildNanos;
        private long slowWindowRebuilds;
        private long maximumPreTransformNanos;
        private long slowPreTransforms;
        private long maximumChunkQueueNanos;
        private long slowChunkQueues;
        private long maximumPostTransformNanos;
        private long slowPostTransforms;
        private long previousPostTransformNanos;
        private long lateMaximumServerEntryNanos;
        private long lateMaximumForceDroneTickNanos;
        private long lateMaximumTicketUpdateNanos;
        private long lateMaximumWindowRebuildNanos;
        private long lateMaximumPreTransformNanos;
        private long lateMaximumPreviousPostTransformNanos;
        private long lateGapsWithServerEntry;
        private long lateGapsWithForceDroneTick;
        private long lateGapsWithTicketUpdate;
        private long lateGapsWithWindowRebuild;
        private long lateGapsWithPreTransform;
        private long lateGapsWithPreviousPostTransform;
        private final RemoteViewUpstreamDiagnostics.SessionAggregate upstreamDiagnostics =
                new RemoteViewUpstreamDiagnostics.SessionAggregate();
        /**
         * The target window, as packed chunk keys.
         */
        private final Set<Long> requiredChunks = new HashSet<>();
        /**
         * Chunks delivered to the client and not yet forgotten. It may briefly hold chunks no
         * longer required, until their forget packet goes out.
         */
        private final Set<Long> sentChunks = new HashSet<>();
        /**
         * Entity ids this session has sent or paired for the viewer.
         */
        private final Set<Integer> trackedEntityIds = new HashSet<>();
        /**
         * Maps entity id to UUID for entities sent as explicit snapshots; used to retire old ids
         * and to check presence.
         */
        private final Map<Integer, UUID> explicitRemoteEntityUuids = new HashMap<>();
        /**
         * Ids of snapshot providers that do not use the vanilla supplement; the vanilla tracker
         * removal is skipped for them.
         */
        private final Set<Integer> snapshotOnlyEntityIds = new HashSet<>();
        private int explicitEntityPresenceTicks;
        private long explicitEntityPresencePasses;
        private long explicitEntityPresenceCandidates;
        private long explicitEntityPresenceRemovals;
        /**
         * Ids seen as trackable that still need a vanilla tracker update, usually because no
         * tracker entry existed yet.
         */
        private final Set<Integer> pendingEntityPairingIds = new HashSet<>();
        /**
         * Each priority class is a deque for order plus a set for membership. The set decides
         * membership, and deque entries without it are stale.
         */
        private final Set<Long> pendingCameraChunkSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> pendingCameraChunks = new ArrayDeque<>();
        private final Set<Long> pendingPredictiveChunkSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> pendingPredictiveChunks = new ArrayDeque<>();
        private final Set<Long> pendingBackgroundChunkSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> pendingBackgroundChunks = new ArrayDeque<>();
        /**
         * Chunks held back by a missing ticket or load, missing background headroom, or a failed
         * encode or send. They are drained back into pending on each streaming pass.
         */
        private final Set<Long> waitingForChunkLoadSet = new HashSet<>();
        private final ArrayDeque<ChunkPos> waitingForChunkLoad = new ArrayDeque<>();
        /**
         * Keeps pendingChunkUnloads free of duplicates.
         */
        private final Set<Long> queuedUnloadChunks = new HashSet<>();
        private final ArrayDeque<Long> pendingChunkUnloads = new ArrayDeque<>();
        /**
         * Unacknowledged chunk payloads in send order; their bytes are summed in
         * inFlightChunkBytes.
         */
        private final ArrayDeque<InFlightChunk> inFlightChunks = new ArrayDeque<>();

        /**
         * Snapshots the governor's denial counters and records the initial plan, so the summary
         * extremes include it.
         */
        private ViewSession(UUID sessionId, UUID viewerId, RemoteViewSource source,
                            double playerX, double playerY, double playerZ,
                            ChunkPos center, int radius, RemoteViewHighSpeedPlanner.State streamState,
                            RemoteViewStreamPlan streamPlan) {
            this.sessionId = sessionId;
            this.viewerId = viewerId;
            this.viewId = source.getViewId();
            this.source = source;
            this.streamState = streamState;
            this.startedNanos = System.nanoTime();
            this.generationDeferralsAtStart = RemoteViewServerLoadGovernor.deniedGenerationAdmissions();
            this.packetDeferralsAtStart = RemoteViewServerLoadGovernor.deniedChunkPacketAdmissions();
            this.currentTickGenerationDeferralsAtStart = RemoteViewServerLoadGovernor.currentTickGenerationDenials();
            this.currentTickPacketDeferralsAtStart = RemoteViewServerLoadGovernor.currentTickChunkPacketDenials();
            this.playerX = playerX;
            this.playerY = playerY;
            this.playerZ = playerZ;
            this.center = center;
            this.radius = radius;
            this.streamPlan = streamPlan;
            observeStreamPlan(streamPlan);
        }

        /**
         * Tracks the extremes seen across plans, using the largest per-axis chunk distance.
         * Example: center (10, 10), camera focus (12, 9), lead focus (15, 9) and radius 8 give a
         * lead of 3, a camera offset of 2 and guaranteed coverage of 8 - 2 = 6. A tick counts as
         * prediction-decoupled only when the lead is positive and the camera stays within one
         * chunk of the center.
         */
        private void observeStreamPlan(RemoteViewStreamPlan plan) {
            if (plan == null) {
                return;
            }
            maximumSpeedBlocksPerTick = Math.max(
                    maximumSpeedBlocksPerTick, Math.max(0.0D, plan.speedBlocksPerTick()));
            int leadChunks = Math.max(
                    Math.abs(plan.leadFocus().f_45578_ - plan.cameraFocus().f_45578_),
                    Math.abs(plan.leadFocus().f_45579_ - plan.cameraFocus().f_45579_));
            maximumPredictionLeadChunks = Math.max(maximumPredictionLeadChunks, leadChunks);
            int cameraCenterOffset = Math.max(
                    Math.abs(plan.center().f_45578_ - plan.cameraFocus().f_45578_),
                    Math.abs(plan.center().f_45579_ - plan.cameraFocus().f_45579_));
            maximumCameraCenterOffsetChunks = Math.max(
                    maximumCameraCenterOffsetChunks, cameraCenterOffset);
            int guaranteedCoverage = Math.max(0,
                    plan.radius() - cameraCenterOffset);
            minimumGuaranteedCameraCoverageRings = Math.min(
                    minimumGuaranteedCameraCoverageRings, guaranteedCoverage);
            if (leadChunks > 0 && cameraCenterOffset <= 1) {
                predictionDecoupledTicks += 1L;
            }
        }

        /**
         * Records maximums and slow counts for each phase before the transform. When the transform
         * gap was late (100 ms or more), it also records which phases were slow on that tick,
         * including the previous tick's post-transform time.
         */
        private void recordPreTransformPhases(long serverEntryNanos, long forceDroneTickNanos,
                long ticketUpdateNanos, long windowRebuildNanos, long preTransformNanos,
                long transformGapNanos) {
            maximumServerEntryNanos = Math.max(maximumServerEntryNanos, serverEntryNanos);
            if (serverEntryNanos >= LATE_SERVER_ENTRY_NANOS) {
                lateServerEntries++;
            }
            maximumForceDroneTickNanos = Math.max(maximumForceDroneTickNanos, forceDroneTickNanos);
            if (forceDroneTickNanos >= SLOW_SERVER_PHASE_NANOS) {
                slowForceDroneTicks++;
            }
            maximumTicketUpdateNanos = Math.max(maximumTicketUpdateNanos, ticketUpdateNanos);
            if (ticketUpdateNanos >= SLOW_SERVER_PHASE_NANOS) {
                slowTicketUpdates++;
            }
            maximumWindowRebuildNanos = Math.max(maximumWindowRebuildNanos, windowRebuildNanos);
            if (windowRebuildNanos >= SLOW_SERVER_PHASE_NANOS) {
                slowWindowRebuilds++;
            }
            maximumPreTransformNanos = Math.max(maximumPreTransformNanos, preTransformNanos);
            if (preTransformNanos >= SLOW_SERVER_PHASE_NANOS) {
                slowPreTransforms++;
            }
            if (transformGapNanos < LATE_TRANSFORM_GAP_NANOS) {
                return;
            }
            lateMaximumServerEntryNanos = Math.max(lateMaximumServerEntryNanos, serverEntryNanos);
            lateMaximumForceDroneTickNanos = Math.max(lateMaximumForceDroneTickNanos, forceDroneTickNanos);
            lateMaximumTicketUpdateNanos = Math.max(lateMaximumTicketUpdateNanos, ticketUpdateNanos);
            lateMaximumWindowRebuildNanos = Math.max(lateMaximumWindowRebuildNanos, windowRebuildNanos);
            lateMaximumPreTransformNanos = Math.max(lateMaximumPreTransformNanos, preTransformNanos);
            // previousPostTransformNanos comes from the previous tick, because recordPostTransform
            // runs after this call.
            lateMaximumPreviousPostTransformNanos =
                    Math.max(lateMaximumPreviousPostTransformNanos, previousPostTransformNanos);
            if (serverEntryNanos >= LATE_SERVER_ENTRY_NANOS) {
                lateGapsWithServerEntry++;
            }
            if (forceDroneTickNanos >= SLOW_SERVER_PHASE_NANOS) {
                lateGapsWithForceDroneTick++;
            }
            if (ticketUpdateNanos >= SLOW_SERVER_PHASE_NANOS) {
                lateGapsWithTicketUpdate++;
            }
            if (windowRebuildNanos >= SLOW_SERVER_PHASE_NANOS) {
                lateGapsWithWindowRebuild++;
            }
            if (preTransformNanos >= SLOW_SERVER_PHASE_NANOS) {
                lateGapsWithPreTransform++;
            }
            if (previousPostTransformNanos >= SLOW_SERVER_PHASE_NANOS) {
                lateGapsWithPreviousPostTransform++;
            }
        }

        private void recordChunkQueue(long nanos) {
            maximumChunkQueueNanos = Math.max(maximumChunkQueueNanos, nanos);
            if (nanos >= SLOW_SERVER_PHASE_NANOS) {
                slowChunkQueues++;
            }
        }

        /**
         * Also keeps this time for the next tick's late-gap attribution.
         */
        private void recordPostTransform(long nanos) {
            maximumPostTransformNanos = Math.max(maximumPostTransformNanos, nanos);
            if (nanos >= SLOW_SERVER_PHASE_NANOS) {
                slowPostTransforms++;
            }
            previousPostTransformNanos = nanos;
        }
    }

    /**
     * A chunk payload that was encoded but not yet sent; its sequence is committed only by
     * dispatchChunk.
     */
    private record PreparedChunk(
            long sequence,
            RemoteViewPayloadS2CPacket payload,
            int payloadBytes) {
    }

    /**
     * Acknowledgement bookkeeping for one sent chunk payload: its sequence and byte size.
     */
    private record InFlightChunk(long sequence, int payloadBytes) {
    }
}
