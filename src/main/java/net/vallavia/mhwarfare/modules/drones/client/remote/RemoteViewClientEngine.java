/*
 * Runs a second client-side world that renders a remote camera view alongside the player's own
 * world. begin builds, or takes back from the parked standby, a ClientLevel and LevelRenderer.
 * Network handlers then feed window moves, camera transforms, vanilla packets and explicit entity
 * snapshots, which tick applies from a queue within a time budget while Minecraft's level and
 * renderer fields briefly point at the remote ones. Rendering goes through enterRenderScope and
 * exitRenderScope, which swap the same context plus the camera entity and drive renderer liveness
 * recovery. All state sits in static fields shared by every entry point; end parks the remote
 * world for reuse, while forceClose disposes it.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.RemoteExplosionVisualManager;
import net.vallavia.mhwarfare.modules.drones.mixin.ClientPacketListenerAccessor;
import net.vallavia.mhwarfare.modules.drones.mixin.MinecraftAccessor;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewPayloadAckC2SPacket;
import net.vallavia.mhwarfare.modules.drones.physics.FixedDroneCameraMounts;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteEntityInterpolationContext;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewConstants;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionDiagnostics;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemotePacketKind;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Static-only engine: the private constructor blocks instances, and the single set of static
 * fields means at most one active session and one parked standby world exist at a time.
 */
public final class RemoteViewClientEngine {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Hard cap on queue entries handled in one drain, counting window moves as well as payloads,
     * applied on top of the pacing policy's time deadline.
     */
    private static final int MAX_REMOTE_PAYLOADS_PER_TICK = 96;
    /**
     * Reference budget of 8 ms used only by the maximum-drain summary to report how far the
     * slowest drain overshot; the live deadline comes from RemoteViewClientPacingPolicy.
     */
    private static final long MAX_REMOTE_PAYLOAD_BUDGET_NANOS = 8_000_000L;
    /**
     * A heavy terrain payload whose apply takes at least 15 ms ends the current drain and starts a
     * terrain cooldown.
     */
    private static final long SLOW_TERRAIN_PAYLOAD_NANOS = 15_000_000L;
    /**
     * 15 ms threshold reused for slow ticks, slow begin calls and slow render context phases, and
     * as the divisor that turns a slow terrain apply into cooldown ticks.
     */
    private static final long SLOW_CLIENT_TICK_NANOS = 15_000_000L;
    /**
     * A render scope lasting at least 50 ms counts as slow and is recorded as a RENDER hitch.
     */
    private static final long SLOW_REMOTE_RENDER_NANOS = 50_000_000L;
    /**
     * Gaps of at least 100 ms between consecutive render scope starts count as late and become
     * RENDER_GAP hitch samples.
     */
    private static final long LATE_REMOTE_RENDER_GAP_NANOS = 100_000_000L;
    /**
     * Full renderer refreshes at or above 15 ms are counted as slow in the pacing summary.
     */
    private static final long SLOW_RENDERER_REFRESH_NANOS = 15_000_000L;
    /**
     * Number of slowest hitch samples kept per session, in descending duration order.
     */
    private static final int MAX_CLIENT_HITCH_SAMPLES = 8;
    /**
     * Upper bound on the cooldown a slow terrain apply can impose, so even a very slow chunk
     * blocks heavy terrain for at most two drains.
     */
    private static final int MAX_SLOW_TERRAIN_COOLDOWN_TICKS = 2;
    /**
     * Delay in diagnostic ticks between initial terrain watchdog checks once the first chunk is
     * accepted.
     */
    private static final int INITIAL_TERRAIN_REFRESH_WATCHDOG_TICKS = 40;
    /**
     * Ticks a dead non-player living entity may stay before removeFinishedRemoteDeaths discards
     * it.
     */
    private static final int REMOTE_DEATH_CLEANUP_TICKS = 24;

    /**
     * Non-null exactly while a session is active; every network entry point compares its packet
     * session against it through isSession.
     */
    private static UUID sessionId;
    private static UUID viewId;
    /**
     * The remote world and its renderer; both are null between sessions and are moved to the
     * standby fields when a session is parked.
     */
    private static ClientLevel remoteLevel;
    private static LevelRenderer remoteRenderer;
    /**
     * Parked level and renderer kept after end so a later begin with the same dimension and radii
     * skips construction; reuse clears these references without closing anything.
     */
    private static ClientLevel remoteStandbyLevel;
    private static LevelRenderer remoteStandbyRenderer;
    private static ResourceKey<Level> remoteStandbyDimension;
    /**
     * Radii the standby was built with; -1 means no standby, which can never equal a clamped
     * request.
     */
    private static int remoteStandbyRadius = -1;
    private static int remoteStandbyCacheRadius = -1;
    private static long remoteStandbyParkedNanos;
    private static long remoteStandbyParks;
    private static long remoteStandbyReuses;
    private static long remoteStandbyDiscards;
    /**
     * Renderer currently being initialized inside begin, plus the distance resolveRenderDistance
     * must report for it; both are set only around initializeRenderer.
     */
    private static LevelRenderer initializingRemoteRenderer;
    private static int initializingRemoteRenderDistance = -1;
    /**
     * Counts resolveRenderDistance calls answered with the construction distance; reported in the
     * first render summary.
     */
    private static int constructionRenderDistanceOverrides;
    /**
     * Entity used as Minecraft's camera while rendering the remote world; it receives server
     * transforms through acceptTransform and has tickSmoothing called once per tick.
     */
    private static RemoteCameraAnchor cameraAnchor;
    // Latest camera position from a server transform, used to capture the
    // primary view camera offset.
    @Nullable
    private static Vec3 latestAuthoritativeCameraPosition;
    /**
     * Holds the previous and current camera-to-entity offset captured from server snapshots;
     * advanced once per tick and cleared on begin, park and close so offsets never cross sessions.
     */
    private static final PrimaryViewRenderSyncMath.OffsetTimeline PRIMARY_CAMERA_OFFSET_TIMELINE =
            new PrimaryViewRenderSyncMath.OffsetTimeline();
    /**
     * RemotePlayer inside the remote world that copies the local player each tick.
     */
    private static RemotePlayer viewerMirror;
    /**
     * Renderer and size last passed to the offscreen resize, so repeated calls for the same target
     * skip the resize.
     */
    private static LevelRenderer offscreenSizedRenderer;
    private static int offscreenRendererWidth = -1;
    private static int offscreenRendererHeight = -1;

    /**
     * Active stream window: chunks whose coordinates differ from center by at most radius on both
     * axes are accepted.
     */
    private static ChunkPos center;
    private static int radius = -1;
    /**
     * Radius the remote level's chunk storage was given; during a session it only grows and is at
     * least radius plus the guard rings.
     */
    private static int cacheRadius = -1;
    /**
     * Window generation; moves carrying a lower generation are ignored so late packets cannot move
     * the window back.
     */
    private static int generation = -1;
    /**
     * Highest camera transform sequence accepted, -1 before the first one.
     */
    private static int transformSequence = -1;
    /**
     * Highest payload sequence consumed, whether applied, dropped as stale or carrying no packet;
     * the acknowledgement sent to the server reports this value.
     */
    private static long payloadSequence = -1L;
    /**
     * Last sequence sent in an acknowledgement, so each tick sends at most one and only when
     * payloadSequence has moved.
     */
    private static long lastAcknowledgedPayloadSequence = -1L;
    /**
     * Chunk packet counters: received includes stale skips, accepted chunks were found in the
     * level after applying, rejected ones were not.
     */
    private static int receivedChunks;
    private static int acceptedChunks;
    private static int rejectedChunks;
    private static boolean receivedInitialTerrain;
    /**
     * Watchdog armed by the first accepted chunk and disarmed when chunks render, when a stall
     * begins or by logTerrainState; its next check tick stays at Integer.MAX_VALUE until armed.
     */
    private static boolean initialTerrainRefreshWatchdogArmed;
    private static int nextInitialTerrainRefreshCheckTick;
    private static long initialTerrainRefreshFallbacks;
    /**
     * A full renderer refresh request waiting for the next render scope; only the first reason
     * given is kept until it runs.
     */
    private static boolean rendererRefreshPending;
    private static String rendererRefreshReason;
    /**
     * Set by the liveness check to ask the next render scope to mark one wave of camera-local
     * sections dirty.
     */
    private static boolean rendererDirtyRecoveryPending;
    /**
     * Diagnostic tick until which the manual dirty budget is requested in backoff mode after a
     * slow compile.
     */
    private static int manualCompileBackoffUntil;
    private static int nextRendererTraversalRecoveryTick;
    private static long rendererTraversalRecoveries;
    private static long slowCompileSamples;
    private static long maximumCompileNanos;
    /**
     * Number of waves the camera-local recovery splits its chunks into; a full cycle marks each
     * wave once.
     */
    private static final int WATCHDOG_WAVES = 5;
    /**
     * Per-wave count of candidate sections already marked, so repeated passes over the same wave
     * move on; reset when the camera chunk changes.
     */
    private static final int[] dirtySectionCursors = new int[WATCHDOG_WAVES];
    private static ChunkPos dirtyCursorCenter;
    /**
     * Liveness state for one stall: a stall starts when cached terrain around the camera is ready
     * but nothing renders, and ends after four consecutive ticks with rendered chunks or when the
     * stall preconditions stop holding.
     */
    private static boolean rendererStallActive;
    private static boolean rendererDirtyRecoveryIssuedForStall;
    private static int rendererStallStartedTick;
    private static int rendererZeroTerrainTicks;
    private static int rendererHealthyTicks;
    private static int rendererProgressiveWaveIndex;
    private static int rendererRecoveryCyclesForStall;
    private static int nextRendererDirtyRecoveryTick;
    private static long rendererLivenessStalls;
    private static long rendererLivenessRecoveries;
    private static long rendererDirtyRecoveryAttempts;
    private static long rendererDirtySectionsMarked;
    private static long rendererLivenessFallbacks;
    private static long rendererProgressiveRecoveryCycles;
    private static long inFlightFullRendererRefreshes;
    private static int maximumRendererZeroTerrainTicks;
    private static int maximumRendererRecoveryLatencyTicks;
    private static long maximumRendererDirtyRecoveryNanos;
    /**
     * Remote ticks since begin; the clock for watchdogs, backoffs, recovery scheduling and hitch
     * samples.
     */
    private static int diagnosticTicks;
    /**
     * Mixed queue of window moves and payloads; window moves are kept at the head and payloads
     * appended in arrival order.
     */
    private static final ArrayDeque<PendingRemoteOperation> pendingRemoteOperations = new ArrayDeque<>();
    /**
     * Sum of payloadBytes of queued payloads, lowered, never below zero, when a payload leaves the
     * queue or is converted to stale terrain.
     */
    private static long pendingRemotePayloadBytes;
    /**
     * Remaining drains during which heavy terrain may not be applied after a slow terrain payload.
     */
    private static int terrainApplyCooldownTicks;
    /**
     * Duration of the last timed tick; fed to the pacing policy to size the next drain budget.
     */
    private static long previousClientTickNanos;
    private static long staleTerrainPayloadsSkipped;
    private static long coalescedWindowMoves;
    private static int peakPendingRemotePayloads;
    private static long peakPendingRemotePayloadBytes;
    private static long appliedTerrainPayloads;
    private static long slowTerrainPayloads;
    private static long maximumTerrainApplyNanos;
    private static long maximumClientTickNanos;
    private static long slowClientTicks;
    private static long lastRemoteRenderStartedNanos;
    private static long renderScopeStartedNanos;
    private static long maximumRemoteRenderNanos;
    private static long slowRemoteRenders;
    private static long maximumRemoteRenderGapNanos;
    private static long lateRemoteRenderGaps;
    private static long maximumRendererRefreshNanos;
    private static long slowRendererRefreshes;
    private static long diagnosticSessionStartedNanos;
    private static long sessionBeginTotalNanos;
    private static long sessionBeginRendererConstructionNanos;
    private static long sessionBeginResourceReloadNanos;
    private static long sessionBeginLevelConstructionNanos;
    private static long sessionBeginRendererInitializationNanos;
    private static long maximumPayloadDrainNanos;
    private static boolean lastPayloadDrainHadOperations;
    private static int lastPayloadDrainAppliedOperations;
    private static int lastPayloadDrainTerrainOperations;
    private static int lastPayloadDrainEntityOperations;
    private static int lastPayloadDrainHeavyTerrainOperations;
    private static int lastPayloadDrainWindowMoves;
    private static int lastPayloadDrainQueueBefore;
    private static int lastPayloadDrainQueueAfter;
    private static long lastPayloadDrainBytesBefore;
    private static long lastPayloadDrainBytesAfter;
    private static long lastPayloadDrainTerrainApplyNanos;
    private static long lastPayloadDrainEntityApplyNanos;
    private static long lastPayloadDrainWindowMoveNanos;
    private static long lastPayloadDrainSlowestPayloadNanos;
    @Nullable
    private static RemotePacketKind lastPayloadDrainSlowestKind;
    private static long lastPayloadDrainSlowestWindowMoveNanos;
    private static boolean lastPayloadDrainStoppedByBudget;
    private static boolean maximumPayloadDrainHadOperations;
    private static int maximumPayloadDrainAppliedOperations;
    private static int maximumPayloadDrainTerrainOperations;
    private static int maximumPayloadDrainEntityOperations;
    private static int maximumPayloadDrainHeavyTerrainOperations;
    private static int maximumPayloadDrainWindowMoves;
    private static int maximumPayloadDrainQueueBefore;
    private static int maximumPayloadDrainQueueAfter;
    private static long maximumPayloadDrainBytesBefore;
    private static long maximumPayloadDrainBytesAfter;
    private static long maximumPayloadDrainTerrainApplyNanos;
    private static long maximumPayloadDrainEntityApplyNanos;
    private static long maximumPayloadDrainWindowMoveNanos;
    private static long maximumPayloadDrainSlowestPayloadNanos;
    @Nullable
    private static RemotePacketKind maximumPayloadDrainSlowestKind;
    private static long maximumPayloadDrainSlowestWindowMoveNanos;
    private static boolean maximumPayloadDrainStoppedByBudget;
    private static long maximumRemoteLightTickNanos;
    private static long maximumRemoteEntityTickNanos;
    private static long maximumRemoteLevelEntityTickNanos;
    private static long maximumRemoteDeathCleanupNanos;
    private static long maximumRemoteViewerMirrorNanos;
    private static long maximumRemoteEntityDetailSessionAgeNanos;
    private static int maximumRemoteEntityDetailTick;
    private static int maximumRemoteEntityScannedEntities;
    private static int maximumRemoteEntityLivingEntities;
    private static int maximumRemoteEntityFinishedDeaths;
    private static int maximumRemoteEntityExplicitEntities;
    private static int maximumRemoteEntityProvisionalEntities;
    private static int maximumRemoteEntityLoadedChunks;
    private static int maximumRemoteEntityCenterX;
    private static int maximumRemoteEntityCenterZ;
    private static int currentDeathCleanupScannedEntities;
    private static int currentDeathCleanupLivingEntities;
    private static int currentDeathCleanupFinishedDeaths;
    private static long maximumRemoteRendererTickNanos;
    private static long maximumRenderContextEnterNanos;
    private static long maximumRenderBodyNanos;
    private static long maximumRenderContextExitNanos;
    private static long currentRenderContextEnterNanos;
    private static long currentRendererRefreshNanos;
    private static boolean collectingFirstRenderDetails;
    private static boolean firstRenderDetailsCaptured;
    private static int firstRenderDetailCallbacks;
    private static int firstRenderTick;
    private static int firstRenderAcceptedChunks;
    private static int firstRenderLoadedChunks;
    private static int firstRenderQueuedOperations;
    private static long firstRenderQueuedBytes;
    private static long firstDetailedRenderBodyNanos;
    private static long firstPrepareCullFrustumNanos;
    private static long firstLevelRendererRenderNanos;
    private static long firstSetupRenderNanos;
    private static long firstCompileChunksNanos;
    private static long firstRenderSkyNanos;
    private static long firstRenderCloudsNanos;
    private static long disposalTotalNanos;
    private static long disposalLightDrainNanos;
    private static long disposalChunkDropNanos;
    private static long disposalRendererDetachNanos;
    private static long disposalRendererCloseNanos;
    /**
     * Slowest hitches of the session sorted by descending duration; only the first
     * clientHitchSampleCount entries are filled.
     */
    private static final ClientHitchSample[] clientHitchSamples =
            new ClientHitchSample[MAX_CLIENT_HITCH_SAMPLES];
    private static int clientHitchSampleCount;
    /**
     * Packed positions of chunks accepted into the remote level and not yet forgotten; used for
     * render filtering and to unload chunks on disposal.
     */
    private static final Set<Long> loadedRemoteChunks = new HashSet<>();
    /**
     * Entity ids owned by snapshot-provider entities, with a UUID index for them; duplicate
     * vanilla add packets for these ids are dropped.
     */
    private static final Set<Integer> explicitRemoteEntityIds = new HashSet<>();
    private static final Map<UUID, Integer> explicitRemoteEntityIdsByUuid = new HashMap<>();
    /**
     * Ids of entities built from explicit snapshots that are not snapshot providers; a later
     * vanilla add for the same id replaces them.
     */
    private static final Set<Integer> provisionalRemoteEntityIds = new HashSet<>();
    /**
     * Minecraft's level, renderer and camera saved by enterRenderScope and put back by
     * exitRenderScope.
     */
    private static ClientLevel renderSavedLevel;
    private static LevelRenderer renderSavedLevelRenderer;
    private static Entity renderSavedCamera;
    private static boolean renderScopeActive;
    /**
     * Counters for players appended to the render list by mergeRemotePlayersIntoRenderIterable and
     * for snapshot corrections skipped on existing players; reported at session close.
     */
    private static long remotePlayerRenderStorageFallbackCalls;
    private static long remotePlayerRenderStorageFallbackInsertions;
    private static int maximumRemotePlayerRenderStorageFallbackPerCall;
    private static long remotePlayerSnapshotCreates;
    private static long remotePlayerExistingTransformSkips;
    private static double maximumRemotePlayerSnapshotDistanceDelta;
    private static double maximumRemotePlayerSnapshotVerticalDelta;

    private RemoteViewClientEngine() {
    }

    /**
     * Extra chunk rings allocated around the stream radius, read from config on each call and
     * passed with bounds 0 and 4 through Mth.m_14045_, so a config change affects the next begin
     * or window move.
     */
    private static int cacheGuardRings() {
        return Mth.m_14045_(MHWarfareConfig.CLIENT.remoteViewCacheGuardRings.get(), 0, 4);
    }

    // Whether routine Remote View telemetry is logged at INFO level.
    private static boolean verboseLogging() {
        return MHWarfareConfig.CLIENT.verboseRemoteViewLogging.get();
    }

    /**
     * Builds or reuses the remote world for a new session, initializes a new renderer under a
     * swapped context, resets all per-session state and signals ClientDroneFpvManager. A failure
     * before construction reports onRemoteSessionFailed and leaves existing state untouched. Each
     * construction phase is timed for the hitch summary.
     */
    public static void begin(UUID newSessionId, UUID newViewId, ResourceLocation dimensionId, int newGeneration,
                             ChunkPos newCenter, int requestedRadius, Vec3 position, Vec3 velocity,
                             float yaw, float pitch, float roll) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel mainLevel = minecraft.f_91073_;
        ClientPacketListener connection = minecraft.m_91403_();
        // Without a main level or connection there is nothing to copy settings from or to hand to
        // the new ClientLevel, so the session is reported failed.
        if (mainLevel == null || connection == null) {
            ClientDroneFpvManager.onRemoteSessionFailed();
            return;
        }

        ResourceKey<Level> dimension = mainLevel.m_46472_();
        // The remote level is built with the client's current dimension key, so a request for
        // another dimension is refused instead of being rendered in the wrong one.
        if (!dimension.m_135782_().equals(dimensionId)) {
            LOGGER.error("Remote View dimension {} differs from the active client dimension {}",
                    dimensionId, dimension.m_135782_());
            ClientDroneFpvManager.onRemoteSessionFailed();
            return;
        }

        long beginStartedNanos = System.nanoTime();
        // Worked example: if clampViewDistance returns 8 and two guard rings are configured,
        // streaming covers 8 rings while the level caches 10, and a standby built for 8 and 10 in
        // this dimension is reused.
        int safeRadius = RemoteViewConstants.clampViewDistance(requestedRadius);
        int allocatedRadius = safeRadius + cacheGuardRings();
        boolean reuseRemoteStandby =
                canReuseRemoteStandby(dimension, safeRadius, allocatedRadius);
        long rendererConstructionNanos = 0L;
        long resourceReloadNanos = 0L;
        long levelConstructionNanos = 0L;
        long rendererInitializationNanos = 0L;

        LevelRenderer renderer;
        ClientLevel level;
        if (reuseRemoteStandby) {
            // Reuse the parked renderer and level; their world was cleared
            // when they were parked.
            renderer = remoteStandbyRenderer;
            level = remoteStandbyLevel;
            // Age in milliseconds since parking, or -1 when no park time was recorded; only
            // logged.
            double standbyAgeMs = remoteStandbyParkedNanos <= 0L
                    ? -1.0D
                    : Math.max(0L, System.nanoTime() - remoteStandbyParkedNanos) / 1_000_000.0D;
            // Standby references are cleared before use so a later discardRemoteStandby cannot
            // close the renderer this session now owns.
            clearRemoteStandbyReferences();
            remoteStandbyReuses++;
            syncEnvironment(level, mainLevel);
            // Passes the new window center to the level's m_7726_() object; the reused level keeps
            // its old cache radius, which canReuseRemoteStandby already required to match.
            level.m_7726_().m_104459_(newCenter.f_45578_, newCenter.f_45579_);
            LOGGER.info("Remote View warm renderer reused: session={}, view={}, center=[{}, {}], radius={}, cacheRadius={}, standbyAgeMs={}, reuseCount={}",
                    newSessionId, newViewId, newCenter.f_45578_, newCenter.f_45579_,
                    safeRadius, allocatedRadius, standbyAgeMs, remoteStandbyReuses);
        } else {
            // Fresh build: any previous session is closed and any non-matching standby disposed
            // before the new renderer and level are created.
            closeInternal();
            discardRemoteStandby();
            long phaseStartedNanos = System.nanoTime();
            renderer = new LevelRenderer(minecraft, minecraft.m_91290_(),
                    minecraft.m_167982_(), minecraft.m_91269_());
            rendererConstructionNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            phaseStartedNanos = System.nanoTime();
            renderer.m_6213_(minecraft.m_91098_());
            resourceReloadNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            phaseStartedNanos = System.nanoTime();
            // Difficulty is copied from the main level, with NORMAL as fallback when it reports
            // none.
            ClientLevel.ClientLevelData levelData = new ClientLevel.ClientLevelData(
                    mainLevel.m_46791_() != null ? mainLevel.m_46791_() : Difficulty.NORMAL,
                    false, false);
            levelData.m_104849_(mainLevel.m_46467_());
            levelData.m_104863_(mainLevel.m_46468_());
            // allocatedRadius is passed for both distance arguments of the new ClientLevel, which
            // is bound to the live connection and to the new renderer.
            level = new ClientLevel(connection, levelData, dimension,
                    mainLevel.m_204156_(), allocatedRadius, allocatedRadius,
                    minecraft::m_91307_, renderer, false, 0L);
            levelConstructionNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            syncEnvironment(level, mainLevel);
            // Hands allocatedRadius to the level's m_7726_() object, the same call moveWindow
            // makes when the cache radius grows, then centres it on the window.
            level.m_7726_().m_104416_(allocatedRadius);
            level.m_7726_().m_104459_(newCenter.f_45578_, newCenter.f_45579_);
        }

        // A fresh anchor is made on both paths, so a reused world never carries over the previous
        // session's camera.
        RemoteCameraAnchor anchor = new RemoteCameraAnchor(level, newViewId, position,
                velocity, yaw, pitch, roll);
        // Only a new renderer is initialized; a reused one was never detached from its level when
        // parked. While initializing, resolveRenderDistance reports safeRadius for this renderer,
        // and the finally block clears that override even if initialization throws.
        if (!reuseRemoteStandby) {
            long phaseStartedNanos = System.nanoTime();
            initializingRemoteRenderer = renderer;
            initializingRemoteRenderDistance = safeRadius;
            try {
                initializeRenderer(minecraft, mainLevel, level, renderer, anchor);
            } finally {
                initializingRemoteRenderer = null;
                initializingRemoteRenderDistance = -1;
            }
            rendererInitializationNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
        }

        // Session fields are published only after construction succeeded, so isReady and isSession
        // stay false while begin is still building.
        sessionId = newSessionId;
        viewId = newViewId;
        remoteLevel = level;
        remoteRenderer = renderer;
        cameraAnchor = anchor;
        latestAuthoritativeCameraPosition = position;
        // Clearing the offset timeline keeps the previous session's camera-to-entity offset from
        // correcting this session's model.
        PRIMARY_CAMERA_OFFSET_TIMELINE.clear();
        // Forgetting the last offscreen size forces the next resize call to apply to this renderer
        // even if the target size is unchanged.
        offscreenSizedRenderer = null;
        offscreenRendererWidth = -1;
        offscreenRendererHeight = -1;
        viewerMirror = null;
        center = newCenter;
        radius = safeRadius;
        cacheRadius = allocatedRadius;
        generation = newGeneration;
        // -1 lets the first transform through with an interval of one tick.
        transformSequence = -1;
        manualCompileBackoffUntil = 0;
        nextRendererTraversalRecoveryTick = 0;
        rendererTraversalRecoveries = 0L;
        slowCompileSamples = 0L;
        maximumCompileNanos = 0L;
        // Recovery cursors, counters and first-render capture restart for every session, including
        // one on a reused standby.
        Arrays.fill(dirtySectionCursors, 0);
        dirtyCursorCenter = null;
        payloadSequence = -1L;
        lastAcknowledgedPayloadSequence = -1L;
        receivedChunks = 0;
        acceptedChunks = 0;
        rejectedChunks = 0;
        receivedInitialTerrain = false;
        initialTerrainRefreshWatchdogArmed = false;
        // The watchdog check tick is held at Integer.MAX_VALUE until the first accepted chunk arms
        // it.
        nextInitialTerrainRefreshCheckTick = Integer.MAX_VALUE;
        initialTerrainRefreshFallbacks = 0L;
        rendererRefreshPending = false;
        rendererRefreshReason = null;
        rendererDirtyRecoveryPending = false;
        rendererStallActive = false;
        rendererDirtyRecoveryIssuedForStall = false;
        rendererStallStartedTick = -1;
        rendererZeroTerrainTicks = 0;
        rendererHealthyTicks = 0;
        rendererProgressiveWaveIndex = 0;
        rendererRecoveryCyclesForStall = 0;
        nextRendererDirtyRecoveryTick = 0;
        rendererLivenessStalls = 0L;
        rendererLivenessRecoveries = 0L;
        rendererDirtyRecoveryAttempts = 0L;
        rendererDirtySectionsMarked = 0L;
        rendererLivenessFallbacks = 0L;
        rendererProgressiveRecoveryCycles = 0L;
        inFlightFullRendererRefreshes = 0L;
        maximumRendererZeroTerrainTicks = 0;
        maximumRendererRecoveryLatencyTicks = 0;
        maximumRendererDirtyRecoveryNanos = 0L;
        diagnosticTicks = 0;
        remotePlayerRenderStorageFallbackCalls = 0L;
        remotePlayerRenderStorageFallbackInsertions = 0L;
        maximumRemotePlayerRenderStorageFallbackPerCall = 0;
        remotePlayerSnapshotCreates = 0L;
        remotePlayerExistingTransformSkips = 0L;
        maximumRemotePlayerSnapshotDistanceDelta = 0.0D;
        maximumRemotePlayerSnapshotVerticalDelta = 0.0D;
        collectingFirstRenderDetails = false;
        firstRenderDetailsCaptured = false;
        firstRenderDetailCallbacks = 0;
        firstRenderTick = 0;
        firstRenderAcceptedChunks = 0;
        firstRenderLoadedChunks = 0;
        firstRenderQueuedOperations = 0;
        firstRenderQueuedBytes = 0L;
        firstDetailedRenderBodyNanos = 0L;
        firstPrepareCullFrustumNanos = 0L;
        firstLevelRendererRenderNanos = 0L;
        firstSetupRenderNanos = 0L;
        firstCompileChunksNanos = 0L;
        firstRenderSkyNanos = 0L;
        firstRenderCloudsNanos = 0L;
        // The diagnostic clock starts at the moment begin was entered, so session ages in hitch
        // samples include construction time.
        diagnosticSessionStartedNanos = beginStartedNanos;
        sessionBeginRendererConstructionNanos = rendererConstructionNanos;
        sessionBeginResourceReloadNanos = resourceReloadNanos;
        sessionBeginLevelConstructionNanos = levelConstructionNanos;
        sessionBeginRendererInitializationNanos = rendererInitializationNanos;
        sessionBeginTotalNanos = Math.max(0L, System.nanoTime() - beginStartedNanos);
        // sessionId was already set above, which recordClientHitch requires; a begin taking 15 ms
        // or more is stored as a BEGIN sample with its four construction phases as components.
        if (sessionBeginTotalNanos >= SLOW_CLIENT_TICK_NANOS) {
            recordClientHitch(ClientHitchPhase.BEGIN, sessionBeginTotalNanos,
                    rendererConstructionNanos, resourceReloadNanos,
                    levelConstructionNanos, rendererInitializationNanos);
        }

        // Diagnostics and the transform mailbox are opened before the FPV manager is told the
        // session is ready.
        RemoteViewMotionDiagnostics.beginSession(newSessionId);
        RemoteViewTransformMailbox.beginSession(newSessionId);
        ClientDroneFpvManager.onRemoteSessionReady(newViewId);
        LOGGER.info("Remote View client world created: session={}, view={}, center=[{}, {}], streamRadius={}, cacheRadius={}",
                newSessionId, newViewId, newCenter.f_45578_, newCenter.f_45579_,
                safeRadius, allocatedRadius);
    }

    /**
     * Points Minecraft's level, renderer and camera at the remote world while the renderer is
     * handed the remote level, then restores them in a finally block even on failure. With no
     * saved camera the local player becomes the camera, and the m_91290_() object is pointed back
     * at the main level, as exitRenderScope and disposal also do.
     */
    private static void initializeRenderer(Minecraft minecraft, ClientLevel mainLevel, ClientLevel level,
                                           LevelRenderer renderer, RemoteCameraAnchor anchor) {
        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        ClientLevel savedLevel = minecraft.f_91073_;
        LevelRenderer savedRenderer = accessor.mhdrones$getLevelRenderer();
        Entity savedCamera = minecraft.m_91288_();
        try {
            minecraft.f_91073_ = level;
            accessor.mhdrones$setLevelRenderer(renderer);
            minecraft.m_91118_(anchor);
            renderer.m_109701_(level);
        } finally {
            minecraft.f_91073_ = savedLevel;
            accessor.mhdrones$setLevelRenderer(savedRenderer);
            if (savedCamera != null) {
                minecraft.m_91118_(savedCamera);
            } else if (minecraft.f_91074_ != null) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            minecraft.m_91290_().m_114406_(mainLevel);
        }
    }

    /**
     * Applies a window move: ignored for another session, without a remote level, or for an older
     * generation, while an equal generation is applied again. Example: at generation 5, a move
     * tagged 4 is dropped and one tagged 5 or 6 is applied.
     */
    public static void moveWindow(UUID packetSessionId, int newGeneration, ChunkPos newCenter, int requestedRadius) {
        if (!isSession(packetSessionId) || remoteLevel == null) {
            return;
        }
        if (newGeneration < generation) {
            return;
        }

        int safeRadius = RemoteViewConstants.clampViewDistance(requestedRadius);
        // Example with two guard rings: at cacheRadius 10 a move to radius 12 needs 14, so the
        // cache grows and a full refresh is queued; a later move back to radius 6 needs 8 and
        // leaves the cache at 14.
        int requiredCacheRadius = safeRadius + cacheGuardRings();
        // The cache only ever grows, so oscillating moves do not drop and
        // rebuild cached chunks.
        if (requiredCacheRadius > cacheRadius) {
            remoteLevel.m_7726_().m_104416_(requiredCacheRadius);
            cacheRadius = requiredCacheRadius;
            if (remoteRenderer != null) {
                scheduleRendererFullRefresh("CACHE_EXPANSION");
            }
        }
        // The window center moves on every accepted call, whether or not the cache grew.
        remoteLevel.m_7726_().m_104459_(newCenter.f_45578_, newCenter.f_45579_);
        center = newCenter;
        radius = safeRadius;
        generation = newGeneration;
    }

    /**
     * Queues a window move ahead of all queued payloads after dropping every older queued move, so
     * only the newest move runs and it runs before earlier terrain is re-checked against the
     * window. Example: [move g3, chunk A, chunk B] plus a move g4 becomes [move g4, chunk A, chunk
     * B], with one coalesced move counted. The generation check compares with the applied
     * generation, and moveWindow repeats it at drain time.
     */
    public static void enqueueWindowMove(UUID packetSessionId, int newGeneration, ChunkPos newCenter,
                                         int requestedRadius) {
        if (!isSession(packetSessionId) || newCenter == null || newGeneration < generation) {
            return;
        }
        int safeRadius = RemoteViewConstants.clampViewDistance(requestedRadius);
        Iterator<PendingRemoteOperation> iterator = pendingRemoteOperations.iterator();
        while (iterator.hasNext()) {
            PendingRemoteOperation operation = iterator.next();
            if (operation instanceof PendingWindowMove) {
                iterator.remove();
                coalescedWindowMoves++;
            }
        }
        pendingRemoteOperations.addFirst(new PendingWindowMove(
                packetSessionId, newGeneration, newCenter, safeRadius));
        peakPendingRemotePayloads = Math.max(peakPendingRemotePayloads,
                pendingRemoteOperations.size());
    }

    /**
     * Accepts a server camera transform for the active session. Sequences at or below the last
     * accepted one are dropped; the interval passed to the anchor is the sequence gap, at least
     * one. Example: last 10 and new 13 give an interval of 3 ticks; the first transform after
     * begin gets 1.
     */
    public static void updateTransform(UUID packetSessionId, int sequence, Vec3 position, Vec3 velocity,
                                       float yaw, float pitch, float roll,
                                       float yawRateDegreesPerTick, float pitchRateDegreesPerTick,
                                       float rollRateDegreesPerTick) {
        if (!isSession(packetSessionId) || cameraAnchor == null) {
            return;
        }
        // Stale or duplicate transforms are ignored.
        if (sequence <= transformSequence) {
            return;
        }
        int authoritativeIntervalTicks = transformSequence < 0
                ? 1
                : Math.max(1, sequence - transformSequence);
        transformSequence = sequence;
        // The position is kept for capturePrimaryViewCameraOffset, which pairs it with the primary
        // entity's snapshot position.
        latestAuthoritativeCameraPosition = position;
        cameraAnchor.acceptTransform(
                position, velocity, yaw, pitch, roll,
                yawRateDegreesPerTick, pitchRateDegreesPerTick,
                rollRateDegreesPerTick, authoritativeIntervalTicks
        );
    }

    /**
     * Queues a payload for the next drain. It is dropped for another session, with no remote
     * level, a null kind, a negative size, or a sequence already consumed. A sequence still
     * waiting in the queue is not checked here; a second copy is skipped at apply time because
     * applyPayload rejects sequences at or below payloadSequence.
     */
    public static void enqueuePayload(UUID packetSessionId, long sequence, RemotePacketKind kind,
                                      @Nullable Packet<?> vanillaPacket, int payloadBytes) {
        if (!isSession(packetSessionId) || remoteLevel == null || kind == null || payloadBytes < 0
                || sequence <= payloadSequence) {
            return;
        }
        // Payloads are queued in arrival order and applied during the client tick.
        pendingRemoteOperations.addLast(new PendingRemotePayload(
                packetSessionId, sequence, kind, vanillaPacket, payloadBytes));
        // Byte and depth peaks are tracked for the pacing summary only.
        pendingRemotePayloadBytes += payloadBytes;
        peakPendingRemotePayloads = Math.max(peakPendingRemotePayloads,
                pendingRemoteOperations.size());
        peakPendingRemotePayloadBytes = Math.max(peakPendingRemotePayloadBytes,
                pendingRemotePayloadBytes);
    }

    /**
     * Applies one payload to the remote world and advances payloadSequence. Outside-window chunks,
     * null packets and duplicate explicit adds consume their sequence without touching the world,
     * while a RuntimeException during handling is logged and leaves payloadSequence where it was.
     */
    public static void applyPayload(UUID packetSessionId, long sequence, RemotePacketKind kind,
                                    @Nullable Packet<?> vanillaPacket) {
        if (!isSession(packetSessionId) || remoteLevel == null || kind == null || sequence <= payloadSequence) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener listener = minecraft.m_91403_();
        if (listener == null) {
            // Leave the sequence unconsumed.
            return;
        }
        // A chunk outside the current window is counted as received and stale, and its sequence is
        // consumed so acknowledgements keep moving although nothing is applied.
        if (vanillaPacket instanceof ClientboundLevelChunkWithLightPacket chunk
                && !isInsideActiveStreamWindow(chunk.m_195717_(), chunk.m_195718_())) {
            receivedChunks++;
            staleTerrainPayloadsSkipped++;
            payloadSequence = sequence;
            return;
        }
        // Movement and teleport packets are replayed inside RemoteEntityInterpolationContext's
        // vanilla movement begin and end pair; the inner finally ends it even when handling
        // throws.
        boolean suppressDuplicateMovement = isMovementPacket(kind);
        try {
            // A payload without a vanilla packet only advances the sequence; the return inside the
            // try skips all chunk bookkeeping.
            if (vanillaPacket == null) {
                payloadSequence = sequence;
                return;
            }
            // Removals first drop explicit and provisional tracking for each id, then still go to
            // the vanilla handler below.
            if (vanillaPacket instanceof ClientboundRemoveEntitiesPacket remove) {
                for (int entityId : remove.m_182730_()) {
                    forgetExplicitRemoteIdentity(entityId);
                    provisionalRemoteEntityIds.remove(entityId);
                }
            }
            // A vanilla add for an id holding a provisional snapshot body removes that body first,
            // so the vanilla entity takes its place instead of colliding with it.
            if (vanillaPacket instanceof ClientboundAddEntityPacket add
                    && provisionalRemoteEntityIds.remove(add.m_131496_())) {
                removeProvisionalEntityBeforeVanillaAdd(add.m_131496_());
            }
            if (isDuplicateExplicitModEntityAdd(vanillaPacket)) {
                // An explicit mod snapshot already owns this entity id; consume
                // only the duplicate vanilla add.
                payloadSequence = sequence;
                return;
            }
            if (suppressDuplicateMovement) {
                RemoteEntityInterpolationContext.beginVanillaMovementReplay();
            }
            try {
                applyToRemoteLevel(minecraft, listener, vanillaPacket);
            } finally {
                if (suppressDuplicateMovement) {
                    RemoteEntityInterpolationContext.endVanillaMovementReplay();
                }
            }
            // Reached only after the handler returned normally, so a failed packet is never
            // counted as consumed.
            payloadSequence = sequence;
            if (vanillaPacket instanceof ClientboundLevelChunkWithLightPacket chunk) {
                receivedChunks++;
                // After applying, the chunk is looked up in the remote level; a null result counts
                // as rejected, and only the first four rejections per session are logged.
                LevelChunk acceptedChunk = remoteLevel.m_7726_()
                        .m_62227_(chunk.m_195717_(), chunk.m_195718_(), false);
                if (acceptedChunk == null) {
                    rejectedChunks++;
                    if (rejectedChunks <= 4) {
                        LOGGER.warn("Remote View terrain packet was outside the active cache: session={}, chunk=[{}, {}], center={}, radius={}, sequence={}",
                                sessionId, chunk.m_195717_(), chunk.m_195718_(), center, radius, sequence);
                    }
                } else {
                    acceptedChunks++;
                    loadedRemoteChunks.add(ChunkPos.m_45589_(
                            chunk.m_195717_(), chunk.m_195718_()));
                }
                // The first accepted chunk arms the watchdog. Example: accepted at diagnostic tick
                // 12, the first check falls at tick 52.
                if (!receivedInitialTerrain && acceptedChunk != null) {
                    receivedInitialTerrain = true;
                    initialTerrainRefreshWatchdogArmed = true;
                    nextInitialTerrainRefreshCheckTick = diagnosticTicks + INITIAL_TERRAIN_REFRESH_WATCHDOG_TICKS;
                }
            } else if (vanillaPacket instanceof ClientboundForgetLevelChunkPacket forget) {
                // A forget packet drops the chunk from the delivered set that render filters and
                // disposal rely on.
                loadedRemoteChunks.remove(ChunkPos.m_45589_(forget.m_132149_(), forget.m_132152_()));
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to apply Remote View packet {} in session {}", kind, packetSessionId, exception);
        }
    }

    /**
     * True only for add packets whose id already belongs to a snapshot-provider entity.
     */
    private static boolean isDuplicateExplicitModEntityAdd(Packet<?> packet) {
        return packet instanceof ClientboundAddEntityPacket add
                && explicitRemoteEntityIds.contains(add.m_131496_());
    }

    /**
     * Whether a chunk lies inside the active stream window.
     */
    private static boolean isInsideActiveStreamWindow(int chunkX, int chunkZ) {
        // Square window test done on longs so large coordinate differences cannot overflow.
        // Example: center (0, 0) and radius 8 put chunk (8, -8) inside and (9, 0) outside. With no
        // center or a negative radius every chunk counts as outside.
        return center != null
                && radius >= 0
                && Math.abs((long) chunkX - center.f_45578_) <= radius
                && Math.abs((long) chunkZ - center.f_45579_) <= radius;
    }

    /**
     * Discards the body at this id unless it is a snapshot provider, which keeps its explicit
     * state.
     */
    private static void removeProvisionalEntityBeforeVanillaAdd(int entityId) {
        if (remoteLevel == null) {
            return;
        }
        Entity existing = remoteLevel.m_6815_(entityId);
        if (existing != null && !(existing instanceof RemoteViewSnapshotProvider)) {
            remoteLevel.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Kinds replayed under the interpolation context's vanilla movement mode in applyPayload.
     */
    private static boolean isMovementPacket(RemotePacketKind kind) {
        return kind == RemotePacketKind.MOVE_ENTITY_POS
                || kind == RemotePacketKind.MOVE_ENTITY_POS_ROT
                || kind == RemotePacketKind.MOVE_ENTITY_ROT
                || kind == RemotePacketKind.TELEPORT_ENTITY;
    }

    /**
     * Runs one vanilla packet handler against the remote world by pointing the listener's level,
     * Minecraft's level and Minecraft's renderer at the remote ones, restoring all three in
     * finally even if the handler throws. The camera entity is not swapped here. Chunk, light and
     * forget packets are followed by the level's m_194141_ call, the same call tick and
     * drainRemoteLighting make first.
     */
    private static void applyToRemoteLevel(Minecraft minecraft, ClientPacketListener listener, Packet<?> vanillaPacket) {
        ClientPacketListenerAccessor accessor = (ClientPacketListenerAccessor) listener;
        MinecraftAccessor minecraftAccessor = (MinecraftAccessor) minecraft;
        ClientLevel savedListenerLevel = accessor.mhdrones$getLevel();
        ClientLevel savedMinecraftLevel = minecraft.f_91073_;
        LevelRenderer savedMinecraftRenderer = minecraftAccessor.mhdrones$getLevelRenderer();
        try {
            accessor.mhdrones$setLevel(remoteLevel);
            minecraft.f_91073_ = remoteLevel;
            minecraftAccessor.mhdrones$setLevelRenderer(remoteRenderer);
            ((Packet<ClientGamePacketListener>) vanillaPacket).m_5797_(listener);
            if (vanillaPacket instanceof ClientboundLevelChunkWithLightPacket
                    || vanillaPacket instanceof ClientboundLightUpdatePacket
                    || vanillaPacket instanceof ClientboundForgetLevelChunkPacket) {
                remoteLevel.m_194141_();
            }
        } finally {
            minecraftAccessor.mhdrones$setLevelRenderer(savedMinecraftRenderer);
            accessor.mhdrones$setLevel(savedListenerLevel);
            minecraft.f_91073_ = savedMinecraftLevel;
        }
    }

    /**
     * Creates or corrects a remote player from an explicit snapshot. The local player is skipped.
     * Whatever occupies the id with a different identity is discarded, as is a copy of the same
     * UUID under another id. A new player gets its profile from the player list, or a synthesized
     * one named by the packet or "RemotePlayer"; an existing player keeps its transform and only
     * the snapshot error is recorded.
     */
    public static void spawnOrCorrectRemotePlayer(UUID packetSessionId, int entityId, UUID playerUuid, String playerName,
                                                  Vec3 position, Vec3 velocity, float yaw, float pitch, float headYaw) {
        if (!isSession(packetSessionId) || remoteLevel == null || playerUuid == null
                || position == null || velocity == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The local player is represented by the viewer mirror instead.
        if (minecraft.f_91074_ != null && playerUuid.equals(minecraft.f_91074_.m_20148_())) {
            return;
        }
        Entity existing = remoteLevel.m_6815_(entityId);
        RemotePlayer remotePlayer = null;
        if (existing instanceof RemotePlayer candidate && playerUuid.equals(candidate.m_20148_())) {
            remotePlayer = candidate;
        } else if (existing != null) {
            remoteLevel.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
        }
        // Removing the other copy keeps a single RemotePlayer per UUID in the remote level.
        Player uuidMatch = remoteLevel.m_46003_(playerUuid);
        if (uuidMatch instanceof RemotePlayer stalePlayer && stalePlayer.m_19879_() != entityId) {
            remoteLevel.m_171642_(stalePlayer.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        if (remotePlayer == null) {
            GameProfile profile = null;
            ClientPacketListener connection = minecraft.m_91403_();
            if (connection != null) {
                PlayerInfo playerInfo = connection.m_104949_(playerUuid);
                if (playerInfo != null) {
                    profile = playerInfo.m_105312_();
                }
            }
            if (profile == null) {
                String safeName = playerName == null || playerName.isBlank()
                        ? "RemotePlayer" : playerName;
                profile = new GameProfile(playerUuid, safeName);
            }
            remotePlayer = new RemotePlayer(remoteLevel, profile);
            remotePlayer.m_20234_(entityId);
            remotePlayer.m_20084_(playerUuid);
            // The transform is also written into f_19854_ to f_19860_, the fields
            // applyRemoteEntitySnapshot saves as the old position and rotation, so both sets start
            // equal.
            remotePlayer.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
            remotePlayer.f_19854_ = position.f_82479_;
            remotePlayer.f_19855_ = position.f_82480_;
            remotePlayer.f_19856_ = position.f_82481_;
            remotePlayer.f_19859_ = yaw;
            remotePlayer.f_19860_ = pitch;
            remotePlayer.m_217006_(position.f_82479_, position.f_82480_, position.f_82481_);
            remotePlayer.m_20256_(velocity);
            remotePlayer.m_5616_(headYaw);
            remotePlayer.f_20886_ = headYaw;
            remotePlayer.m_5618_(yaw);
            remotePlayer.f_20884_ = yaw;
            remoteLevel.m_104630_(entityId, remotePlayer);
            remotePlayerSnapshotCreates++;
            return;
        }
        // Example: an existing player at (0, 64, 0) and a snapshot at (3, 68, 0) give a distance
        // delta of 5 and a vertical delta of 4.
        double dx = position.f_82479_ - remotePlayer.m_20185_();
        double dy = position.f_82480_ - remotePlayer.m_20186_();
        double dz = position.f_82481_ - remotePlayer.m_20189_();
        double distanceDelta = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // An existing player keeps its transform; only the snapshot deltas are recorded.
        remotePlayerExistingTransformSkips++;
        maximumRemotePlayerSnapshotDistanceDelta = Math.max(maximumRemotePlayerSnapshotDistanceDelta, distanceDelta);
        maximumRemotePlayerSnapshotVerticalDelta = Math.max(maximumRemotePlayerSnapshotVerticalDelta, Math.abs(dy));
    }

    /**
     * Creates or corrects a mod entity from an explicit snapshot. Stale mappings are cleaned up
     * when the UUID moved to a new id or the id now belongs to another UUID. Snapshot providers
     * become explicit, indexed by id and UUID, and are moved by interpolation; other types become
     * provisional bodies placed directly and replaced when vanilla adds the same id. A vanilla
     * entity already carrying this identity is left alone.
     */
    public static void spawnOrCorrectModEntity(UUID packetSessionId, ResourceLocation entityTypeId, int entityId, UUID entityUuid,
                                               Vec3 position, Vec3 velocity, float yaw, float pitch,
                                               @Nullable CompoundTag snapshot) {
        if (!isSession(packetSessionId) || remoteLevel == null || entityTypeId == null) {
            return;
        }
        if (entityUuid == null || position == null || velocity == null) {
            return;
        }
        // Runs before the id bookkeeping, so the camera offset is captured even when the entity
        // already exists as a vanilla body.
        capturePrimaryViewCameraOffset(entityUuid, position);

        // Example: UUID U was explicit at id 5 and now arrives as id 9; the body at 5 is discarded
        // if it still carries U, and id 5 loses its explicit and provisional marks before id 9 is
        // handled.
        Integer priorEntityId = explicitRemoteEntityIdsByUuid.get(entityUuid);
        if (priorEntityId != null && priorEntityId != entityId) {
            Entity prior = remoteLevel.m_6815_(priorEntityId);
            if (prior != null && entityUuid.equals(prior.m_20148_())) {
                remoteLevel.m_171642_(priorEntityId, Entity.RemovalReason.DISCARDED);
            }
            forgetExplicitRemoteIdentity(priorEntityId);
            provisionalRemoteEntityIds.remove(priorEntityId);
        }
        Entity existing = remoteLevel.m_6815_(entityId);
        if (existing != null) {
            if (entityUuid.equals(existing.m_20148_())) {
                if (existing instanceof RemoteViewSnapshotProvider) {
                    rememberExplicitRemoteIdentity(entityId, entityUuid);
                    provisionalRemoteEntityIds.remove(entityId);
                    applyRemoteEntitySnapshot(existing, snapshot);
                    existing.m_20256_(velocity);
                    RemoteEntityInterpolationContext.markRemote(existing);
                    // Interpolate toward the corrected transform.
                    existing.m_6453_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch,
                            2, false);
                    return;
                }
                // Provisional bodies are placed directly instead of interpolated, using the same
                // call that positions newly built entities.
                if (provisionalRemoteEntityIds.contains(entityId)) {
                    applyRemoteEntitySnapshot(existing, snapshot);
                    existing.m_20256_(velocity);
                    existing.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
                    return;
                }
                // A vanilla entity with the same identity keeps its own movement
                // and rendering.
                return;
            }
            // The network id has been reused for a different entity.
            // Replace the stale mapping instead of mutating the wrong body.
            remoteLevel.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
            forgetExplicitRemoteIdentity(entityId);
            provisionalRemoteEntityIds.remove(entityId);
        }
        // Unknown or unconstructible types are logged and dropped without any tracking changes.
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityTypeId);
        if (entityType == null) {
            LOGGER.warn("Remote View received unknown entity type {} for id {}", entityTypeId, entityId);
            return;
        }
        Entity entity = entityType.m_20615_(remoteLevel);
        if (entity == null) {
            LOGGER.warn("Remote View could not construct entity type {} for id {}", entityTypeId, entityId);
            return;
        }
        // The snapshot is applied only after the transform is set, so a provider's restore keeps
        // the packet transform rather than anything in the tag.
        entity.m_20234_(entityId);
        entity.m_20084_(entityUuid);
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        entity.m_20256_(velocity);
        entity.f_19854_ = position.f_82479_;
        entity.f_19855_ = position.f_82480_;
        entity.f_19856_ = position.f_82481_;
        entity.f_19859_ = yaw;
        entity.f_19860_ = pitch;
        applyRemoteEntitySnapshot(entity, snapshot);
        // A non-provider first has any explicit mapping for this id forgotten, so a reused id
        // stops blocking vanilla adds.
        if (entity instanceof RemoteViewSnapshotProvider) {
            rememberExplicitRemoteIdentity(entityId, entityUuid);
            provisionalRemoteEntityIds.remove(entityId);
            RemoteEntityInterpolationContext.markRemote(entity);
        } else {
            forgetExplicitRemoteIdentity(entityId);
            // Entities without a snapshot provider stay provisional until a
            // vanilla add for the same id replaces them.
            provisionalRemoteEntityIds.add(entityId);
        }
        remoteLevel.m_104627_(entityId, entity);
    }

    /**
     * Keeps the UUID index and id set consistent: when a UUID moves to a new id, its old id leaves
     * the id set. Example: U at 5 then U at 9 leaves the map at U to 9 and the set without 5. A
     * null UUID changes nothing.
     */
    private static void rememberExplicitRemoteIdentity(int entityId, UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }
        explicitRemoteEntityIds.add(entityId);
        Integer priorId = explicitRemoteEntityIdsByUuid.put(entityUuid, entityId);
        if (priorId != null && priorId != entityId) {
            explicitRemoteEntityIds.remove(priorId);
        }
    }

    /**
     * Scans the whole UUID map, so every UUID pointing at the id is removed; the cost grows with
     * the number of explicit entities.
     */
    private static void forgetExplicitRemoteIdentity(int entityId) {
        explicitRemoteEntityIds.remove(entityId);
        explicitRemoteEntityIdsByUuid.entrySet().removeIf(entry -> entry.getValue() == entityId);
    }

    /**
     * Applies a snapshot tag without letting it move or re-identify the entity. A null entity, a
     * null tag, or a tag for which m_128456_ is true changes nothing. Providers get their own
     * handler, and the position, rotation and old-transform fields captured first are put back in
     * finally, even if the provider throws.
     */
    private static void applyRemoteEntitySnapshot(Entity entity, @Nullable CompoundTag snapshot) {
        if (entity == null || snapshot == null || snapshot.m_128456_()) {
            return;
        }
        if (entity instanceof RemoteViewSnapshotProvider provider) {
            double x = entity.m_20185_();
            double y = entity.m_20186_();
            double z = entity.m_20189_();
            double ox = entity.f_19854_;
            double oy = entity.f_19855_;
            double oz = entity.f_19856_;
            float yaw = entity.m_146908_();
            float pitch = entity.m_146909_();
            float oldYaw = entity.f_19859_;
            float oldPitch = entity.f_19860_;
            try {
                provider.applyRemoteViewSnapshot(snapshot);
            } finally {
                entity.m_6034_(x, y, z);
                entity.m_146922_(yaw);
                entity.m_146926_(pitch);
                entity.f_19854_ = ox;
                entity.f_19855_ = oy;
                entity.f_19856_ = oz;
                entity.f_19859_ = oldYaw;
                entity.f_19860_ = oldPitch;
            }
            return;
        }
        // For other entities the tag goes to m_20258_; the id and UUID read beforehand are set
        // again afterwards, so the tag can never change network identity or the UUID index.
        int entityId = entity.m_19879_();
        UUID entityUuid = entity.m_20148_();
        entity.m_20258_(snapshot);
        entity.m_20234_(entityId);
        entity.m_20084_(entityUuid);
    }

    /**
     * Applies queued operations in order until the per-tick cap, the pacing deadline, the heavy
     * terrain limit or a slow terrain apply stops it, then leaves a breakdown of this drain for
     * recordMaximumPayloadDrain. Window moves run without a budget check. Blocked payloads stop
     * the loop instead of being skipped, so later sequences never overtake them.
     */
    private static void drainPendingOperations() {
        lastPayloadDrainHadOperations = false;
        if (pendingRemoteOperations.isEmpty()) {
            // The cooldown also runs down on empty drains, so it expires after at most two drains.
            if (terrainApplyCooldownTicks > 0) {
                terrainApplyCooldownTicks--;
            }
            return;
        }
        // Heavy terrain waits out any cooldown left by a slow terrain payload.
        boolean terrainCooldown = terrainApplyCooldownTicks > 0;
        // Cooldown trace: a slow apply sets 2; the next drain sees 2 and blocks heavy terrain,
        // leaving 1; the one after sees 1 and blocks again, leaving 0; the third drain may apply
        // heavy terrain.
        boolean heavyTerrainAllowed = !terrainCooldown;
        if (terrainApplyCooldownTicks > 0) {
            terrainApplyCooldownTicks--;
        }

        // The policy sizes the time budget and the heavy terrain limit from the last tick's
        // duration, the queue depth, the cooldown and whether the session is still in its first 40
        // ticks.
        RemoteViewClientPacingPolicy.Budget pacingBudget =
                RemoteViewClientPacingPolicy.select(previousClientTickNanos,
                        pendingRemoteOperations.size(), terrainCooldown, diagnosticTicks < 40);
        long deadline = System.nanoTime() + pacingBudget.nanos();
        int applied = 0;
        int terrainApplied = 0;
        int entityApplied = 0;
        int heavyTerrainApplied = 0;
        int windowMoves = 0;
        int queueBefore = pendingRemoteOperations.size();
        long bytesBefore = pendingRemotePayloadBytes;
        long terrainApplyNanos = 0L;
        long entityApplyNanos = 0L;
        long windowMoveNanos = 0L;
        long slowestPayloadNanos = 0L;
        RemotePacketKind slowestPayloadKind = null;
        long slowestWindowMoveNanos = 0L;
        boolean stoppedByBudget = false;
        while (applied < MAX_REMOTE_PAYLOADS_PER_TICK && !pendingRemoteOperations.isEmpty()) {
            PendingRemoteOperation operation = pendingRemoteOperations.peekFirst();
            if (operation == null) {
                break;
            }
            // Window moves are removed before running and count toward the per-tick cap;
            // moveWindow still rejects stale generations.
            if (operation instanceof PendingWindowMove move) {
                pendingRemoteOperations.removeFirst();
                long moveStartedNanos = System.nanoTime();
                moveWindow(move.sessionId, move.generation, move.center, move.radius);
                long moveNanos = System.nanoTime() - moveStartedNanos;
                windowMoveNanos += moveNanos;
                slowestWindowMoveNanos = Math.max(slowestWindowMoveNanos, moveNanos);
                windowMoves++;
                applied++;
                continue;
            }

            PendingRemotePayload pending = (PendingRemotePayload) operation;
            int releasedBytes = pending.payloadBytes;
            // Terrain is re-checked against the window as it stands now, which an earlier move in
            // this drain may have changed; a converted payload gives back its bytes here once, and
            // the later subtraction sees zero.
            if (pending.discardTerrainOutside(center, radius)) {
                pendingRemotePayloadBytes = Math.max(0L, pendingRemotePayloadBytes - releasedBytes);
            }

            boolean staleTerrain = pending.staleTerrain;
            boolean heavyTerrain = !staleTerrain && isHeavyTerrainPayload(pending.kind);
            // A blocked heavy payload stays at the head and ends the drain, which also holds back
            // entity payloads queued behind it.
            if (heavyTerrain && (!heavyTerrainAllowed
                    || heavyTerrainApplied >= pacingBudget.maximumHeavyTerrainPayloads())) {
                break;
            }
            // The deadline is checked only after something was applied, so every non-empty drain
            // makes progress; window moves count as applied here.
            if (applied > 0 && System.nanoTime() >= deadline) {
                stoppedByBudget = true;
                break;
            }
            pendingRemoteOperations.removeFirst();
            pendingRemotePayloadBytes = Math.max(0L,
                    pendingRemotePayloadBytes - pending.payloadBytes);
            long applyStartedNanos = System.nanoTime();
            // Stale terrain is consumed without calling applyPayload; its sequence still advances
            // so it can be acknowledged.
            if (staleTerrain) {
                receivedChunks++;
                staleTerrainPayloadsSkipped++;
                payloadSequence = pending.sequence;
            } else {
                applyPayload(pending.sessionId, pending.sequence, pending.kind,
                        pending.vanillaPacket);
            }
            long applyNanos = System.nanoTime() - applyStartedNanos;
            applied++;
            // Time is split by the kind's route: terrain-routed kinds on one side and every other
            // kind on the other. Stale terrain time lands on the terrain side.
            if (pending.kind.route() == RemotePacketKind.Route.TERRAIN) {
                terrainApplied++;
                terrainApplyNanos += applyNanos;
            } else {
                entityApplied++;
                entityApplyNanos += applyNanos;
            }
            if (applyNanos > slowestPayloadNanos) {
                slowestPayloadNanos = applyNanos;
                slowestPayloadKind = pending.kind;
            }
            // Only heavy payloads count against the heavy limit and can start a cooldown.
            if (!heavyTerrain) {
                continue;
            }
            heavyTerrainApplied++;
            appliedTerrainPayloads++;
            maximumTerrainApplyNanos = Math.max(maximumTerrainApplyNanos, applyNanos);
            if (applyNanos >= SLOW_TERRAIN_PAYLOAD_NANOS) {
                slowTerrainPayloads++;
                // Cooldown in ticks is the apply time in 15 ms units rounded up, kept between 1
                // and 2. Example: 15 ms gives 1, 16 ms gives 2, and 40 ms gives 3, cut to 2.
                int cooldown = Mth.m_14045_((int) Math.ceil(applyNanos / (double) SLOW_CLIENT_TICK_NANOS),
                        1, MAX_SLOW_TERRAIN_COOLDOWN_TICKS);
                terrainApplyCooldownTicks = Math.max(terrainApplyCooldownTicks, cooldown);
                // Logged for the first slow payload of the session and every fiftieth after it.
                if (slowTerrainPayloads == 1L || slowTerrainPayloads % 50L == 0L) {
                    LOGGER.debug("Remote View paced a slow terrain payload: session={}, count={}, kind={}, applyMs={}, queued={}, queuedKiB={}, cooldownTicks={}",
                            sessionId, slowTerrainPayloads, pending.kind, applyNanos / 1_000_000.0D,
                            pendingRemoteOperations.size(), pendingRemotePayloadBytes / 1024L,
                            terrainApplyCooldownTicks);
                }
                // The slow payload has already been applied; the drain ends right after it.
                break;
            }
        }
        // The breakdown stays in the last* fields for recordMaximumPayloadDrain, which tick may
        // call right after this returns.
        lastPayloadDrainHadOperations = true;
        lastPayloadDrainAppliedOperations = applied;
        lastPayloadDrainTerrainOperations = terrainApplied;
        lastPayloadDrainEntityOperations = entityApplied;
        lastPayloadDrainHeavyTerrainOperations = heavyTerrainApplied;
        lastPayloadDrainWindowMoves = windowMoves;
        lastPayloadDrainQueueBefore = queueBefore;
        lastPayloadDrainQueueAfter = pendingRemoteOperations.size();
        lastPayloadDrainBytesBefore = bytesBefore;
        lastPayloadDrainBytesAfter = pendingRemotePayloadBytes;
        lastPayloadDrainTerrainApplyNanos = terrainApplyNanos;
        lastPayloadDrainEntityApplyNanos = entityApplyNanos;
        lastPayloadDrainWindowMoveNanos = windowMoveNanos;
        lastPayloadDrainSlowestPayloadNanos = slowestPayloadNanos;
        lastPayloadDrainSlowestKind = slowestPayloadKind;
        lastPayloadDrainSlowestWindowMoveNanos = slowestWindowMoveNanos;
        lastPayloadDrainStoppedByBudget = stoppedByBudget;
    }

    /**
     * LEVEL_CHUNK and LIGHT_UPDATE are the kinds subject to the heavy terrain limit and cooldown.
     */
    private static boolean isHeavyTerrainPayload(RemotePacketKind kind) {
        return kind == RemotePacketKind.LEVEL_CHUNK || kind == RemotePacketKind.LIGHT_UPDATE;
    }

    /**
     * Per-tick driver, safe to call with no session. It closes any render scope left open,
     * advances the camera, drains the queue and acknowledges, then ticks lighting, entities and
     * the renderer of the remote world with Minecraft's level and renderer swapped in. Afterwards
     * it updates liveness, may log terrain state, and records a TICK hitch when the whole tick
     * took 15 ms or more.
     */
    public static void tick() {
        // Timing is only taken during a session; zero marks an untimed tick for the checks below.
        long clientTickStartedNanos = sessionId == null ? 0L : System.nanoTime();
        long payloadDrainNanos = 0L;
        long lightTickNanos = 0L;
        long entityTickNanos = 0L;
        long levelEntityTickNanos = 0L;
        long deathCleanupNanos = 0L;
        long viewerMirrorNanos = 0L;
        long rendererTickNanos = 0L;
        // Restore the main context if a render scope was left open.
        if (renderScopeActive) {
            exitRenderScope();
        }
        if (sessionId == null) {
            return;
        }
        // The camera offset timeline advances once per client tick.
        PRIMARY_CAMERA_OFFSET_TIMELINE.advanceTick();
        if (cameraAnchor != null) {
            cameraAnchor.tickSmoothing();
        }
        long phaseStartedNanos = clientTickStartedNanos <= 0L ? 0L : System.nanoTime();
        // Payloads are drained before the remote level is swapped in; each
        // apply swaps its own context.
        drainPendingOperations();
        if (phaseStartedNanos > 0L) {
            payloadDrainNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            recordMaximumPayloadDrain(payloadDrainNanos);
        }
        // Acknowledging right after the drain lets one message cover everything applied this tick.
        acknowledgeAppliedPayloads();
        if (remoteLevel != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
            ClientLevel mainLevel = minecraft.f_91073_;
            LevelRenderer mainRenderer = accessor.mhdrones$getLevelRenderer();
            try {
                minecraft.f_91073_ = remoteLevel;
                accessor.mhdrones$setLevelRenderer(remoteRenderer);
                // Time and weather are re-copied every tick so the remote world follows the main
                // one.
                if (mainLevel != null && mainLevel != remoteLevel) {
                    syncEnvironment(remoteLevel, mainLevel);
                }

                phaseStartedNanos = System.nanoTime();
                // The lighting phase makes the same two calls as drainRemoteLighting and is timed
                // as one.
                remoteLevel.m_194141_();
                remoteLevel.m_7726_().m_7827_().m_9323_();
                lightTickNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
                maximumRemoteLightTickNanos = Math.max(maximumRemoteLightTickNanos, lightTickNanos);
                long entityPhaseStartedNanos = System.nanoTime();
                // The level's entity tick, the death cleanup and the viewer mirror sync are timed
                // separately so the longest entity phase can be broken down in the close summary.
                remoteLevel.m_104804_();
                long entityTickFinishedNanos = System.nanoTime();
                removeFinishedRemoteDeaths();
                long deathCleanupFinishedNanos = System.nanoTime();
                syncViewerMirror(minecraft.f_91074_);
                long entityPhaseFinishedNanos = System.nanoTime();
                levelEntityTickNanos = Math.max(0L, entityTickFinishedNanos - entityPhaseStartedNanos);
                deathCleanupNanos = Math.max(0L,
                        deathCleanupFinishedNanos - entityTickFinishedNanos);
                viewerMirrorNanos = Math.max(0L,
                        entityPhaseFinishedNanos - deathCleanupFinishedNanos);
                entityTickNanos = Math.max(0L, entityPhaseFinishedNanos - entityPhaseStartedNanos);
                recordMaximumRemoteEntityPhase(entityTickNanos, levelEntityTickNanos,
                        deathCleanupNanos, viewerMirrorNanos);

                phaseStartedNanos = System.nanoTime();
                remoteRenderer.m_109823_();
                rendererTickNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
                maximumRemoteRendererTickNanos = Math.max(maximumRemoteRendererTickNanos,
                        rendererTickNanos);
            } finally {
                // Restored in finally so an exception from the remote world never leaves Minecraft
                // pointing at it.
                accessor.mhdrones$setLevelRenderer(mainRenderer);
                minecraft.f_91073_ = mainLevel;
            }
            // The counter advances only when a remote level exists; the rendered chunk count is
            // read after the main context is restored.
            diagnosticTicks++;
            int renderedChunks = remoteRenderer.m_109821_();
            updateRendererLiveness(renderedChunks);
            if (initialTerrainRefreshWatchdogArmed && renderedChunks > 0) {
                initialTerrainRefreshWatchdogArmed = false;
            }
            // Terrain state is logged when the watchdog is due, once at tick 40, and every
            // hundredth tick while nothing renders.
            if ((initialTerrainRefreshWatchdogArmed && diagnosticTicks >= nextInitialTerrainRefreshCheckTick)
                    || diagnosticTicks == 40
                    || (diagnosticTicks % 100 == 0 && renderedChunks == 0)) {
                logTerrainState();
            }
        }
        if (clientTickStartedNanos > 0L) {
            long clientTickNanos = Math.max(0L, System.nanoTime() - clientTickStartedNanos);
            // This duration feeds the next drain's pacing budget.
            previousClientTickNanos = clientTickNanos;
            maximumClientTickNanos = Math.max(maximumClientTickNanos, clientTickNanos);
            if (clientTickNanos >= SLOW_CLIENT_TICK_NANOS) {
                slowClientTicks++;
                recordClientHitch(ClientHitchPhase.TICK, clientTickNanos,
                        payloadDrainNanos, lightTickNanos, entityTickNanos, rendererTickNanos);
            }
        }
    }

    /**
     * Removes non-player living entities whose death animation has run for at
     * least {@link #REMOTE_DEATH_CLEANUP_TICKS} ticks.
     */
    private static void removeFinishedRemoteDeaths() {
        // Reset first so a call without a level reports zero counts.
        currentDeathCleanupScannedEntities = 0;
        currentDeathCleanupLivingEntities = 0;
        currentDeathCleanupFinishedDeaths = 0;
        if (remoteLevel == null) {
            return;
        }
        // Ids are collected first and removed after the loop, so the entity iteration is not
        // modified while it runs; removal also clears explicit and provisional tracking for each
        // id.
        List<Integer> finishedDeaths = new ArrayList<>();
        for (Entity entity : remoteLevel.m_104735_()) {
            currentDeathCleanupScannedEntities++;
            if (entity instanceof LivingEntity) {
                currentDeathCleanupLivingEntities++;
            }
            // Players are excluded; any other living entity qualifies once m_6084_ is false and
            // f_20919_ has reached 24.
            if (entity instanceof LivingEntity living
                    && !(living instanceof Player)
                    && !living.m_6084_()
                    && living.f_20919_ >= REMOTE_DEATH_CLEANUP_TICKS) {
                finishedDeaths.add(living.m_19879_());
            }
        }
        currentDeathCleanupFinishedDeaths = finishedDeaths.size();
        for (int entityId : finishedDeaths) {
            remoteLevel.m_171642_(entityId, Entity.RemovalReason.KILLED);
            forgetExplicitRemoteIdentity(entityId);
            provisionalRemoteEntityIds.remove(entityId);
        }
    }

    /**
     * Sends at most one acknowledgement per tick carrying the highest consumed sequence. Example:
     * payloadSequence 120 with 117 last acknowledged sends 120; a tick where nothing new was
     * consumed sends nothing.
     */
    private static void acknowledgeAppliedPayloads() {
        if (sessionId == null || payloadSequence < 0L
                || payloadSequence <= lastAcknowledgedPayloadSequence) {
            return;
        }
        long acknowledged = payloadSequence;
        ModNetworking.sendToServer(new RemoteViewPayloadAckC2SPacket(sessionId, acknowledged));
        lastAcknowledgedPayloadSequence = acknowledged;
    }

    /**
     * Keeps a RemotePlayer copy of the local player in the remote world under the local player's
     * network id. A matching RemotePlayer already at that id is adopted; a free id gets a new
     * mirror; an id held by anything else leaves the mirror missing and this tick is skipped. The
     * copy covers transform, pose flags, limb animation, synched data and equipment, with velocity
     * zeroed.
     */
    private static void syncViewerMirror(@Nullable LocalPlayer source) {
        if (source == null || remoteLevel == null) {
            return;
        }
        // A removed mirror is treated as missing, so it is looked up or rebuilt.
        if (viewerMirror == null || viewerMirror.m_213877_()) {
            Entity existing = remoteLevel.m_6815_(source.m_19879_());
            if (existing instanceof RemotePlayer remotePlayer
                    && remotePlayer.m_20148_().equals(source.m_20148_())) {
                viewerMirror = remotePlayer;
            } else if (existing == null) {
                viewerMirror = new RemotePlayer(remoteLevel, source.m_36316_());
                viewerMirror.m_20234_(source.m_19879_());
                remoteLevel.m_104630_(source.m_19879_(), viewerMirror);
            } else {
                return;
            }
        }

        viewerMirror.m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        viewerMirror.f_19854_ = source.f_19854_;
        viewerMirror.f_19855_ = source.f_19855_;
        viewerMirror.f_19856_ = source.f_19856_;
        viewerMirror.m_146922_(source.m_146908_());
        viewerMirror.m_146926_(source.m_146909_());
        viewerMirror.f_19859_ = source.f_19859_;
        viewerMirror.f_19860_ = source.f_19860_;
        viewerMirror.m_5616_(source.m_6080_());
        viewerMirror.f_20886_ = source.f_20886_;
        viewerMirror.m_5618_(source.f_20883_);
        viewerMirror.f_20884_ = source.f_20884_;
        viewerMirror.m_20124_(source.m_20089_());
        viewerMirror.m_20260_(source.m_6144_());
        viewerMirror.m_6858_(source.m_20142_());
        viewerMirror.m_20282_(source.m_6069_());
        viewerMirror.m_6842_(source.m_20145_());
        viewerMirror.m_6853_(source.m_20096_());
        viewerMirror.f_267362_.m_267566_(source.f_267362_.m_267731_(), 1.0F);
        viewerMirror.m_20256_(Vec3.f_82478_);
        List<SynchedEntityData.DataValue<?>> visualData = source.m_20088_().m_252804_();
        if (visualData != null) {
            viewerMirror.m_20088_().m_135356_(visualData);
        }
        // m_20242_(true) is applied on every sync, not just when the mirror is created.
        viewerMirror.m_20242_(true);

        // Copy the local player's equipment onto the mirror.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            viewerMirror.m_8061_(slot, source.m_6844_(slot).m_41777_());
        }
    }

    private static void syncEnvironment(ClientLevel target, ClientLevel source) {
        if (target == null || source == null) {
            return;
        }
        // Copy time and weather so a reused standby level does not keep stale values.
        target.m_104637_(source.m_46467_());
        target.m_104746_(source.m_46468_());
        // Weather values are read at partial tick 1.0; null arguments return before anything is
        // copied.
        target.m_46734_(source.m_46722_(1.0F));
        target.m_46707_(source.m_46661_(1.0F));
    }

    /**
     * Tracks whether the remote renderer draws any chunks while usable terrain is cached around
     * the camera. Positive counts end a stall after four consecutive healthy ticks. Zero counts
     * start or extend a stall only when initial terrain arrived, at least one chunk was accepted
     * and the policy finds the camera's 5 by 5 chunk area ready; otherwise stall state is reset.
     * While stalled, the policy decides when the next render scope runs another dirty-section
     * wave.
     */
    private static void updateRendererLiveness(int renderedChunks) {
        if (remoteLevel == null || remoteRenderer == null || cameraAnchor == null) {
            resetRendererLivenessStall(false);
            return;
        }
        if (renderedChunks > 0) {
            rendererDirtyRecoveryPending = false;
            rendererHealthyTicks++;
            rendererZeroTerrainTicks = 0;
            // Example: a stall starting at tick 100 whose fourth straight healthy tick is 130
            // records a latency of 30 ticks. Fewer healthy ticks reset the zero counter but keep
            // the stall open.
            if (rendererStallActive && rendererHealthyTicks >= 4) {
                int recoveryLatencyTicks = Math.max(0, diagnosticTicks - rendererStallStartedTick);
                rendererLivenessRecoveries++;
                maximumRendererRecoveryLatencyTicks = Math.max(
                        maximumRendererRecoveryLatencyTicks, recoveryLatencyTicks);
                LOGGER.info("Remote View renderer liveness recovered: session={}, tick={}, recoveryLatencyTicks={}, renderedChunks={}, progressiveRecoveryIssued={}, recoveryCycles={}",
                        sessionId, diagnosticTicks, recoveryLatencyTicks, renderedChunks,
                        rendererDirtyRecoveryIssuedForStall, rendererRecoveryCyclesForStall);
                resetRendererLivenessStall(true);
            }
            return;
        }
        rendererHealthyTicks = 0;

        if (!receivedInitialTerrain || acceptedChunks < 1) {
            resetRendererLivenessStall(false);
            return;
        }
        ChunkPos cameraChunk = cameraAnchor.m_146902_();
        // Radius 2 samples the 25 chunks centred on the camera chunk.
        TerrainSnapshot cameraTerrain = sampleTerrainAround(cameraChunk, 2);
        if (!RemoteViewRendererLivenessPolicy.cameraTerrainReady(
                cameraTerrain.cachedChunks, cameraTerrain.nonAirSections, cameraTerrain.litSections)) {
            resetRendererLivenessStall(false);
            return;
        }
        // A new stall disarms the initial watchdog and makes the first wave schedulable at once by
        // setting the next recovery tick to now.
        if (!rendererStallActive) {
            rendererStallActive = true;
            rendererStallStartedTick = diagnosticTicks;
            rendererZeroTerrainTicks = 1;
            initialTerrainRefreshWatchdogArmed = false;
            rendererDirtyRecoveryIssuedForStall = false;
            rendererDirtyRecoveryPending = false;
            rendererProgressiveWaveIndex = 0;
            rendererRecoveryCyclesForStall = 0;
            nextRendererDirtyRecoveryTick = diagnosticTicks;
            rendererLivenessStalls++;
        } else {
            rendererZeroTerrainTicks++;
        }
        maximumRendererZeroTerrainTicks = Math.max(maximumRendererZeroTerrainTicks, rendererZeroTerrainTicks);
        // Schedule the next progressive dirty-section wave around the camera;
        // it runs on the next render scope entry.
        if (RemoteViewRendererLivenessPolicy.shouldScheduleProgressiveWave(
                rendererZeroTerrainTicks, rendererDirtyRecoveryPending,
                diagnosticTicks, nextRendererDirtyRecoveryTick)) {
            rendererDirtyRecoveryPending = true;
        }
    }

    /**
     * Clears the per-stall state; session totals and maxima are kept.
     */
    private static void resetRendererLivenessStall(boolean recovered) {
        rendererStallActive = false;
        rendererStallStartedTick = -1;
        rendererZeroTerrainTicks = 0;
        rendererHealthyTicks = 0;
        rendererDirtyRecoveryIssuedForStall = false;
        rendererDirtyRecoveryPending = false;
        rendererProgressiveWaveIndex = 0;
        rendererRecoveryCyclesForStall = 0;
        nextRendererDirtyRecoveryTick = 0;
    }

    /**
     * Requests a full refresh on the next render scope; a reason already waiting is kept.
     */
    private static void scheduleRendererFullRefresh(String reason) {
        rendererRefreshPending = true;
        if (rendererRefreshReason == null) {
            rendererRefreshReason = reason;
        }
    }

    /**
     * Marks up to min(budget, 24) non-empty sections dirty in the selected wave's chunks around
     * the camera and returns how many. Chunks in rings 0 to 2, holding 1, 8 and 16 chunks, are
     * numbered in ring order, and the policy assigns each number to one of five waves; missing
     * chunks are skipped. Within a chunk, sections nearest the camera's section come first, with
     * at most four candidates per chunk.
     */
    private static int markCameraLocalTerrainDirtyWave(int waveIndex, int budget) {
        if (remoteLevel == null || remoteRenderer == null || cameraAnchor == null) {
            return 0;
        }
        ChunkPos cameraChunk = cameraAnchor.m_146902_();
        int cameraSectionY = SectionPos.m_123171_(cameraAnchor.m_146904_());
        int marked = 0;
        int chunkOrdinal = 0;
        int radiusChunks = 2;
        int maximum = Math.min(budget, 24);
        int waveBuckets = WATCHDOG_WAVES;
        int selectedWave = Math.floorMod(waveIndex, waveBuckets);
        // Moving to another camera chunk restarts every wave's cursor.
        if (!cameraChunk.equals(dirtyCursorCenter)) {
            Arrays.fill(dirtySectionCursors, 0);
            dirtyCursorCenter = cameraChunk;
        }
        // skip is the number of candidates this wave already marked. Example: budget 10 and cursor
        // 0 marks ten and stores 10; the next pass over the same wave skips those ten; a pass that
        // marks nothing stores 0 so the wave starts over.
        int skip = dirtySectionCursors[selectedWave];
        int candidateOrdinal = 0;
        for (int ring = 0; ring <= radiusChunks && marked < maximum; ring++) {
            for (int dx = -ring; dx <= ring && marked < maximum; dx++) {
                for (int dz = -ring; dz <= ring && marked < maximum; dz++) {
                    // Keeps only chunks on the current ring's border, so each chunk gets one
                    // ordinal.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int ordinal = chunkOrdinal++;
                    if (RemoteViewRendererLivenessPolicy.waveForChunkOrdinal(ordinal)
                            != selectedWave) {
                        continue;
                    }
                    LevelChunk chunk = remoteLevel.m_7726_().m_62227_(
                            cameraChunk.f_45578_ + dx, cameraChunk.f_45579_ + dz, false);
                    if (chunk == null) {
                        continue;
                    }
                    LevelChunkSection[] sections = chunk.m_7103_();
                    int markedInChunk = 0;
                    int maximumPerChunk = 4;
                    // The outer loop runs over vertical distance and the inner over all sections,
                    // so sections are taken by distance to the camera section: with the camera in
                    // section 4, section 4 comes first, then 3 and 5, then 2 and 6.
                    for (int verticalDistance = 0; verticalDistance < sections.length
                            && marked < maximum && markedInChunk < maximumPerChunk; verticalDistance++) {
                        for (int index = 0; index < sections.length
                                && marked < maximum && markedInChunk < maximumPerChunk; index++) {
                            int sectionY = remoteLevel.m_151568_(index);
                            if (Math.abs(sectionY - cameraSectionY) != verticalDistance
                                    || sections[index].m_188008_()) {
                                continue;
                            }
                            // The per-chunk cap counts candidates skipped by the cursor as well as
                            // those marked.
                            markedInChunk++;
                            if (candidateOrdinal++ >= skip) {
                                remoteRenderer.m_109770_(chunk.m_7697_().f_45578_, sectionY,
                                        chunk.m_7697_().f_45579_);
                                marked++;
                            }
                        }
                    }
                }
            }
        }
        dirtySectionCursors[selectedWave] = marked == 0 ? 0 : skip + marked;
        return marked;
    }

    /**
     * Counts cached chunks, chunks for which m_6430_ is false, sections for which m_188008_ is
     * false, and those among them the m_5518_().m_284439_ check accepts, over the square of side 2
     * x radius + 1 around focus. A negative radius samples only the focus chunk; a null level or
     * focus gives all zeros.
     */
    private static TerrainSnapshot sampleTerrainAround(ChunkPos focus, int sampleRadius) {
        if (remoteLevel == null || focus == null) {
            return new TerrainSnapshot(0, 0, 0, 0);
        }
        int safeRadius = Math.max(0, sampleRadius);
        int cachedChunks = 0;
        int nonEmptyChunks = 0;
        int nonAirSections = 0;
        int litSections = 0;
        for (int x = focus.f_45578_ - safeRadius; x <= focus.f_45578_ + safeRadius; x++) {
            for (int z = focus.f_45579_ - safeRadius; z <= focus.f_45579_ + safeRadius; z++) {
                LevelChunk chunk = remoteLevel.m_7726_().m_62227_(x, z, false);
                if (chunk == null) {
                    continue;
                }
                cachedChunks++;
                if (!chunk.m_6430_()) {
                    nonEmptyChunks++;
                }
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int index = 0; index < sections.length; index++) {
                    if (sections[index].m_188008_()) {
                        continue;
                    }
                    nonAirSections++;
                    int sectionY = remoteLevel.m_151568_(index);
                    if (remoteLevel.m_5518_().m_284439_(
                            SectionPos.m_123196_(chunk.m_7697_(), sectionY))) {
                        litSections++;
                    }
                }
            }
        }
        return new TerrainSnapshot(cachedChunks, nonEmptyChunks, nonAirSections, litSections);
    }

    /**
     * Logs remote terrain health and runs the initial watchdog check. When the check is due and at
     * least nine chunks are accepted with non-air sections but nothing renders, the watchdog
     * disarms; otherwise its next check moves 40 ticks ahead. Past tick 40, that same
     * nothing-rendered condition logs a warning with extended renderer state; otherwise a short
     * line appears only with verbose logging.
     */
    private static void logTerrainState() {
        if (remoteLevel == null || remoteRenderer == null || center == null || radius < 0) {
            return;
        }
        TerrainSnapshot terrain = sampleTerrain();
        ChunkPos cameraChunk = cameraAnchor == null ? null : cameraAnchor.m_146902_();
        TerrainSnapshot cameraTerrain = cameraChunk == null
                ? new TerrainSnapshot(0, 0, 0, 0)
                : sampleTerrainAround(cameraChunk, 2);
        int renderedChunks = remoteRenderer.m_109821_();
        boolean refreshFallbackScheduled = false;
        if (initialTerrainRefreshWatchdogArmed && diagnosticTicks >= nextInitialTerrainRefreshCheckTick) {
            if (acceptedChunks >= 9
                    && terrain.nonAirSections > 0
                    && renderedChunks == 0) {
                initialTerrainRefreshWatchdogArmed = false;
            } else {
                nextInitialTerrainRefreshCheckTick = diagnosticTicks + INITIAL_TERRAIN_REFRESH_WATCHDOG_TICKS;
            }
        }
        String message = "Remote View terrain state: session={}, generation={}, windowCenter={}, cameraChunk={}, radius={}, packets={}/{}, rejected={}, cached={}, nonEmptyChunks={}, nonAirSections={}, litSections={}, renderedChunks={}, renderer={}";
        boolean steadyStateDiagnostic = diagnosticTicks >= INITIAL_TERRAIN_REFRESH_WATCHDOG_TICKS
                && acceptedChunks >= 9
                && terrain.nonAirSections > 0
                && renderedChunks == 0;
        if (steadyStateDiagnostic) {
            // Terrain has arrived but nothing renders: log the extended renderer state.
            Minecraft minecraft = Minecraft.m_91087_();
            MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
            LOGGER.warn(message + ", renderScopeActive={}, refreshPending={}, refreshFallbackScheduled={}, livenessStallActive={}, zeroTerrainTicks={}, cameraCached={}, cameraNonAirSections={}, cameraLitSections={}, dirtyRecoveryPending={}, progressiveRecoveryIssued={}, progressiveWave={}, recoveryCycles={}, cameraPos={}, loadedSample={}, minecraftLevel={}, currentRenderer={}",
                    sessionId, generation, center, cameraChunk, radius, acceptedChunks,
                    receivedChunks, rejectedChunks, terrain.cachedChunks, terrain.nonEmptyChunks,
                    terrain.nonAirSections, terrain.litSections, renderedChunks, remoteRenderer.m_109820_(),
                    renderScopeActive, rendererRefreshPending, refreshFallbackScheduled,
                    rendererStallActive, rendererZeroTerrainTicks, cameraTerrain.cachedChunks,
                    cameraTerrain.nonAirSections, cameraTerrain.litSections,
                    rendererDirtyRecoveryPending, rendererDirtyRecoveryIssuedForStall,
                    rendererProgressiveWaveIndex, rendererRecoveryCyclesForStall,
                    cameraAnchor == null ? null : cameraAnchor.m_20182_(),
                    sampleLoadedChunkCoordinates(16), minecraft.f_91073_, accessor.mhdrones$getLevelRenderer());
        } else if (verboseLogging()) {
            LOGGER.info(message, sessionId, generation, center, cameraChunk, radius,
                    acceptedChunks, receivedChunks, rejectedChunks, terrain.cachedChunks,
                    terrain.nonEmptyChunks, terrain.nonAirSections, terrain.litSections,
                    renderedChunks, remoteRenderer.m_109820_());
        }
    }

    /**
     * Builds a short list of delivered chunk positions for the warning. HashSet order is
     * unspecified, so which positions appear is arbitrary. Example: 20 loaded and a maximum of 16
     * give 16 positions followed by ",...".
     */
    private static String sampleLoadedChunkCoordinates(int maximum) {
        if (loadedRemoteChunks.isEmpty() || maximum <= 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int count = 0;
        for (long packed : loadedRemoteChunks) {
            if (count > 0) {
                builder.append(',');
            }
            builder.append(new ChunkPos(packed));
            count++;
            if (count >= maximum) {
                break;
            }
        }
        if (loadedRemoteChunks.size() > count) {
            builder.append(",...");
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Whole-window version of sampleTerrainAround; it needs a non-null center, a non-negative
     * radius and a remote level, which logTerrainState checks first. Example: radius 8 visits 17 x
     * 17 = 289 chunk positions.
     */
    private static TerrainSnapshot sampleTerrain() {
        int cachedChunks = 0;
        int nonEmptyChunks = 0;
        int nonAirSections = 0;
        int litSections = 0;
        for (int x = center.f_45578_ - radius; x <= center.f_45578_ + radius; x++) {
            for (int z = center.f_45579_ - radius; z <= center.f_45579_ + radius; z++) {
                LevelChunk chunk = remoteLevel.m_7726_().m_62227_(x, z, false);
                if (chunk == null) {
                    continue;
                }
                cachedChunks++;
                if (!chunk.m_6430_()) {
                    nonEmptyChunks++;
                }
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int index = 0; index < sections.length; index++) {
                    if (sections[index].m_188008_()) {
                        continue;
                    }
                    nonAirSections++;
                    int sectionY = remoteLevel.m_151568_(index);
                    if (remoteLevel.m_5518_().m_284439_(SectionPos.m_123196_(chunk.m_7697_(), sectionY))) {
                        litSections++;
                    }
                }
            }
        }
        return new TerrainSnapshot(cachedChunks, nonEmptyChunks, nonAirSections, litSections);
    }

    /**
     * Ends the session and parks the remote world as a standby, then notifies the FPV manager with
     * the view that was active.
     */
    public static void end(@Nullable UUID packetSessionId) {
        // A null id ends whatever session is active; a mismatched id is ignored.
        if (packetSessionId != null && !isSession(packetSessionId)) {
            return;
        }
        // Read before parking because closeInternal clears viewId.
        UUID endedView = viewId;
        parkReusableStandby();
        ClientDroneFpvManager.onRemoteSessionEnded(endedView);
    }

    /**
     * Disposes the active session and any parked standby.
     */
    public static void forceClose() {
        closeInternal();
        discardRemoteStandby();
    }

    /**
     * Disposes the standby only when no session is running.
     */
    public static void discardInactiveStandby() {
        if (sessionId == null) {
            discardRemoteStandby();
        }
    }

    /**
     * Parks the live level and renderer for reuse; without a complete session it disposes
     * everything instead. The world is emptied while still referenced, then the references are
     * cleared before closeInternal, so disposeRemoteResources finds no level or renderer and
     * closes neither. Any older standby is discarded before the new one is stored.
     */
    public static void parkReusableStandby() {
        if (sessionId == null || remoteLevel == null || remoteRenderer == null) {
            forceClose();
            return;
        }
        long startedNanos = System.nanoTime();
        ClientLevel parkedLevel = remoteLevel;
        LevelRenderer parkedRenderer = remoteRenderer;
        ResourceKey<Level> parkedDimension = parkedLevel.m_46472_();
        int parkedRadius = radius;
        int parkedCacheRadius = cacheRadius;
        // Emptying needs remoteLevel, remoteRenderer and cameraAnchor still set, since
        // clearRemoteWorldForStandby swaps Minecraft to them.
        clearRemoteWorldForStandby();
        remoteLevel = null;
        remoteRenderer = null;
        cameraAnchor = null;
        latestAuthoritativeCameraPosition = null;
        PRIMARY_CAMERA_OFFSET_TIMELINE.clear();
        viewerMirror = null;
        closeInternal();
        discardRemoteStandby();

        remoteStandbyLevel = parkedLevel;
        remoteStandbyRenderer = parkedRenderer;
        remoteStandbyDimension = parkedDimension;
        remoteStandbyRadius = parkedRadius;
        remoteStandbyCacheRadius = parkedCacheRadius;
        remoteStandbyParkedNanos = System.nanoTime();
        remoteStandbyParks++;
        LOGGER.info("Remote View renderer parked: radius={}, cacheRadius={}, cleanupMs={}, parkCount={}",
                parkedRadius, parkedCacheRadius, Math.max(0L, System.nanoTime() - startedNanos) / 1_000_000.0D,
                remoteStandbyParks);
    }

    /**
     * Tears down the session. The render scope is exited first so Minecraft's own context is back
     * before disposal. Summary logs run while sessionId is still set, because each returns early
     * without it, and disposal runs between them so the hitch summary includes disposal timings.
     * Every session field, queue and tracking set is then reset.
     */
    private static void closeInternal() {
        exitRenderScope();
        logPayloadPacingSummary();
        logRemotePlayerRenderStorageSummary();
        logRemotePlayerTransformOwnershipSummary();
        RemoteViewMotionDiagnostics.finishSession(sessionId);
        RemoteViewTransformMailbox.finishSession(sessionId);
        RemoteExplosionVisualManager.clear();
        disposeRemoteResources();
        logClientHitchDiagnostics();
        logMaximumPayloadDrainDetails();
        logMaximumRemoteEntityPhaseDetails();
        logFirstRenderDetails();
        sessionId = null;
        viewId = null;
        RemoteEntityInterpolationContext.clear();
        remoteLevel = null;
        remoteRenderer = null;
        initializingRemoteRenderer = null;
        initializingRemoteRenderDistance = -1;
        constructionRenderDistanceOverrides = 0;
        cameraAnchor = null;
        latestAuthoritativeCameraPosition = null;
        PRIMARY_CAMERA_OFFSET_TIMELINE.clear();
        viewerMirror = null;
        center = null;
        radius = -1;
        cacheRadius = -1;
        generation = -1;
        transformSequence = -1;
        manualCompileBackoffUntil = 0;
        nextRendererTraversalRecoveryTick = 0;
        rendererTraversalRecoveries = 0L;
        slowCompileSamples = 0L;
        maximumCompileNanos = 0L;
        Arrays.fill(dirtySectionCursors, 0);
        dirtyCursorCenter = null;
        payloadSequence = -1L;
        lastAcknowledgedPayloadSequence = -1L;
        receivedChunks = 0;
        acceptedChunks = 0;
        rejectedChunks = 0;
        receivedInitialTerrain = false;
        initialTerrainRefreshWatchdogArmed = false;
        nextInitialTerrainRefreshCheckTick = Integer.MAX_VALUE;
        initialTerrainRefreshFallbacks = 0L;
        rendererRefreshPending = false;
        rendererRefreshReason = null;
        rendererDirtyRecoveryPending = false;
        rendererStallActive = false;
        rendererDirtyRecoveryIssuedForStall = false;
        rendererStallStartedTick = -1;
        rendererZeroTerrainTicks = 0;
        rendererHealthyTicks = 0;
        rendererProgressiveWaveIndex = 0;
        rendererRecoveryCyclesForStall = 0;
        nextRendererDirtyRecoveryTick = 0;
        rendererLivenessStalls = 0L;
        rendererLivenessRecoveries = 0L;
        rendererDirtyRecoveryAttempts = 0L;
        rendererDirtySectionsMarked = 0L;
        rendererLivenessFallbacks = 0L;
        rendererProgressiveRecoveryCycles = 0L;
        inFlightFullRendererRefreshes = 0L;
        maximumRendererZeroTerrainTicks = 0;
        maximumRendererRecoveryLatencyTicks = 0;
        maximumRendererDirtyRecoveryNanos = 0L;
        diagnosticTicks = 0;
        remotePlayerRenderStorageFallbackCalls = 0L;
        remotePlayerRenderStorageFallbackInsertions = 0L;
        maximumRemotePlayerRenderStorageFallbackPerCall = 0;
        remotePlayerSnapshotCreates = 0L;
        remotePlayerExistingTransformSkips = 0L;
        maximumRemotePlayerSnapshotDistanceDelta = 0.0D;
        maximumRemotePlayerSnapshotVerticalDelta = 0.0D;
        pendingRemoteOperations.clear();
        pendingRemotePayloadBytes = 0L;
        terrainApplyCooldownTicks = 0;
        previousClientTickNanos = 0L;
        staleTerrainPayloadsSkipped = 0L;
        coalescedWindowMoves = 0L;
        peakPendingRemotePayloads = 0;
        peakPendingRemotePayloadBytes = 0L;
        appliedTerrainPayloads = 0L;
        slowTerrainPayloads = 0L;
        maximumTerrainApplyNanos = 0L;
        maximumClientTickNanos = 0L;
        slowClientTicks = 0L;
        lastRemoteRenderStartedNanos = 0L;
        renderScopeStartedNanos = 0L;
        maximumRemoteRenderNanos = 0L;
        slowRemoteRenders = 0L;
        maximumRemoteRenderGapNanos = 0L;
        lateRemoteRenderGaps = 0L;
        maximumRendererRefreshNanos = 0L;
        slowRendererRefreshes = 0L;
        diagnosticSessionStartedNanos = 0L;
        sessionBeginTotalNanos = 0L;
        sessionBeginRendererConstructionNanos = 0L;
        sessionBeginResourceReloadNanos = 0L;
        sessionBeginLevelConstructionNanos = 0L;
        sessionBeginRendererInitializationNanos = 0L;
        maximumPayloadDrainNanos = 0L;
        lastPayloadDrainHadOperations = false;
        lastPayloadDrainAppliedOperations = 0;
        lastPayloadDrainTerrainOperations = 0;
        lastPayloadDrainEntityOperations = 0;
        lastPayloadDrainHeavyTerrainOperations = 0;
        lastPayloadDrainWindowMoves = 0;
        lastPayloadDrainQueueBefore = 0;
        lastPayloadDrainQueueAfter = 0;
        lastPayloadDrainBytesBefore = 0L;
        lastPayloadDrainBytesAfter = 0L;
        lastPayloadDrainTerrainApplyNanos = 0L;
        lastPayloadDrainEntityApplyNanos = 0L;
        lastPayloadDrainWindowMoveNanos = 0L;
        lastPayloadDrainSlowestPayloadNanos = 0L;
        lastPayloadDrainSlowestKind = null;
        lastPayloadDrainSlowestWindowMoveNanos = 0L;
        lastPayloadDrainStoppedByBudget = false;
        maximumPayloadDrainHadOperations = false;
        maximumPayloadDrainAppliedOperations = 0;
        maximumPayloadDrainTerrainOperations = 0;
        maximumPayloadDrainEntityOperations = 0;
        maximumPayloadDrainHeavyTerrainOperations = 0;
        maximumPayloadDrainWindowMoves = 0;
        maximumPayloadDrainQueueBefore = 0;
        maximumPayloadDrainQueueAfter = 0;
        maximumPayloadDrainBytesBefore = 0L;
        maximumPayloadDrainBytesAfter = 0L;
        maximumPayloadDrainTerrainApplyNanos = 0L;
        maximumPayloadDrainEntityApplyNanos = 0L;
        maximumPayloadDrainWindowMoveNanos = 0L;
        maximumPayloadDrainSlowestPayloadNanos = 0L;
        maximumPayloadDrainSlowestKind = null;
        maximumPayloadDrainSlowestWindowMoveNanos = 0L;
        maximumPayloadDrainStoppedByBudget = false;
        maximumRemoteLightTickNanos = 0L;
        maximumRemoteEntityTickNanos = 0L;
        maximumRemoteLevelEntityTickNanos = 0L;
        maximumRemoteDeathCleanupNanos = 0L;
        maximumRemoteViewerMirrorNanos = 0L;
        maximumRemoteEntityDetailSessionAgeNanos = 0L;
        maximumRemoteEntityDetailTick = 0;
        maximumRemoteEntityScannedEntities = 0;
        maximumRemoteEntityLivingEntities = 0;
        maximumRemoteEntityFinishedDeaths = 0;
        maximumRemoteEntityExplicitEntities = 0;
        maximumRemoteEntityProvisionalEntities = 0;
        maximumRemoteEntityLoadedChunks = 0;
        maximumRemoteEntityCenterX = 0;
        maximumRemoteEntityCenterZ = 0;
        currentDeathCleanupScannedEntities = 0;
        currentDeathCleanupLivingEntities = 0;
        currentDeathCleanupFinishedDeaths = 0;
        maximumRemoteRendererTickNanos = 0L;
        maximumRenderContextEnterNanos = 0L;
        maximumRenderBodyNanos = 0L;
        maximumRenderContextExitNanos = 0L;
        currentRenderContextEnterNanos = 0L;
        currentRendererRefreshNanos = 0L;
        collectingFirstRenderDetails = false;
        firstRenderDetailsCaptured = false;
        firstRenderDetailCallbacks = 0;
        firstRenderTick = 0;
        firstRenderAcceptedChunks = 0;
        firstRenderLoadedChunks = 0;
        firstRenderQueuedOperations = 0;
        firstRenderQueuedBytes = 0L;
        firstDetailedRenderBodyNanos = 0L;
        firstPrepareCullFrustumNanos = 0L;
        firstLevelRendererRenderNanos = 0L;
        firstSetupRenderNanos = 0L;
        firstCompileChunksNanos = 0L;
        firstRenderSkyNanos = 0L;
        firstRenderCloudsNanos = 0L;
        disposalTotalNanos = 0L;
        disposalLightDrainNanos = 0L;
        disposalChunkDropNanos = 0L;
        disposalRendererDetachNanos = 0L;
        disposalRendererCloseNanos = 0L;
        // Only the filled slots are cleared.
        for (int index = 0; index < clientHitchSampleCount; index++) {
            clientHitchSamples[index] = null;
        }
        clientHitchSampleCount = 0;
        loadedRemoteChunks.clear();
        explicitRemoteEntityIds.clear();
        explicitRemoteEntityIdsByUuid.clear();
        provisionalRemoteEntityIds.clear();
        renderSavedLevel = null;
        renderSavedLevelRenderer = null;
        renderSavedCamera = null;
        renderScopeActive = false;
    }

    /**
     * Session pacing totals at debug level; skipped when no session is set.
     */
    private static void logPayloadPacingSummary() {
        if (sessionId == null) {
            return;
        }
        LOGGER.debug("Remote View client payload pacing summary: session={}, terrainApplied={}, staleTerrainSkipped={}, coalescedWindowMoves={}, slowTerrain={}, maxTerrainApplyMs={}, peakQueued={}, peakQueuedKiB={}, maxRemoteViewTickWorkMs={}, remoteViewTickWorkOver15Ms={}, maxRemoteRenderMs={}, remoteRendersOver50Ms={}, maxRemoteRenderGapMs={}, remoteRenderGapsOver100Ms={}, maxRendererRefreshMs={}, rendererRefreshesOver15Ms={}, initialTerrainRefreshFallbacks={}, rendererLivenessStalls={}, rendererLivenessRecoveries={}, rendererDirtyRecoveryAttempts={}, rendererDirtySectionsMarked={}, rendererLivenessFallbacks={}, rendererProgressiveRecoveryCycles={}, inFlightFullRendererRefreshes={}, maxRendererZeroTerrainTicks={}, maxRendererRecoveryLatencyTicks={}, maxRendererDirtyRecoveryMs={}, rendererTraversalRecoveries={}",
                sessionId, appliedTerrainPayloads, staleTerrainPayloadsSkipped,
                coalescedWindowMoves, slowTerrainPayloads,
                maximumTerrainApplyNanos / 1_000_000.0D,
                peakPendingRemotePayloads, peakPendingRemotePayloadBytes / 1024L,
                maximumClientTickNanos / 1_000_000.0D, slowClientTicks,
                maximumRemoteRenderNanos / 1_000_000.0D, slowRemoteRenders,
                maximumRemoteRenderGapNanos / 1_000_000.0D, lateRemoteRenderGaps,
                maximumRendererRefreshNanos / 1_000_000.0D, slowRendererRefreshes,
                initialTerrainRefreshFallbacks, rendererLivenessStalls, rendererLivenessRecoveries,
                rendererDirtyRecoveryAttempts, rendererDirtySectionsMarked,
                rendererLivenessFallbacks, rendererProgressiveRecoveryCycles, inFlightFullRendererRefreshes,
                maximumRendererZeroTerrainTicks, maximumRendererRecoveryLatencyTicks,
                maximumRendererDirtyRecoveryNanos / 1_000_000.0D, rendererTraversalRecoveries);
    }

private static void logRemotePlayerRenderStorageSummary() {
    if (sessionId == null) {
        return;
    }
    LOGGER.debug("Remote View player render-storage summary: session={}, fallbackCalls={}, fallbackInsertions={}, maxFallbackPlayersPerCall={}",
            sessionId, remotePlayerRenderStorageFallbackCalls,
            remotePlayerRenderStorageFallbackInsertions,
            maximumRemotePlayerRenderStorageFallbackPerCall);
}


private static void logRemotePlayerTransformOwnershipSummary() {
    if (sessionId == null) {
        return;
    }
    LOGGER.debug("Remote View player transform-ownership summary: session={}, creates={}, existingHeartbeatTransformSkips={}, maxSnapshotDistanceDelta={}, maxSnapshotVerticalDelta={}",
            sessionId, remotePlayerSnapshotCreates,
            remotePlayerExistingTransformSkips,
            maximumRemotePlayerSnapshotDistanceDelta,
            maximumRemotePlayerSnapshotVerticalDelta);
}

private static void logClientHitchDiagnostics() {
        if (sessionId == null) {
            return;
        }
        LOGGER.debug("Remote View client hitch phase summary: session={}, beginTotalMs={}, beginRendererConstructionMs={}, beginResourceReloadMs={}, beginLevelConstructionMs={}, beginRendererInitializationMs={}, maxPayloadDrainMs={}, maxLightTickMs={}, maxEntityTickMs={}, maxRendererTickMs={}, maxRenderContextEnterMs={}, maxRenderBodyMs={}, maxRenderContextExitMs={}, disposeTotalMs={}, disposeLightDrainMs={}, disposeChunkDropMs={}, disposeRendererDetachMs={}, disposeRendererCloseMs={}, retainedSlowestSamples={}",
                sessionId, nanosToMillis(sessionBeginTotalNanos),
                nanosToMillis(sessionBeginRendererConstructionNanos),
                nanosToMillis(sessionBeginResourceReloadNanos),
                nanosToMillis(sessionBeginLevelConstructionNanos),
                nanosToMillis(sessionBeginRendererInitializationNanos),
                nanosToMillis(maximumPayloadDrainNanos),
                nanosToMillis(maximumRemoteLightTickNanos),
                nanosToMillis(maximumRemoteEntityTickNanos),
                nanosToMillis(maximumRemoteRendererTickNanos),
                nanosToMillis(maximumRenderContextEnterNanos),
                nanosToMillis(maximumRenderBodyNanos),
                nanosToMillis(maximumRenderContextExitNanos),
                nanosToMillis(disposalTotalNanos),
                nanosToMillis(disposalLightDrainNanos),
                nanosToMillis(disposalChunkDropNanos),
                nanosToMillis(disposalRendererDetachNanos),
                nanosToMillis(disposalRendererCloseNanos),
                clientHitchSampleCount);
        for (int index = 0; index < clientHitchSampleCount; index++) {
            ClientHitchSample sample = clientHitchSamples[index];
            if (sample == null) {
                continue;
            }
            LOGGER.debug("Remote View client hitch sample: session={}, rank={}, phase={}, durationMs={}, sessionAgeMs={}, tick={}, componentOrder={}, componentMs=[{},{},{},{}], acceptedChunks={}, loadedChunks={}, queued={}, queuedKiB={}, center=[{},{}], cameraChunk=[{},{}], renderedChunks={}",
                    sessionId, index + 1, sample.phase, nanosToMillis(sample.durationNanos),
                    nanosToMillis(sample.sessionAgeNanos), sample.tick, sample.phase.componentOrder,
                    nanosToMillis(sample.componentOneNanos),
                    nanosToMillis(sample.componentTwoNanos),
                    nanosToMillis(sample.componentThreeNanos),
                    nanosToMillis(sample.componentFourNanos), sample.acceptedChunks,
                    sample.loadedChunks, sample.queuedOperations,
                    sample.queuedBytes / 1024L, sample.centerX, sample.centerZ,
                    sample.cameraChunkX, sample.cameraChunkZ, sample.renderedChunks);
        }
    }

    /**
     * Keeps the breakdown of the longest drain so far by copying the last* fields written by the
     * drain that just finished; a tie keeps the earlier drain.
     */
    private static void recordMaximumPayloadDrain(long payloadDrainNanos) {
        if (payloadDrainNanos <= maximumPayloadDrainNanos) {
            return;
        }
        maximumPayloadDrainNanos = payloadDrainNanos;
        maximumPayloadDrainHadOperations = lastPayloadDrainHadOperations;
        maximumPayloadDrainAppliedOperations = lastPayloadDrainAppliedOperations;
        maximumPayloadDrainTerrainOperations = lastPayloadDrainTerrainOperations;
        maximumPayloadDrainEntityOperations = lastPayloadDrainEntityOperations;
        maximumPayloadDrainHeavyTerrainOperations = lastPayloadDrainHeavyTerrainOperations;
        maximumPayloadDrainWindowMoves = lastPayloadDrainWindowMoves;
        maximumPayloadDrainQueueBefore = lastPayloadDrainQueueBefore;
        maximumPayloadDrainQueueAfter = lastPayloadDrainQueueAfter;
        maximumPayloadDrainBytesBefore = lastPayloadDrainBytesBefore;
        maximumPayloadDrainBytesAfter = lastPayloadDrainBytesAfter;
        maximumPayloadDrainTerrainApplyNanos = lastPayloadDrainTerrainApplyNanos;
        maximumPayloadDrainEntityApplyNanos = lastPayloadDrainEntityApplyNanos;
        maximumPayloadDrainWindowMoveNanos = lastPayloadDrainWindowMoveNanos;
        maximumPayloadDrainSlowestPayloadNanos = lastPayloadDrainSlowestPayloadNanos;
        maximumPayloadDrainSlowestKind = lastPayloadDrainSlowestKind;
        maximumPayloadDrainSlowestWindowMoveNanos = lastPayloadDrainSlowestWindowMoveNanos;
        maximumPayloadDrainStoppedByBudget = lastPayloadDrainStoppedByBudget;
    }

    private static void logMaximumPayloadDrainDetails() {
        if (sessionId == null) {
            return;
        }
        // Residual is drain time not attributed to terrain, entity or move work; overshoot is
        // measured against the fixed 8 ms reference. Example: an 11 ms drain with 9 ms classified
        // reports 2 ms residual and 3 ms overshoot.
        long classifiedNanos = maximumPayloadDrainTerrainApplyNanos
                + maximumPayloadDrainEntityApplyNanos
                + maximumPayloadDrainWindowMoveNanos;
        long residualNanos = Math.max(0L, maximumPayloadDrainNanos - classifiedNanos);
        long budgetOvershootNanos = Math.max(0L,
                maximumPayloadDrainNanos - MAX_REMOTE_PAYLOAD_BUDGET_NANOS);
        LOGGER.debug("Remote View max payload drain detail summary: session={}, durationMs={}, budgetMs={}, budgetOvershootMs={}, hadOperations={}, stoppedByBudget={}, applied={}, terrain={}, entities={}, heavyTerrain={}, windowMoves={}, queueBefore={}, queueAfter={}, queuedKiBBefore={}, queuedKiBAfter={}, terrainApplyMs={}, entityApplyMs={}, windowMoveMs={}, residualMs={}, slowestPayloadKind={}, slowestPayloadMs={}, slowestWindowMoveMs={}",
                sessionId, nanosToMillis(maximumPayloadDrainNanos),
                nanosToMillis(MAX_REMOTE_PAYLOAD_BUDGET_NANOS),
                nanosToMillis(budgetOvershootNanos), maximumPayloadDrainHadOperations,
                maximumPayloadDrainStoppedByBudget, maximumPayloadDrainAppliedOperations,
                maximumPayloadDrainTerrainOperations, maximumPayloadDrainEntityOperations,
                maximumPayloadDrainHeavyTerrainOperations, maximumPayloadDrainWindowMoves,
                maximumPayloadDrainQueueBefore, maximumPayloadDrainQueueAfter,
                maximumPayloadDrainBytesBefore / 1024L, maximumPayloadDrainBytesAfter / 1024L,
                nanosToMillis(maximumPayloadDrainTerrainApplyNanos),
                nanosToMillis(maximumPayloadDrainEntityApplyNanos),
                nanosToMillis(maximumPayloadDrainWindowMoveNanos),
                nanosToMillis(residualNanos), maximumPayloadDrainSlowestKind,
                nanosToMillis(maximumPayloadDrainSlowestPayloadNanos),
                nanosToMillis(maximumPayloadDrainSlowestWindowMoveNanos));
    }

    /**
     * Same pattern for the entity phase. The tick is stored as diagnosticTicks + 1 because tick
     * increments the counter only after this call, and the entity counts come from the death
     * cleanup that just ran.
     */
    private static void recordMaximumRemoteEntityPhase(long entityPhaseNanos, long levelEntityTickNanos,
                                                       long deathCleanupNanos, long viewerMirrorNanos) {
        if (entityPhaseNanos <= maximumRemoteEntityTickNanos) {
            return;
        }
        maximumRemoteEntityTickNanos = entityPhaseNanos;
        maximumRemoteLevelEntityTickNanos = levelEntityTickNanos;
        maximumRemoteDeathCleanupNanos = deathCleanupNanos;
        maximumRemoteViewerMirrorNanos = viewerMirrorNanos;
        maximumRemoteEntityDetailSessionAgeNanos =
                Math.max(0L, System.nanoTime() - diagnosticSessionStartedNanos);
        maximumRemoteEntityDetailTick = diagnosticTicks + 1;
        maximumRemoteEntityScannedEntities = currentDeathCleanupScannedEntities;
        maximumRemoteEntityLivingEntities = currentDeathCleanupLivingEntities;
        maximumRemoteEntityFinishedDeaths = currentDeathCleanupFinishedDeaths;
        maximumRemoteEntityExplicitEntities = explicitRemoteEntityIds.size();
        maximumRemoteEntityProvisionalEntities = provisionalRemoteEntityIds.size();
        maximumRemoteEntityLoadedChunks = loadedRemoteChunks.size();
        maximumRemoteEntityCenterX = center == null ? 0 : center.f_45578_;
        maximumRemoteEntityCenterZ = center == null ? 0 : center.f_45579_;
    }

    private static void logMaximumRemoteEntityPhaseDetails() {
        if (sessionId == null) {
            return;
        }
        long classifiedNanos = maximumRemoteLevelEntityTickNanos
                + maximumRemoteDeathCleanupNanos
                + maximumRemoteViewerMirrorNanos;
        long residualNanos = Math.max(0L, maximumRemoteEntityTickNanos - classifiedNanos);
        LOGGER.debug("Remote View max entity phase detail summary: session={}, durationMs={}, sessionAgeMs={}, tick={}, levelTickEntitiesMs={}, deathCleanupMs={}, viewerMirrorMs={}, residualMs={}, renderEntitiesScanned={}, livingEntities={}, finishedDeaths={}, explicitEntities={}, provisionalEntities={}, loadedChunks={}, center=[{},{}]",
                sessionId, nanosToMillis(maximumRemoteEntityTickNanos),
                nanosToMillis(maximumRemoteEntityDetailSessionAgeNanos),
                maximumRemoteEntityDetailTick, nanosToMillis(maximumRemoteLevelEntityTickNanos),
                nanosToMillis(maximumRemoteDeathCleanupNanos),
                nanosToMillis(maximumRemoteViewerMirrorNanos),
                nanosToMillis(residualNanos), maximumRemoteEntityScannedEntities,
                maximumRemoteEntityLivingEntities, maximumRemoteEntityFinishedDeaths,
                maximumRemoteEntityExplicitEntities, maximumRemoteEntityProvisionalEntities,
                maximumRemoteEntityLoadedChunks, maximumRemoteEntityCenterX,
                maximumRemoteEntityCenterZ);
    }

    /**
     * Splits the first render body: time outside the level renderer is body minus frustum
     * preparation minus level renderer time, and the inner residual subtracts setup, compile, sky
     * and clouds. Example: a 30 ms body with 2 ms culling and 20 ms in the level renderer leaves 8
     * ms outside.
     */
    private static void logFirstRenderDetails() {
        if (sessionId == null || !firstRenderDetailsCaptured) {
            return;
        }
        long outsideLevelRendererNanos = Math.max(0L,
                firstDetailedRenderBodyNanos - firstPrepareCullFrustumNanos - firstLevelRendererRenderNanos);
        long insideLevelRendererResidualNanos = Math.max(0L,
                firstLevelRendererRenderNanos - firstSetupRenderNanos - firstCompileChunksNanos
                        - firstRenderSkyNanos - firstRenderCloudsNanos);
        LOGGER.debug("Remote View first render detail summary: session={}, tick={}, acceptedChunks={}, loadedChunks={}, queued={}, queuedKiB={}, constructionDistanceOverrides={}, callbacks={}, renderBodyMs={}, prepareCullFrustumMs={}, levelRendererRenderMs={}, outsideLevelRendererMs={}, setupRenderMs={}, compileChunksMs={}, renderSkyMs={}, renderCloudsMs={}, insideLevelRendererResidualMs={}",
                sessionId, firstRenderTick, firstRenderAcceptedChunks, firstRenderLoadedChunks,
                firstRenderQueuedOperations, firstRenderQueuedBytes / 1024L,
                constructionRenderDistanceOverrides, firstRenderDetailCallbacks,
                nanosToMillis(firstDetailedRenderBodyNanos),
                nanosToMillis(firstPrepareCullFrustumNanos),
                nanosToMillis(firstLevelRendererRenderNanos),
                nanosToMillis(outsideLevelRendererNanos),
                nanosToMillis(firstSetupRenderNanos), nanosToMillis(firstCompileChunksNanos),
                nanosToMillis(firstRenderSkyNanos), nanosToMillis(firstRenderCloudsNanos),
                nanosToMillis(insideLevelRendererResidualNanos));
    }

    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0D;
    }

    /**
     * Inserts a hitch into the sorted sample array, shifting shorter entries down and dropping the
     * last when full. Example: [40, 30, 20] with a new 25 gives [40, 30, 25, 20]; with eight
     * samples whose shortest is 12, a 10 ms hitch is discarded. Equal durations go after existing
     * ones. Missing center or camera values are stored as Integer.MIN_VALUE and a missing renderer
     * as -1.
     */
    private static void recordClientHitch(ClientHitchPhase phase, long durationNanos,
                                          long componentOneNanos, long componentTwoNanos,
                                          long componentThreeNanos, long componentFourNanos) {
        if (sessionId == null || phase == null || durationNanos <= 0L) {
            return;
        }
        int insertionIndex = 0;
        while (insertionIndex < clientHitchSampleCount
                && clientHitchSamples[insertionIndex].durationNanos >= durationNanos) {
            insertionIndex++;
        }
        if (insertionIndex >= MAX_CLIENT_HITCH_SAMPLES) {
            return;
        }
        ChunkPos cameraChunk = cameraAnchor == null ? null : cameraAnchor.m_146902_();
        ClientHitchSample sample = new ClientHitchSample(
                phase, durationNanos, diagnosticSessionStartedNanos <= 0L ? 0L
                : Math.max(0L, System.nanoTime() - diagnosticSessionStartedNanos), diagnosticTicks,
                componentOneNanos, componentTwoNanos, componentThreeNanos, componentFourNanos,
                acceptedChunks, loadedRemoteChunks.size(), pendingRemoteOperations.size(),
                pendingRemotePayloadBytes, center == null ? Integer.MIN_VALUE : center.f_45578_,
                center == null ? Integer.MIN_VALUE : center.f_45579_,
                cameraChunk == null ? Integer.MIN_VALUE : cameraChunk.f_45578_,
                cameraChunk == null ? Integer.MIN_VALUE : cameraChunk.f_45579_,
                remoteRenderer == null ? -1 : remoteRenderer.m_109821_());
        int newCount = Math.min(MAX_CLIENT_HITCH_SAMPLES, clientHitchSampleCount + 1);
        for (int index = newCount - 1; index > insertionIndex; index--) {
            clientHitchSamples[index] = clientHitchSamples[index - 1];
        }
        clientHitchSamples[insertionIndex] = sample;
        clientHitchSampleCount = newCount;
    }

    /**
     * Releases the remote world's chunks and renderer. Lighting is drained and chunks unloaded
     * with Minecraft pointed at the remote level, renderer and camera, and the renderer is then
     * detached from its level. Errors are logged; the finally restores Minecraft's context and
     * still closes the renderer, with total time recorded in an inner finally. Timing is skipped
     * when no session is set.
     */
    private static void disposeRemoteResources() {
        long disposalStartedNanos = sessionId == null ? 0L : System.nanoTime();
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        ClientLevel savedLevel = minecraft.f_91073_;
        LevelRenderer savedRenderer = accessor.mhdrones$getLevelRenderer();
        Entity savedCamera = minecraft.m_91288_();
        try {
            if (remoteLevel != null) {
                minecraft.f_91073_ = remoteLevel;
                if (remoteRenderer != null) {
                    accessor.mhdrones$setLevelRenderer(remoteRenderer);
                }
                if (cameraAnchor != null) {
                    minecraft.m_91118_(cameraAnchor);
                }
                minecraft.m_91290_().m_114406_(remoteLevel);
                long phaseStartedNanos = System.nanoTime();
                drainRemoteLighting();
                disposalLightDrainNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
                phaseStartedNanos = System.nanoTime();
                dropRemoteChunks();
                disposalChunkDropNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            } else {
                // Without a level only the delivered-chunk bookkeeping is cleared.
                loadedRemoteChunks.clear();
            }
            if (remoteRenderer != null) {
                long phaseStartedNanos = System.nanoTime();
                remoteRenderer.m_109701_(null);
                disposalRendererDetachNanos = Math.max(0L, System.nanoTime() - phaseStartedNanos);
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Remote View cleanup encountered an error in session {}", sessionId, exception);
        } finally {
            try {
                minecraft.f_91073_ = savedLevel;
                accessor.mhdrones$setLevelRenderer(savedRenderer);
                if (savedCamera != null) {
                    minecraft.m_91118_(savedCamera);
                } else if (minecraft.f_91074_ != null) {
                    minecraft.m_91118_(minecraft.f_91074_);
                }
                minecraft.m_91290_().m_114406_(savedLevel);
                if (remoteRenderer != null) {
                    long phaseStartedNanos = System.nanoTime();
                    try {
                        remoteRenderer.close();
                    } finally {
                        disposalRendererCloseNanos = Math.max(
                                0L, System.nanoTime() - phaseStartedNanos);
                    }
                }
            } finally {
                if (disposalStartedNanos > 0L) {
                    disposalTotalNanos = Math.max(0L, System.nanoTime() - disposalStartedNanos);
                }
            }
        }
    }

    /**
     * Reuse needs no active session and a standby whose dimension, stream radius and cache radius
     * all match. Example: a standby of 8 and 10 is not reused for a request of 8 with three guard
     * rings, because the cache radius 11 differs.
     */
    private static boolean canReuseRemoteStandby(ResourceKey<Level> dimension,
                                                 int requestedRadius,
                                                 int requestedCacheRadius) {
        return sessionId == null
                && remoteStandbyLevel != null
                && remoteStandbyRenderer != null
                && remoteStandbyDimension != null
                && remoteStandbyDimension.equals(dimension)
                && remoteStandbyRadius == requestedRadius
                && remoteStandbyCacheRadius == requestedCacheRadius;
    }

    /**
     * Drops the standby references without closing anything.
     */
    private static void clearRemoteStandbyReferences() {
        remoteStandbyLevel = null;
        remoteStandbyRenderer = null;
        remoteStandbyDimension = null;
        remoteStandbyRadius = -1;
        remoteStandbyCacheRadius = -1;
        remoteStandbyParkedNanos = 0L;
    }

    /**
     * Closes the parked renderer. References are cleared first, so the standby fields never point
     * at a renderer being closed; detach and close are each attempted and logged separately, and
     * the close runs even if the detach failed. Without a renderer only the references are
     * cleared.
     */
    private static void discardRemoteStandby() {
        LevelRenderer renderer = remoteStandbyRenderer;
        if (renderer == null) {
            clearRemoteStandbyReferences();
            return;
        }
        clearRemoteStandbyReferences();
        remoteStandbyDiscards++;
        long startedNanos = System.nanoTime();
        try {
            renderer.m_109701_(null);
        } catch (RuntimeException exception) {
            LOGGER.warn("Remote View standby detach failed", exception);
        } finally {
            try {
                renderer.close();
            } catch (RuntimeException exception) {
                LOGGER.warn("Remote View standby close failed", exception);
            }
        }
        LOGGER.info("Remote View standby discarded: disposeMs={}, discardCount={}",
                Math.max(0L, System.nanoTime() - startedNanos) / 1_000_000.0D,
                remoteStandbyDiscards);
    }

    /**
     * Empties the remote world for parking: lighting is drained, delivered chunks unloaded, every
     * entity discarded and lighting drained again, all with Minecraft pointed at the remote
     * context. Queue, bytes and entity tracking are cleared afterwards, along with the
     * interpolation context and explosion visuals. Without a level only the bookkeeping is
     * cleared.
     */
    private static void clearRemoteWorldForStandby() {
        if (remoteLevel == null) {
            loadedRemoteChunks.clear();
            explicitRemoteEntityIds.clear();
            explicitRemoteEntityIdsByUuid.clear();
            provisionalRemoteEntityIds.clear();
            pendingRemoteOperations.clear();
            pendingRemotePayloadBytes = 0L;
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        ClientLevel savedLevel = minecraft.f_91073_;
        LevelRenderer savedRenderer = accessor.mhdrones$getLevelRenderer();
        Entity savedCamera = minecraft.m_91288_();
        try {
            minecraft.f_91073_ = remoteLevel;
            if (remoteRenderer != null) {
                accessor.mhdrones$setLevelRenderer(remoteRenderer);
            }
            if (cameraAnchor != null) {
                minecraft.m_91118_(cameraAnchor);
            }
            minecraft.m_91290_().m_114406_(remoteLevel);
            drainRemoteLighting();
            dropRemoteChunks();
            // Ids are copied first so entities are not removed during the level's iteration.
            List<Integer> entityIds = new ArrayList<>();
            for (Entity entity : remoteLevel.m_104735_()) {
                if (entity != null) {
                    entityIds.add(entity.m_19879_());
                }
            }
            for (int entityId : entityIds) {
                remoteLevel.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
            }
            drainRemoteLighting();
        } catch (RuntimeException exception) {
            LOGGER.warn("Remote View standby cleanup encountered an error in session {}", sessionId, exception);
        } finally {
            minecraft.f_91073_ = savedLevel;
            accessor.mhdrones$setLevelRenderer(savedRenderer);
            if (savedCamera != null) {
                minecraft.m_91118_(savedCamera);
            } else if (minecraft.f_91074_ != null) {
                minecraft.m_91118_(minecraft.f_91074_);
            }
            minecraft.m_91290_().m_114406_(savedLevel);
        }
        pendingRemoteOperations.clear();
        pendingRemotePayloadBytes = 0L;
        loadedRemoteChunks.clear();
        explicitRemoteEntityIds.clear();
        explicitRemoteEntityIdsByUuid.clear();
        provisionalRemoteEntityIds.clear();
        RemoteEntityInterpolationContext.clear();
        RemoteExplosionVisualManager.clear();
    }

    /**
     * Makes the level's m_194141_ call and then the m_9323_ call on its m_7726_().m_7827_()
     * object; a null level does nothing.
     */
    private static void drainRemoteLighting() {
        if (remoteLevel == null) {
            return;
        }
        remoteLevel.m_194141_();
        remoteLevel.m_7726_().m_7827_().m_9323_();
    }

    /**
     * Copies the delivered set before clearing it, then hands each position to the level's
     * m_7726_().m_104455_ call; chunks never recorded as delivered are not touched here.
     */
    private static void dropRemoteChunks() {
        if (remoteLevel == null) {
            loadedRemoteChunks.clear();
            return;
        }
        List<Long> chunks = new ArrayList<>(loadedRemoteChunks);
        loadedRemoteChunks.clear();
        for (long packed : chunks) {
            ChunkPos chunkPos = new ChunkPos(packed);
            remoteLevel.m_7726_().m_104455_(chunkPos.f_45578_, chunkPos.f_45579_);
        }
    }

    /**
     * Returns the entity list used to render the remote level, with missing players appended.
     * Outside the remote scope, for another level or without a window, the original iterable is
     * returned untouched. Otherwise each player of the level that is not removed, belongs to the
     * remote level, is not already listed and stands in a delivered chunk inside the window is
     * added. Example: with radius 8 and center (0, 0), a player in delivered chunk (5, -3) is
     * added and one in (9, 0) is not.
     */
    public static Iterable<Entity> mergeRemotePlayersIntoRenderIterable(ClientLevel level, Iterable<Entity> original) {
        if (!renderScopeActive || remoteLevel == null || level != remoteLevel
                || original == null || center == null || radius < 0) {
            return original;
        }
        List<Entity> merged = new ArrayList<>();
        Set<Integer> includedPlayerIds = new HashSet<>();
        for (Entity entity : original) {
            merged.add(entity);
            if (entity instanceof Player) {
                includedPlayerIds.add(entity.m_19879_());
            }
        }
        int inserted = 0;
        for (Player player : level.m_6907_()) {
            if (player == null || player.m_213877_() || player.m_9236_() != remoteLevel
                    || includedPlayerIds.contains(player.m_19879_())) {
                continue;
            }
            ChunkPos playerChunk = player.m_146902_();
            if (loadedRemoteChunks.contains(playerChunk.m_45588_())
                    && Math.abs(playerChunk.f_45578_ - center.f_45578_) <= radius
                    && Math.abs(playerChunk.f_45579_ - center.f_45579_) <= radius) {
                merged.add(player);
                includedPlayerIds.add(player.m_19879_());
                inserted++;
            }
        }
        if (inserted > 0) {
            // Track how often players had to be added to the render list here.
            remotePlayerRenderStorageFallbackCalls++;
            remotePlayerRenderStorageFallbackInsertions += inserted;
            maximumRemotePlayerRenderStorageFallbackPerCall = Math.max(
                    maximumRemotePlayerRenderStorageFallbackPerCall, inserted);
        }
        return merged;
    }

    /**
     * Decides whether an entity of the remote world is forced to render while the scope is open;
     * besides the delivered-chunk and window tests it applies a distance cap, and a negative
     * distance is refused.
     */
    public static boolean shouldForceEntityRender(Entity entity, double distanceSquared) {
        if (!renderScopeActive || remoteLevel == null || entity == null
                || entity.m_9236_() != remoteLevel || center == null || radius < 0
                || distanceSquared < 0.0D) {
            return false;
        }

        // Only entities in a delivered chunk qualify.
        if (!loadedRemoteChunks.contains(entity.m_146902_().m_45588_())) {
            return false;
        }

        // The entity's chunk must also lie inside the rendered stream window.
        if (Math.abs(entity.m_146902_().f_45578_ - center.f_45578_) > radius
                || Math.abs(entity.m_146902_().f_45579_ - center.f_45579_) > radius) {
            return false;
        }

        // The cap is the window diagonal plus two chunks: edge = (radius + 2) x 16 blocks and
        // maximum = edge x sqrt 2. Example: radius 8 gives edge 160 and allows distanceSquared up
        // to 51200, about 226 blocks.
        double edge = (radius + 2.0D) * 16.0D;
        double maximumDistance = edge * Math.sqrt(2.0D);
        return distanceSquared <= maximumDistance * maximumDistance;
    }

    // Keeps the controlled primary view entity from being frustum-culled
    // while the remote render scope is active.
    public static boolean shouldForcePrimaryViewFrustumRender(Entity entity) {
        return renderScopeActive && isPrimaryControlledViewEntity(entity);
    }

    // Snapshot entities that request stable visibility are forced only inside
    // the rendered window.
    public static boolean shouldForceStableSnapshotFrustumRender(Entity entity, double distanceSquared) {
        return entity instanceof RemoteViewSnapshotProvider provider
                && provider.forceStableRemoteViewFrustumVisibility()
                && shouldForceEntityRender(entity, distanceSquared);
    }

    /**
     * Starts rendering the remote world. Nothing happens unless the session is ready and no scope
     * is open, so scopes never nest. It records the gap since the last scope start, captures
     * first-render details once per session, saves Minecraft's level, renderer and camera and
     * points them at the remote world, then runs at most one dirty-section wave, a traversal check
     * and any pending full refresh. exitRenderScope, or the next tick, undoes the swap.
     */
    public static void enterRenderScope(float partialTick) {
        if (!isReady() || renderScopeActive) {
            return;
        }
        long nowNanos = System.nanoTime();
        // Example: scopes starting 120 ms apart record a 120 ms RENDER_GAP hitch; the first scope
        // of a session has no previous start and records nothing.
        if (lastRemoteRenderStartedNanos > 0L) {
            long renderGapNanos = Math.max(0L, nowNanos - lastRemoteRenderStartedNanos);
            maximumRemoteRenderGapNanos = Math.max(maximumRemoteRenderGapNanos, renderGapNanos);
            if (renderGapNanos >= LATE_REMOTE_RENDER_GAP_NANOS) {
                lateRemoteRenderGaps++;
                recordClientHitch(ClientHitchPhase.RENDER_GAP, renderGapNanos,
                        0L, 0L, 0L, 0L);
            }
        }
        lastRemoteRenderStartedNanos = nowNanos;
        renderScopeStartedNanos = nowNanos;
        currentRenderContextEnterNanos = 0L;
        currentRendererRefreshNanos = 0L;
        // First-render details are gathered only during the session's first scope, starting from
        // the chunk and queue counts at that moment.
        collectingFirstRenderDetails = !firstRenderDetailsCaptured;
        if (collectingFirstRenderDetails) {
            firstRenderDetailsCaptured = true;
            firstRenderTick = diagnosticTicks;
            firstRenderAcceptedChunks = acceptedChunks;
            firstRenderLoadedChunks = loadedRemoteChunks.size();
            firstRenderQueuedOperations = pendingRemoteOperations.size();
            firstRenderQueuedBytes = pendingRemotePayloadBytes;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        long contextEnterStartedNanos = System.nanoTime();
        renderSavedLevel = minecraft.f_91073_;
        renderSavedLevelRenderer = accessor.mhdrones$getLevelRenderer();
        renderSavedCamera = minecraft.m_91288_();

        minecraft.f_91073_ = remoteLevel;
        accessor.mhdrones$setLevelRenderer(remoteRenderer);
        minecraft.m_91118_(cameraAnchor);

        // The m_91290_() object is pointed at the remote level as well, and exitRenderScope points
        // it back.
        minecraft.m_91290_().m_114406_(remoteLevel);

        renderScopeActive = true;
        currentRenderContextEnterNanos = Math.max(0L, System.nanoTime() - contextEnterStartedNanos);
        maximumRenderContextEnterNanos = Math.max(
                maximumRenderContextEnterNanos, currentRenderContextEnterNanos);

        // The manual dirty budget comes from the renderer only if it implements
        // RemoteViewCompileBudgetAccess, given the camera speed and whether a slow compile backoff
        // is running; otherwise it is zero, which blocks dirty waves here and is also passed to
        // the traversal check.
        int manualDirtyBudget = remoteRenderer instanceof RemoteViewCompileBudgetAccess access
                ? access.mhdrones$manualDirtyBudget(
                cameraAnchor == null ? 0.0D : cameraAnchor.m_20184_().m_82553_(),
                diagnosticTicks < manualCompileBackoffUntil)
                : 0;
        // Mark the pending dirty-section wave from inside the remote scope.
        if (rendererDirtyRecoveryPending && manualDirtyBudget > 0) {
            // Trace: waves 0 to 3 each schedule the next request 5 ticks later; wave 4 completes a
            // cycle, wraps the index to 0 and waits 20 ticks. The log numbers the cycle being
            // worked on, which is completed cycles plus one until the cycle completes.
            int waveIndex = rendererProgressiveWaveIndex;
            long dirtyRecoveryStartedNanos = System.nanoTime();
            int markedSections = markCameraLocalTerrainDirtyWave(waveIndex, manualDirtyBudget);
            long dirtyRecoveryNanos = Math.max(0L, System.nanoTime() - dirtyRecoveryStartedNanos);
            maximumRendererDirtyRecoveryNanos = Math.max(
                    maximumRendererDirtyRecoveryNanos, dirtyRecoveryNanos);
            rendererDirtyRecoveryAttempts++;
            rendererDirtySectionsMarked += markedSections;
            rendererDirtyRecoveryIssuedForStall = true;
            rendererDirtyRecoveryPending = false;
            rendererProgressiveWaveIndex++;
            boolean completedCycle = rendererProgressiveWaveIndex >= WATCHDOG_WAVES;
            if (completedCycle) {
                rendererProgressiveWaveIndex = 0;
                rendererRecoveryCyclesForStall++;
                rendererProgressiveRecoveryCycles++;
                nextRendererDirtyRecoveryTick = diagnosticTicks + 20;
            } else {
                nextRendererDirtyRecoveryTick = diagnosticTicks + 5;
            }
            LOGGER.info("Remote View renderer liveness progressive recovery: session={}, tick={}, cameraChunk={}, wave={}/{}, recoveryCycle={}, markedSections={}, durationMs={}, zeroTerrainTicks={}",
                    sessionId, diagnosticTicks, cameraAnchor == null ? null : cameraAnchor.m_146902_(),
                    waveIndex + 1, WATCHDOG_WAVES, rendererRecoveryCyclesForStall + (completedCycle ? 0 : 1),
                    markedSections, dirtyRecoveryNanos / 1_000_000.0D, rendererZeroTerrainTicks);
        }
        // The traversal check runs on every scope, whether or not a wave ran.
        recoverRendererTraversal(manualDirtyBudget);

        // A full refresh runs once per request, and its time is excluded from the render body
        // measurement.
        if (rendererRefreshPending) {
            String refreshReason = rendererRefreshReason;
            long rendererRefreshStartedNanos = System.nanoTime();
            remoteRenderer.m_109818_();
            inFlightFullRendererRefreshes++;
            long rendererRefreshNanos = Math.max(0L, System.nanoTime() - rendererRefreshStartedNanos);
            currentRendererRefreshNanos = rendererRefreshNanos;
            maximumRendererRefreshNanos = Math.max(maximumRendererRefreshNanos, rendererRefreshNanos);
            if (rendererRefreshNanos >= SLOW_RENDERER_REFRESH_NANOS) {
                slowRendererRefreshes++;
            }
            rendererRefreshPending = false;
            rendererRefreshReason = null;
            if (verboseLogging()) {
                LOGGER.info("Remote View renderer synchronized: session={}, reason={}, center={}, acceptedChunks={}/{}, durationMs={}",
                        sessionId, refreshReason, center, acceptedChunks, receivedChunks,
                        rendererRefreshNanos / 1_000_000.0D);
            }
        }
    }

    /**
     * Asks the policy whether to request a traversal refresh for a stalled renderer, given the
     * zero-terrain duration, whether a wave was already issued, the manual budget and the throttle
     * tick; each request pushes the next possible one 20 ticks ahead.
     */
    private static void recoverRendererTraversal(int manualBudget) {
        if (!renderScopeActive || remoteRenderer == null
                || !RemoteViewRendererLivenessPolicy.shouldRefreshTraversal(
                rendererZeroTerrainTicks, rendererDirtyRecoveryIssuedForStall,
                manualBudget, diagnosticTicks, nextRendererTraversalRecoveryTick)) {
            return;
        }
        remoteRenderer.m_109826_();
        nextRendererTraversalRecoveryTick = diagnosticTicks + 20;
        rendererTraversalRecoveries++;
        // Log the first request and every 20th after it.
        if (rendererTraversalRecoveries == 1L || rendererTraversalRecoveries % 20L == 0L) {
            LOGGER.info("Remote View traversal recovery: session={}, tick={}, requests={}, zeroTerrainTicks={}",
                    sessionId, diagnosticTicks, rendererTraversalRecoveries, rendererZeroTerrainTicks);
        }
    }

    /**
     * Ends a render scope: measures it, restores Minecraft's saved level, renderer and camera, and
     * records a RENDER hitch when needed. tick and closeInternal also call it; without an open
     * scope it does nothing.
     */
    public static void exitRenderScope() {
        if (!renderScopeActive) {
            return;
        }
        long renderNanos = 0L;
        long renderBodyNanos = 0L;
        if (renderScopeStartedNanos > 0L) {
            renderNanos = Math.max(0L, System.nanoTime() - renderScopeStartedNanos);
            // Body time excludes context entry and any full refresh. Example: 60 ms total with 5
            // ms entry and 20 ms refresh gives a 35 ms body.
            renderBodyNanos = Math.max(0L, renderNanos
                    - currentRenderContextEnterNanos - currentRendererRefreshNanos);
            if (collectingFirstRenderDetails) {
                firstDetailedRenderBodyNanos = renderBodyNanos;
            }
            maximumRenderBodyNanos = Math.max(maximumRenderBodyNanos, renderBodyNanos);
            maximumRemoteRenderNanos = Math.max(maximumRemoteRenderNanos, renderNanos);
            if (renderNanos >= SLOW_REMOTE_RENDER_NANOS) {
                slowRemoteRenders++;
            }
            renderScopeStartedNanos = 0L;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftAccessor accessor = (MinecraftAccessor) minecraft;
        long contextExitStartedNanos = System.nanoTime();
        minecraft.f_91073_ = renderSavedLevel;
        accessor.mhdrones$setLevelRenderer(renderSavedLevelRenderer);

        minecraft.m_91290_().m_114406_(renderSavedLevel);

        // With no saved camera the local player becomes the camera, as in initializeRenderer.
        if (renderSavedCamera != null) {
            minecraft.m_91118_(renderSavedCamera);
        } else if (minecraft.f_91074_ != null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        long contextExitNanos = Math.max(0L, System.nanoTime() - contextExitStartedNanos);
        maximumRenderContextExitNanos = Math.max(maximumRenderContextExitNanos, contextExitNanos);
        // A hitch is recorded when the scope took 50 ms or any context phase took 15 ms; its
        // duration includes exit time, and its components are entry, refresh, body and exit.
        if (renderNanos >= SLOW_REMOTE_RENDER_NANOS
                || currentRenderContextEnterNanos >= SLOW_CLIENT_TICK_NANOS
                || currentRendererRefreshNanos >= SLOW_CLIENT_TICK_NANOS
                || contextExitNanos >= SLOW_CLIENT_TICK_NANOS) {
            recordClientHitch(ClientHitchPhase.RENDER, renderNanos + contextExitNanos,
                    currentRenderContextEnterNanos, currentRendererRefreshNanos,
                    renderBodyNanos, contextExitNanos);
        }

        renderSavedLevel = null;
        renderSavedLevelRenderer = null;
        renderSavedCamera = null;
        renderScopeActive = false;
        currentRenderContextEnterNanos = 0L;
        currentRendererRefreshNanos = 0L;
        collectingFirstRenderDetails = false;
    }

    /**
     * Returns a start time only for the remote renderer inside an open scope; zero tells
     * finishCompileSample to ignore the sample.
     */
    public static long beginCompileSample(LevelRenderer renderer) {
        return renderScopeActive && renderer == remoteRenderer ? System.nanoTime() : 0L;
    }

    /**
     * A compile the policy calls slow starts a 20 tick backoff for the manual dirty budget; the
     * first and every twentieth slow sample are logged.
     */
    public static void finishCompileSample(long startedNanos) {
        if (startedNanos == 0L || !renderScopeActive) {
            return;
        }
        long elapsed = Math.max(0L, System.nanoTime() - startedNanos);
        maximumCompileNanos = Math.max(maximumCompileNanos, elapsed);
        if (RemoteViewRendererLivenessPolicy.isSlowCompile(elapsed)) {
            manualCompileBackoffUntil = diagnosticTicks + 20;
            slowCompileSamples++;
            if (slowCompileSamples == 1L || slowCompileSamples % 20L == 0L) {
                LOGGER.warn("Remote View compile pressure: session={}, tick={}, compileMs={}, maxCompileMs={}, slowSamples={}, cameraSpeed={}",
                        sessionId, diagnosticTicks, elapsed / 1_000_000.0D,
                        maximumCompileNanos / 1_000_000.0D, slowCompileSamples,
                        cameraAnchor == null ? 0.0D : cameraAnchor.m_20184_().m_82553_());
            }
        }
    }

    /**
     * Zero disables recording, the same sentinel as compile sampling; details are captured only
     * during the first scope of a session.
     */
    public static long beginFirstRenderDetailPhase(LevelRenderer renderer) {
        return collectingFirstRenderDetails && renderScopeActive && renderer == remoteRenderer
                ? System.nanoTime() : 0L;
    }

    /**
     * Phase times are summed because a hook can fire more than once per frame, and each call is
     * counted in firstRenderDetailCallbacks.
     */
    public static void recordFirstPrepareCullFrustum(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstPrepareCullFrustumNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    /**
     * Accumulated into the level renderer total from which logFirstRenderDetails subtracts setup,
     * compile, sky and cloud times.
     */
    public static void recordFirstLevelRendererRender(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstLevelRendererRenderNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    public static void recordFirstSetupRender(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstSetupRenderNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    public static void recordFirstCompileChunks(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstCompileChunksNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    public static void recordFirstRenderSky(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstRenderSkyNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    public static void recordFirstRenderClouds(long startedNanos) {
        if (startedNanos == 0L || !collectingFirstRenderDetails) {
            return;
        }
        firstRenderCloudsNanos += elapsedSince(startedNanos);
        firstRenderDetailCallbacks++;
    }

    private static long elapsedSince(long startedNanos) {
        return Math.max(0L, System.nanoTime() - startedNanos);
    }

    // While the remote scope is active, the render origin is the main camera
    // position; otherwise the caller's value is kept.
    public static double resolveRenderOriginX(double fallback) {
        return renderScopeActive
                ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82479_
                : fallback;
    }

    public static double resolveRenderOriginY(double fallback) {
        return renderScopeActive
                ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82480_
                : fallback;
    }

    public static double resolveRenderOriginZ(double fallback) {
        return renderScopeActive
                ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82481_
                : fallback;
    }

    /**
     * Resolves a renderer's distance: the initializing renderer gets the construction distance,
     * the active remote renderer gets the stream radius, and any other renderer keeps its
     * fallback; a negative radius also falls back.
     */
    public static int resolveRenderDistance(LevelRenderer renderer, int fallback) {
        if (renderer != null && renderer == initializingRemoteRenderer
                && initializingRemoteRenderDistance >= 0) {
            // During construction the remote renderer uses the stream radius.
            constructionRenderDistanceOverrides++;
            return initializingRemoteRenderDistance;
        }
        return renderer != null && renderer == remoteRenderer && radius >= 0
                ? radius : fallback;
    }

    /**
     * Resizes the remote renderer's targets for an offscreen size, skipping when this renderer was
     * already sized to it. Non-positive sizes and a missing renderer are ignored; begin forgets
     * the cached size, so each new renderer is sized on its first call.
     */
    public static void resizeRemoteRendererForOffscreenTarget(int width, int height) {
        if (remoteRenderer == null || width <= 0 || height <= 0) {
            return;
        }
        if (offscreenSizedRenderer == remoteRenderer
                && offscreenRendererWidth == width
                && offscreenRendererHeight == height) {
            return;
        }
        // Resize the remote renderer's targets to match the offscreen target.
        remoteRenderer.m_109487_(width, height);
        offscreenSizedRenderer = remoteRenderer;
        offscreenRendererWidth = width;
        offscreenRendererHeight = height;
        LOGGER.info("Remote View offscreen renderer targets resized: session={}, size={}x{}",
                sessionId, width, height);
    }

    public static boolean isRenderScopeActive() { return renderScopeActive; }

    /**
     * Checks the delivered set, not merely whether the level holds the chunk.
     */
    public static boolean isChunkDelivered(ChunkPos chunkPos) {
        return chunkPos != null
                && remoteLevel != null
                && loadedRemoteChunks.contains(chunkPos.m_45588_());
    }

    /**
     * Ready means every object the render scope swaps in is present.
     */
    public static boolean isReady() {
        return sessionId != null && remoteLevel != null && remoteRenderer != null && cameraAnchor != null;
    }

    public static boolean isActiveSession(UUID candidate) {
        return candidate != null && isSession(candidate) && isReady();
    }

    private static boolean isSession(UUID candidate) { return candidate != null && sessionId != null && sessionId.equals(candidate); }
    public static @Nullable Entity getRemoteCameraEntity() { return cameraAnchor; }
    public static @Nullable ClientLevel getRemoteLevel() { return remoteLevel; }
    /**
     * Only explicit snapshot-provider entities are indexed by UUID; provisional and vanilla
     * entities return null here.
     */
    @Nullable
    public static Entity getRemoteEntity(UUID entityUuid) {
        if (remoteLevel == null || entityUuid == null) {
            return null;
        }
        Integer entityId = explicitRemoteEntityIdsByUuid.get(entityUuid);
        return entityId == null ? null : remoteLevel.m_6815_(entityId);
    }
    public static UUID getViewId() { return viewId; }
    public static ChunkPos getCenter() { return center; }
    public static int getRadius() { return radius; }
    public static int getGeneration() { return generation; }
    public static int getReceivedChunks() { return receivedChunks; }

    /**
     * Correction applied to the primary view entity's model so it lines up
     * with the remote camera anchor. Uses the fixed camera mount when one is
     * known, otherwise the captured camera offset timeline.
     */
    public static Vec3 getPrimaryViewModelCorrection(Entity primaryTarget, float partialTick) {
        // Returns a zero correction unless the entity is the primary view entity, or when no fixed
        // mount exists and the offset timeline is not ready. A fixed mount is used for both offset
        // samples, otherwise the timeline's previous and current offsets are. The anchor and
        // target each contribute their f_19790_ to f_19792_ coordinates and current position,
        // combined with partialTick by PrimaryViewRenderSyncMath.
        if (!isPrimaryControlledViewEntity(primaryTarget) || cameraAnchor == null) {
            return Vec3.f_82478_;
        }
        Vec3 mount = FixedDroneCameraMounts.offset(primaryTarget,
                getCameraYaw(partialTick), getCameraPitch(partialTick), getCameraRoll(partialTick));
        if (mount == null && !PRIMARY_CAMERA_OFFSET_TIMELINE.isReady()) {
            return Vec3.f_82478_;
        }

        PrimaryViewRenderSyncMath.Vector correction = PrimaryViewRenderSyncMath.modelCorrection(
                vector(cameraAnchor.f_19790_, cameraAnchor.f_19791_, cameraAnchor.f_19792_),
                vector(cameraAnchor.m_20182_()),
                vector(primaryTarget.f_19790_, primaryTarget.f_19791_, primaryTarget.f_19792_),
                vector(primaryTarget.m_20182_()),
                mount == null ? PRIMARY_CAMERA_OFFSET_TIMELINE.previous() : vector(mount),
                mount == null ? PRIMARY_CAMERA_OFFSET_TIMELINE.current() : vector(mount),
                partialTick);
        return new Vec3(correction.x(), correction.y(), correction.z());
    }

    /**
     * The primary view entity takes the camera's yaw, pitch and roll; other entities keep the
     * caller's value.
     */
    public static float resolvePrimaryViewYaw(Entity entity, float partialTick, float bodyYaw) {
        return isPrimaryControlledViewEntity(entity) ? getCameraYaw(partialTick) : bodyYaw;
    }

    public static float resolvePrimaryViewPitch(Entity entity, float partialTick, float inheritedPitch) {
        return isPrimaryControlledViewEntity(entity) ? getCameraPitch(partialTick) : inheritedPitch;
    }

    public static float resolvePrimaryViewRoll(Entity entity, float partialTick, float initialRoll) {
        return isPrimaryControlledViewEntity(entity) ? getCameraRoll(partialTick) : initialRoll;
    }

    /**
     * Blends the anchor's f_19859_ and current yaw through Mth.m_14189_ with partialTick,
     * returning zero without an anchor; pitch follows the same pattern and roll comes from the
     * anchor's getRoll.
     */
    public static float getCameraYaw(float partialTick) {
        return cameraAnchor == null ? 0.0F
                : Mth.m_14189_(partialTick, cameraAnchor.f_19859_, cameraAnchor.m_146908_());
    }

    public static float getCameraPitch(float partialTick) {
        return cameraAnchor == null ? 0.0F
                : Mth.m_14189_(partialTick, cameraAnchor.f_19860_, cameraAnchor.m_146909_());
    }

    public static float getCameraRoll(float partialTick) {
        return cameraAnchor == null ? 0.0F : cameraAnchor.getRoll(partialTick);
    }

    /**
     * Records the offset between the latest server camera position and the
     * primary view entity's position, if that offset is usable.
     */
    private static void capturePrimaryViewCameraOffset(UUID entityUuid, Vec3 entityPosition) {
        // Only the view entity's own snapshot counts, and only after a server transform supplied a
        // camera position; offsets PrimaryViewRenderSyncMath rejects are dropped.
        if (entityUuid == null || entityPosition == null
                || viewId == null || !viewId.equals(entityUuid)
                || latestAuthoritativeCameraPosition == null) {
            return;
        }
        PrimaryViewRenderSyncMath.Vector candidate = PrimaryViewRenderSyncMath.cameraOffset(
                vector(latestAuthoritativeCameraPosition), vector(entityPosition));
        if (!PrimaryViewRenderSyncMath.isUsableCameraOffset(candidate)) {
            return;
        }
        PRIMARY_CAMERA_OFFSET_TIMELINE.capture(candidate);
    }

    /**
     * Matches by level identity and a UUID equal to viewId, so a same-UUID entity in the main
     * world never counts.
     */
    private static boolean isPrimaryControlledViewEntity(Entity entity) {
        return entity != null && cameraAnchor != null && remoteLevel != null
                && entity.m_9236_() == remoteLevel && viewId != null
                && viewId.equals(entity.m_20148_());
    }

    /**
     * A null vector maps to ZERO.
     */
    private static PrimaryViewRenderSyncMath.Vector vector(Vec3 value) {
        return value == null ? PrimaryViewRenderSyncMath.Vector.ZERO
                : vector(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    private static PrimaryViewRenderSyncMath.Vector vector(double x, double y, double z) {
        return new PrimaryViewRenderSyncMath.Vector(x, y, z);
    }

    /**
     * Marker type that lets window moves and payloads share one ordered queue.
     */
    private interface PendingRemoteOperation {
    }

    /**
     * Queued payload. Packet, size and stale flag are mutable so a chunk that left the window can
     * become a stale marker in place: the packet is released and the bytes zeroed while the
     * sequence remains for acknowledgement.
     */
    private static final class PendingRemotePayload implements PendingRemoteOperation {
        private final UUID sessionId;
        private final long sequence;
        private final RemotePacketKind kind;
        @Nullable
        private Packet<?> vanillaPacket;
        private int payloadBytes;
        private boolean staleTerrain;

        private PendingRemotePayload(UUID sessionId, long sequence, RemotePacketKind kind,
                                     @Nullable Packet<?> vanillaPacket, int payloadBytes) {
            this.sessionId = sessionId;
            this.sequence = sequence;
            this.kind = kind;
            this.vanillaPacket = vanillaPacket;
            this.payloadBytes = payloadBytes;
        }

        /**
         * Converts queued terrain outside the given window to stale. Returns true only on the
         * conversion itself, so the caller releases the bytes once; non-chunk payloads, already
         * stale entries and a missing window return false. Example: center (0, 0) and radius 8
         * convert chunk (0, 9).
         */
        private boolean discardTerrainOutside(@Nullable ChunkPos activeCenter, int activeRadius) {
            if (staleTerrain || !(vanillaPacket instanceof ClientboundLevelChunkWithLightPacket chunk)) {
                return false;
            }
            if (activeCenter != null && activeRadius >= 0
                    && (Math.abs((long) chunk.m_195717_() - activeCenter.f_45578_) > activeRadius
                    || Math.abs((long) chunk.m_195718_() - activeCenter.f_45579_) > activeRadius)) {
                staleTerrain = true;
                vanillaPacket = null;
                payloadBytes = 0;
                return true;
            }
            return false;
        }
    }

    /**
     * Counts returned by the terrain samplers.
     */
    private record TerrainSnapshot(int cachedChunks, int nonEmptyChunks, int nonAirSections, int litSections) {
    }

    /**
     * Hitch kinds; componentOrder names the four component values logged with a sample of that
     * kind.
     */
    private enum ClientHitchPhase {
        BEGIN("rendererConstruction,resourceReload,levelConstruction,rendererInitialization"),
        TICK("payloadDrain,lighting,entities,rendererTick"),
        RENDER("contextEnter,rendererRefresh,renderBody,contextExit"),
        RENDER_GAP("unused,unused,unused,unused");

        private final String componentOrder;

        ClientHitchPhase(String componentOrder) {
            this.componentOrder = componentOrder;
        }
    }

    /**
     * One recorded hitch with the session context at that moment; coordinates hold
     * Integer.MIN_VALUE and renderedChunks -1 when unknown.
     */
    private record ClientHitchSample(ClientHitchPhase phase, long durationNanos,
                                     long sessionAgeNanos, int tick,
                                     long componentOneNanos, long componentTwoNanos,
                                     long componentThreeNanos, long componentFourNanos,
                                     int acceptedChunks, int loadedChunks,
                                     int queuedOperations, long queuedBytes,
                                     int centerX, int centerZ, int cameraChunkX, int cameraChunkZ,
                                     int renderedChunks) {
    }

    /**
     * Queued window move; its radius has already been through clampViewDistance.
     */
    private record PendingWindowMove(UUID sessionId, int generation, ChunkPos center, int radius)
            implements PendingRemoteOperation {
    }
}
