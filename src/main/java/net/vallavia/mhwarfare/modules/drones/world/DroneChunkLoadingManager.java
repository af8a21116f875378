/*
 * Keeps chunks loaded and ticking around active drones on the server by holding reference-counted
 * region tickets. Join and leave events keep a map of active drones. At the end of each server
 * tick the drones are visited in a rotating UUID order: each drone's window of required preload
 * and ticking chunks is rebuilt from a corridor plan, new tickets are admitted under per-drone,
 * per-category and per-tick budgets, and obsolete ones are released a few at a time. Two static
 * reference maps let several drones share one chunk while the vanilla ticket is added and removed
 * only once. Unloaded drones still in active flight get a bounded recovery window before their
 * tickets are dropped.
 */
package net.vallavia.mhwarfare.modules.drones.world;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewAdmissionPolicy;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewChunkTicketManager;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewServerLoadGovernor;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewUpstreamDiagnostics;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Its static handlers are registered on the Forge event bus. All state sits in static fields with
 * no locking, and both the handlers and the public methods read and change it directly.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DroneChunkLoadingManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Samples the current thread's CPU time around forced ticks; currentThreadCpuNanos handles
     * platforms where this is unsupported.
     */
    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    /**
     * With an interval of 1 the counter in onServerTick reaches the threshold on every tick, so
     * every active drone's window is rebuilt on each server tick.
     */
    private static final int UPDATE_INTERVAL_TICKS = 1;
    /**
     * getTickingRadius returns these radii for moving drones by type, and the planner receives
     * them as its radius argument: 1 for the light types, 2 for heavy, P1 Sun and autonomous FP1,
     * 3 for Molniya, Hornet, Alexa and Lancet.
     */
    private static final int MOVING_TICKING_RADIUS = 1;
    private static final int HEAVY_DRONE_MOVING_TICKING_RADIUS = 2;
    private static final int P1_SUN_MOVING_TICKING_RADIUS = 2;
    private static final int FP1_AUTONOMOUS_TICKING_RADIUS = 2;
    private static final int MOLNIYA_MOVING_TICKING_RADIUS = 3;
    private static final int HORNET_MOVING_TICKING_RADIUS = 3;
    private static final int ALEXA_MOVING_TICKING_RADIUS = 3;
    private static final int LANCET_MOVING_TICKING_RADIUS = 3;
    /**
     * A negative radius marks a drone that owns nothing. updateDroneWindow then clears its
     * requirements and lets releaseObsolete hand its tickets back gradually.
     */
    private static final int PARKED_TICKING_RADIUS = -1;
    /**
     * setTicket uses this distance for preload tickets. The same value is passed as the third
     * argument when both ticket types are created below.
     */
    private static final int FULL_CHUNK_TICKET_DISTANCE = 0;
    // Ticket distance used for entity-ticking ownership.
    private static final int ENTITY_TICKING_TICKET_DISTANCE = 2;

    /**
     * Caps on new ticking ownerships per update: 2 for most drones, 10 for P1 Sun and 6 for FP1.
     * High-speed promotions have their own cap of 8, so they never use up the ordinary quota.
     */
    private static final int MAX_TICKING_OWNERSHIP_ADDITIONS_PER_DRONE = 2;
    private static final int HIGH_SPEED_MAX_TICKING_PROMOTIONS_PER_TICK = 8;
    private static final int HIGH_SPEED_LOADED_LOCAL_SAFETY_RADIUS = 1;
    private static final int P1_SUN_LOCAL_SAFETY_RADIUS = 1;
    private static final int P1_SUN_MAX_TICKING_OWNERSHIP_ADDITIONS_PER_TICK = 10;
    private static final int FP1_MAX_TICKING_OWNERSHIP_ADDITIONS_PER_TICK = 6;
    /**
     * Ceilings on chunks an owner holds that are not yet loaded. ownerUnresolvedLimit picks one by
     * drone type and passes it to the corridor budget.
     */
    private static final int P1_SUN_MAX_UNRESOLVED_PHYSICAL_LOADS = 6;
    private static final int FP1_MAX_UNRESOLVED_PHYSICAL_LOADS = 5;
    /**
     * Both recovery windows last 40 ticks. The deadline is computed from the active-drone value,
     * while the retention log line prints the FP1 value.
     */
    private static final int FP1_UNLOAD_RECOVERY_TICKS = 40;
    private static final int ACTIVE_DRONE_UNLOAD_RECOVERY_TICKS = 40;
    private static final int MAX_PRELOAD_OWNERSHIP_ADDITIONS_PER_DRONE = 1;
    /**
     * Alexa runway tuning: swept ranges are projected 16 ticks ahead, the runway set stops growing
     * at 32 chunks, and at most 3 runway preloads are admitted per update.
     */
    private static final int ALEXA_COLLISION_RUNWAY_LOOKAHEAD_TICKS = 16;
    private static final int ALEXA_COLLISION_RUNWAY_MAX_CHUNKS = 32;
    private static final int ALEXA_COLLISION_RUNWAY_PRELOAD_ADDITIONS_PER_TICK = 3;
    private static final int ALEXA_TURN_GUARD_RADIUS = 1;
    /**
     * Unresolved-load slots kept back from lower-priority requests while exact-envelope or
     * turn-guard chunks are still loading; remainingCollisionReservation works out how many are
     * still held.
     */
    private static final int ALEXA_EXACT_COLLISION_RESERVED_UNRESOLVED_SLOTS = 3;
    private static final int ALEXA_TURN_GUARD_RESERVED_UNRESOLVED_SLOTS = 3;
    /**
     * Each update examines at most 12 preload candidates and releases at most 20 ownerships.
     */
    private static final int MAX_PRELOAD_ADMISSION_PROBES_PER_DRONE = 12;
    private static final int MAX_OWNERSHIP_RELEASES_PER_DRONE = 20;
    /**
     * Shared by all drones and reset at each tick end. Only current-chunk ticking adds may go past
     * it.
     */
    private static final int MAX_GLOBAL_TICKET_MUTATIONS_PER_TICK = 48;
    private static final int MAX_UNRESOLVED_PRELOADS_PER_DRONE = 3;
    private static final int HIGH_SPEED_MAX_UNRESOLVED_PRELOADS_PER_DRONE = 8;
    private static final int REMOTE_VIEW_SAFETY_PRELOAD_CHUNKS = 3;
    /**
     * Global ceiling on unresolved physical loads across all windows. It is passed to both the
     * owner-limit calculation and every admission check.
     */
    private static final int MAX_GLOBAL_UNRESOLVED_PRELOADS = 8;
    /**
     * 5 ms in nanoseconds. A window update or forced tick taking at least this long counts as slow
     * in the summary.
     */
    private static final long SLOW_CORRIDOR_PHASE_NANOS = 5_000_000L;

    /**
     * The chunk's packed long is the ticket value and Long::compare orders it. setTicket decides
     * whether a ticket of either type gets distance 0 or distance 2 with the ticking flag.
     */
    private static final TicketType<Long> PHYSICAL_PRELOAD_TICKET = TicketType.m_9465_(
            "mhwarfare:drone_physical_preload",
            Long::compare,
            FULL_CHUNK_TICKET_DISTANCE
    );
    /**
     * Kept as its own type so preload and ticking tickets on the same chunk are added and removed
     * independently of each other.
     */
    private static final TicketType<Long> PHYSICAL_TICKING_TICKET = TicketType.m_9465_(
            "mhwarfare:drone_physical_ticking",
            Long::compare,
            FULL_CHUNK_TICKET_DISTANCE
    );

    /**
     * Ownership state per drone UUID. During unload recovery a window outlives its ACTIVE_DRONES
     * entry; it goes away only when released.
     */
    private static final Map<UUID, PhysicalWindow> WINDOWS = new HashMap<>();
    /**
     * Drones being serviced. onServerTick iterates a snapshot of this map and checks each entry
     * again, because handlers can replace or remove entries during the pass.
     */
    private static final Map<UUID, Entity> ACTIVE_DRONES = new HashMap<>();
    /**
     * Counts how many windows hold each dimension and chunk. The add and remove methods touch the
     * vanilla ticket only when a count appears or disappears. With two drones preloading one chunk
     * the count is 2, and only the second release removes the ticket.
     */
    private static final Map<TicketKey, Integer> PRELOAD_REFERENCES = new HashMap<>();
    private static final Map<TicketKey, Integer> TICKING_REFERENCES = new HashMap<>();

    /**
     * Interval counter. It is reset whenever no drone is active.
     */
    private static int serverTickCounter;
    /**
     * Ticket adds and removes reserved so far in this tick through reserveGlobalMutation.
     */
    private static int globalTicketMutationsThisTick;
    /**
     * Index of the drone that goes first on the next tick. Rotating it means the same drone does
     * not always reach the shared mutation budget first.
     */
    private static int physicalRoundRobinCursor;

    private DroneChunkLoadingManager() {
    }

    /**
     * Registers a controllable drone that enters a server level. If its window still has an open
     * unload-recovery deadline, the recovery counts as a rejoin and the deadline is cleared, which
     * keeps the reaper from releasing it. The retained chunk is then reconciled on the drone's
     * next window update.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel) || !DroneEntityResolver.isControllableDrone(event.getEntity())) {
            return;
        }
        Entity drone = event.getEntity();
        // Put replaces any older instance under the same UUID. That replacement makes the tick
        // loop's identity check skip the stale snapshot entry.
        ACTIVE_DRONES.put(drone.m_20148_(), drone);
        PhysicalWindow window = WINDOWS.get(drone.m_20148_());
        if (window != null && window.fp1UnloadRecoveryDeadline >= 0L) {
            // The drone rejoined while its unload recovery window was still open.
            window.unloadRecoveryRejoins++;
            if (window.unloadRecoveryWasFp1) {
                window.fp1UnloadRecoveryRejoins++;
            }
            window.fp1UnloadRecoveryDeadline = -1L;
            window.unloadRecoveryWasFp1 = false;
        }
    }

    /**
     * Handles a drone leaving a server level in one of three ways. A recoverable in-flight unload
     * keeps its window and tickets. A leave with the removed flag set or a removal reason releases
     * everything. Any other leave is counted and logged but keeps its corridor and its active
     * entry.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !DroneEntityResolver.isControllableDrone(event.getEntity())) {
            return;
        }
        Entity drone = event.getEntity();
        // The FP1 check runs first, and the second helper skips FP1 entirely, so each leave starts
        // at most one recovery.
        if (retainRecoverableFp1AutonomousUnload(level, drone, "ENTITY_LEAVE")
                || retainRecoverableOtherActiveDroneUnload(
                        level, drone, "ENTITY_LEAVE")) {
            return;
        }
        if (drone.m_213877_() || drone.m_146911_() != null) {
            DroneLongRangeTickGuard.forget(drone);
            // The two-argument remove succeeds only while the map still holds this exact instance,
            // so a newer entity with the same UUID keeps its window.
            if (ACTIVE_DRONES.remove(drone.m_20148_(), drone)) {
                releaseDroneChunks(level.m_7654_(), drone.m_20148_(), classifyEntityLeave(drone), drone);
            }
            return;
        }
        // A leave without removal reason is treated as transient: the physical
        // corridor is kept and the event is only logged.
        PhysicalWindow window = WINDOWS.get(drone.m_20148_());
        if (window != null) {
            window.transientTrackingEndsIgnored++;
        }
        LOGGER.warn(
                "Drone transient tracking end ignored: drone={}, type={}, dimension={}, position=({},{},{}), "
                        + "chunk=[{},{}], velocity=({},{},{}), alive={}, removed={}, removalReason=<none>, "
                        + "activePreload={}, activeTicking={}, requiredPreload={}, requiredTicking={}",
                drone.m_20148_(),
                drone.getClass().getSimpleName(),
                level.m_46472_().m_135782_(),
                String.format(Locale.ROOT, "%.3f", drone.m_20185_()),
                String.format(Locale.ROOT, "%.3f", drone.m_20186_()),
                String.format(Locale.ROOT, "%.3f", drone.m_20189_()),
                drone.m_146902_().f_45578_,
                drone.m_146902_().f_45579_,
                String.format(Locale.ROOT, "%.5f", drone.m_20184_().f_82479_),
                String.format(Locale.ROOT, "%.5f", drone.m_20184_().f_82480_),
                String.format(Locale.ROOT, "%.5f", drone.m_20184_().f_82481_),
                drone.m_6084_(),
                drone.m_213877_(),
                window == null ? 0 : window.activePreload.size(),
                window == null ? 0 : window.activeTicking.size(),
                window == null ? 0 : window.requiredPreload.size(),
                window == null ? 0 : window.requiredTicking.size()
        );
    }

    /**
     * Retains an unloaded FP1 whose autopilot policy still gives it a physical corridor. Null
     * inputs or a drone that does not qualify return false, and the caller goes on to the normal
     * release.
     */
    private static boolean retainRecoverableFp1AutonomousUnload(
            ServerLevel level, Entity drone, String source) {
        if (level == null || drone == null || !isRecoverableFp1AutonomousUnload(drone)) {
            return false;
        }
        return retainRecoverableActiveDroneUnload(level, drone, source, true);
    }

    /**
     * Gives the same retention to every other controllable drone whose current ticking radius is
     * non-negative. FP1 is excluded so that it is judged only by its own policy.
     */
    private static boolean retainRecoverableOtherActiveDroneUnload(
            ServerLevel level, Entity drone, String source) {
        if (level == null || drone == null || drone instanceof FP1Entity
                || !isRecoverableOtherActiveDroneUnload(drone)) {
            return false;
        }
        return retainRecoverableActiveDroneUnload(level, drone, source, false);
    }

    /**
     * Opens a recovery window. It bumps the counters, records whether the drone was FP1, and sets
     * the deadline to the level time plus 40. The drone's last chunk is added to requiredTicking
     * and owned with the current-chunk flag, so it goes past the per-tick mutation budget. The
     * drone leaves ACTIVE_DRONES but its window stays in WINDOWS, which is what the reaper looks
     * for. Without a window it returns false.
     */
    private static boolean retainRecoverableActiveDroneUnload(
            ServerLevel level, Entity drone, String source, boolean fp1Family) {
        PhysicalWindow window = WINDOWS.get(drone.m_20148_());
        if (window == null) {
            return false;
        }
        window.unloadRecoveries++;
        if (fp1Family) {
            window.fp1UnloadRecoveries++;
        }
        window.unloadRecoveryWasFp1 = fp1Family;
        // Despite its name, this deadline field is used for every recovering drone;
        // unloadRecoveryWasFp1 tells the two kinds apart. A value below zero means no recovery is
        // open.
        window.fp1UnloadRecoveryDeadline =
                level.m_46467_() + ACTIVE_DRONE_UNLOAD_RECOVERY_TICKS;
        // Keep the drone's real physical source chunk alive until the bounded
        // recovery window expires or the drone rejoins.
        long actualCurrent = drone.m_146902_().m_45588_();
        window.requiredTicking.add(actualCurrent);
        // If this window already owns the chunk, the call returns false and nothing changes.
        addTickingOwnership(level, window, actualCurrent, true);
        DroneLongRangeTickGuard.forget(drone);
        ACTIVE_DRONES.remove(drone.m_20148_(), drone);
        LOGGER.warn(
                "Drone unload handoff retained: source={}, drone={}, type={}, dimension={}, chunk=[{},{}], "
                        + "policyRadius={}, activeTicking={}, activePreload={}, recoveryTicks={}, fp1Family={}",
                source,
                drone.m_20148_(),
                drone.getClass().getSimpleName(),
                level.m_46472_().m_135782_(),
                drone.m_146902_().f_45578_,
                drone.m_146902_().f_45579_,
                getTickingRadius(drone),
                window.activeTicking.size(),
                window.activePreload.size(),
                FP1_UNLOAD_RECOVERY_TICKS,
                fp1Family
        );
        return true;
    }

    /**
     * Qualifies only an FP1 whose removal reason is UNLOADED_TO_CHUNK, and only when its corridor
     * policy would still grant a physical corridor for its current flags.
     */
    private static boolean isRecoverableFp1AutonomousUnload(Entity drone) {
        if (!(drone instanceof FP1Entity fp1)
                || drone.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            return false;
        }
        return FP1ChunkLoadingPolicy.shouldOwnPhysicalCorridor(
                fp1.isFlightReleased(),
                fp1.isCrashed(),
                fp1.getAutopilotPhase(),
                isAirborneOrMoving(fp1)
        );
    }

    /**
     * Null drones, uncontrollable drones and removal reasons other than UNLOADED_TO_CHUNK all
     * return false before the radius is consulted.
     */
    private static boolean isRecoverableOtherActiveDroneUnload(Entity drone) {
        if (drone == null || !DroneEntityResolver.isControllableDrone(drone)
                || drone.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            return false;
        }
        // Only drones with an active physical policy (radius >= 0) are retained,
        // and only until the bounded recovery timer expires.
        return getTickingRadius(drone) >= 0;
    }

    /**
     * Called at the start of every tick end. A window with an open deadline whose drone has not
     * rejoined is released once its level's time reaches the deadline or its level can no longer
     * be found. The loop works on a copy because entries are removed inside it. A recovery opened
     * at time 1000 has deadline 1040 and is released on the first pass at 1040 or later.
     */
    private static void reapExpiredDroneUnloadRecoveryWindows(MinecraftServer server) {
        for (Map.Entry<UUID, PhysicalWindow> entry : new ArrayList<>(WINDOWS.entrySet())) {
            UUID droneUUID = entry.getKey();
            PhysicalWindow window = entry.getValue();
            if (window.fp1UnloadRecoveryDeadline < 0L
                    || ACTIVE_DRONES.containsKey(droneUUID)) {
                continue;
            }
            ServerLevel level = server.m_129880_(window.dimension);
            if (level == null || level.m_46467_() >= window.fp1UnloadRecoveryDeadline) {
                window.unloadRecoveryTimeouts++;
                if (window.unloadRecoveryWasFp1) {
                    window.fp1UnloadRecoveryTimeouts++;
                }
                window.unloadRecoveryWasFp1 = false;
                // The window is removed before the release, and the drone is passed as null, so
                // the release log shows unavailable entity fields.
                WINDOWS.remove(droneUUID, window);
                releaseWindowNow(
                        server,
                        droneUUID,
                        window,
                        DroneChunkReleaseReason.UNLOAD_RECOVERY_TIMEOUT,
                        null
                );
            }
        }
    }

    /**
     * Runs once per server tick in the END phase at highest priority. It resets the global
     * mutation budget and reaps expired recoveries. It then visits every active drone once from a
     * rotating start: the drone's window is updated, a tick is forced through
     * DroneLongRangeTickGuard when the radius is non-negative, and the window is updated again
     * after a forced tick. Invalid drones are either retained for recovery or released.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The budget is reset before the reaper runs. The reaper's releases are unconditional and
        // never draw on this budget.
        globalTicketMutationsThisTick = 0;
        reapExpiredDroneUnloadRecoveryWindows(event.getServer());
        if (ACTIVE_DRONES.isEmpty()) {
            serverTickCounter = 0;
            return;
        }
        serverTickCounter++;
        if (serverTickCounter < UPDATE_INTERVAL_TICKS) {
            return;
        }
        serverTickCounter = 0;
        long diagnosticsStartedNanos = RemoteViewUpstreamDiagnostics.beginPhase();
        long windowNanos = 0L;
        long forceNanos = 0L;
        try {
        MinecraftServer server = event.getServer();
        // Sorting by UUID gives a stable order, so the rotating start index means the same thing
        // from one tick to the next.
        List<Map.Entry<UUID, Entity>> ordered = new ArrayList<>(ACTIVE_DRONES.entrySet());
        ordered.sort(Map.Entry.comparingByKey());
        int droneCount = ordered.size();
        // With 3 drones and a cursor of 5, this tick starts at index 2 and the cursor becomes 0
        // for the next tick.
        int firstDrone = Math.floorMod(physicalRoundRobinCursor, droneCount);
        physicalRoundRobinCursor = (firstDrone + 1) % droneCount;
        for (int offset = 0; offset < droneCount; offset++) {
            Map.Entry<UUID, Entity> entry = ordered.get((firstDrone + offset) % droneCount);
            // Reads the live map again, because an earlier drone's forced tick, leave event or
            // recovery may have removed or replaced this entry since the snapshot.
            Entity drone = ACTIVE_DRONES.get(entry.getKey());
            if (drone != entry.getValue()) {
                continue;
            }
            // A drone is serviced only while it is not removed, is alive, and is in a level of
            // this same server.
            if (!drone.m_213877_()
                    && drone.m_6084_()
                    && drone.m_9236_() instanceof ServerLevel level
                    && level.m_7654_() == server) {
                long windowStartedNanos = RemoteViewUpstreamDiagnostics.beginPhase();
                updateDroneWindow(server, level, drone);
                windowNanos += RemoteViewUpstreamDiagnostics.elapsedPhase(windowStartedNanos);
                // Sampled before forcing so the counters below can compare the guard's per-tick
                // state before and after the force.
                boolean missingBefore = !DroneLongRangeTickGuard.wasSimulatedThisTick(drone);
                boolean releasedAlexaBeforeForce = drone instanceof AlexaSpatiumEntity alexa
                        && alexa.isFlightReleased();
                long forceStartedNanos = RemoteViewUpstreamDiagnostics.beginPhase();
                long forceCpuStartedNanos = currentThreadCpuNanos();
                // Parked drones are never forced; the short-circuit skips the guard call for them.
                boolean forced = getTickingRadius(drone) >= 0
                        && DroneLongRangeTickGuard.forceServerTickIfNeeded(drone);
                long forceElapsed = RemoteViewUpstreamDiagnostics.elapsedPhase(forceStartedNanos);
                long forceCpuElapsed = elapsedCpuNanos(forceCpuStartedNanos);
                forceNanos += forceElapsed;
                // The window is looked up again because the forced tick can lead to a release that
                // removes it.
                PhysicalWindow window = WINDOWS.get(drone.m_20148_());
                if (window != null) {
                    window.recordForce(forceElapsed, forceCpuElapsed);
                    if (missingBefore && releasedAlexaBeforeForce) {
                        window.alexaMissedVanillaTicks++;
                        if (!level.m_143340_(drone.m_20183_())) {
                            window.alexaMissedVanillaTicksCurrentChunkNotTicking++;
                        }
                    }
                    if (forced
                            && DroneLongRangeTickGuard.wasHeavyLightweightContinuityThisTick(drone)) {
                        window.heavyLightweightContinuityTicks++;
                        if (!DroneLongRangeTickGuard.wasGenerationFreeThisTick(drone)) {
                            window.heavyLoadedCollisionContinuityTicks++;
                        }
                    }
                    if (forced && DroneLongRangeTickGuard.wasGenerationFreeThisTick(drone)) {
                        window.generationFreeForcedTicks++;
                    } else if (forced && releasedAlexaBeforeForce) {
                        window.alexaLoadedCollisionContinuityTicks++;
                    }
                    if (missingBefore && !forced
                            && !DroneLongRangeTickGuard.wasSimulatedThisTick(drone)) {
                        // The tick guard declined to force a tick, so this tick
                        // stays missed.
                        window.unsafeForcedTicksDeferred++;
                    }
                }
                // The second update plans from the position after the forced tick, so ownership
                // follows the drone within the same server tick.
                if (forced && !drone.m_213877_() && drone.m_6084_()) {
                    // Re-plan from the position produced by the forced tick.
                    windowStartedNanos = RemoteViewUpstreamDiagnostics.beginPhase();
                    updateDroneWindow(server, level, drone);
                    windowNanos += RemoteViewUpstreamDiagnostics.elapsedPhase(windowStartedNanos);
                }
            } else if (drone.m_9236_() instanceof ServerLevel removedLevel
                    && removedLevel.m_7654_() == server
                    && (retainRecoverableFp1AutonomousUnload(
                            removedLevel, drone, "SERVER_END_VALIDATION")
                            || retainRecoverableOtherActiveDroneUnload(
                            removedLevel, drone,
                            "SERVER_END_VALIDATION"))) {
                continue;
            } else {
                // Otherwise the drone is forgotten and its whole window is released at once. The
                // reason names the first validity check that failed.
                DroneChunkReleaseReason releaseReason = classifyInvalidDrone(server, drone);
                DroneLongRangeTickGuard.forget(drone);
                ACTIVE_DRONES.remove(entry.getKey(), drone);
                releaseDroneChunks(server, entry.getKey(), releaseReason, drone);
            }
        }
        } finally {
            // Placed in finally so the phase timings are recorded even when an update throws.
            RemoteViewUpstreamDiagnostics.recordDroneChunkManager(
                    diagnosticsStartedNanos, windowNanos, forceNanos);
        }
    }

    /**
     * Returns an immutable copy of the active drones, so callers cannot change the map through it.
     */
    public static List<Entity> loadedDronesSnapshot() {
        return List.copyOf(ACTIVE_DRONES.values());
    }

    // Refreshes the drone's physical ownership immediately instead of waiting
    // for the server-end update.
    public static void refreshDroneNow(ServerLevel level, Entity drone) {
        // Null, removed or dead drones are ignored, as is a level that is not the drone's own.
        // Otherwise the drone is also registered as active, so later ticks keep visiting it.
        if (level == null || drone == null || drone.m_213877_()
                || !drone.m_6084_() || drone.m_9236_() != level) {
            return;
        }
        ACTIVE_DRONES.put(drone.m_20148_(), drone);
        updateDroneWindow(level.m_7654_(), level, drone);
    }

    // True only when every chunk in the square around the drone is already
    // fully loaded.
    public static boolean isViewWindowLoaded(ServerLevel level, Sych1Entity drone, int radius) {
        if (level == null || drone == null || drone.m_213877_() || drone.m_9236_() != level) {
            return false;
        }
        ChunkPos center = drone.m_146902_();
        // A negative radius is treated as 0, which checks only the drone's own chunk. Radius 2
        // checks a 5 by 5 square of 25 chunks and stops at the first one missing.
        int safeRadius = Math.max(0, radius);
        for (int chunkX = center.f_45578_ - safeRadius; chunkX <= center.f_45578_ + safeRadius; chunkX++) {
            for (int chunkZ = center.f_45579_ - safeRadius; chunkZ <= center.f_45579_ + safeRadius; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    // True when any window in this dimension has an unloaded chunk inside its
    // exact Alexa collision envelope.
    public static boolean hasUrgentAlexaCollisionSafetyBacklog(ServerLevel level) {
        if (level == null) {
            return false;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (PhysicalWindow window : WINDOWS.values()) {
            // The flag is cleared and recomputed on every window update, so this reflects each
            // window's latest update in this dimension.
            if (window.dimension.equals(dimension) && window.alexaExactCollisionSafetyBacklogged) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds one drone's window and admits or releases tickets in this order: resolve the
     * window, pick a plan, build ordered ticking and preload candidate lists with their priority
     * lanes, rebuild requiredTicking, own the current chunk, admit ticking candidates within
     * budget, rebuild requiredPreload, admit preloads, then release obsolete ownership. The
     * unresolved counters are read once and raised locally as new unloaded chunks are requested,
     * so later candidates in the same update see the extra load.
     */
    private static void updateDroneWindow(MinecraftServer server, ServerLevel level, Entity drone) {
        long startedNanos = System.nanoTime();
        UUID droneUUID = drone.m_20148_();
        ResourceKey<Level> dimension = level.m_46472_();
        // A negative radius selects the parked path; any other value is the radius argument passed
        // to the planner.
        int legacyRadius = getTickingRadius(drone);

        PhysicalWindow window = WINDOWS.get(droneUUID);
        // A window belongs to one dimension. On a change, its tickets are dropped at once without
        // budget and a fresh window starts for the new dimension.
        if (window != null && !window.dimension.equals(dimension)) {
            releaseWindowNow(server, droneUUID, window, DroneChunkReleaseReason.DIMENSION_CHANGE, drone);
            WINDOWS.remove(droneUUID);
            window = null;
        }
        if (window == null) {
            window = new PhysicalWindow(dimension);
            WINDOWS.put(droneUUID, window);
        }
        // Cleared first, so only the Alexa collision branch below can set it during this update;
        // every other path leaves it false.
        window.alexaExactCollisionSafetyBacklogged = false;

        if (legacyRadius < 0) {
            // Parked drones require nothing; their ownership is released gradually.
            window.requiredTicking.clear();
            window.requiredPreload.clear();
            // Besides the guard cores, this also resets any recovery deadline.
            window.clearFp1HandoffCore();
            releaseObsolete(level, window, MAX_OWNERSHIP_RELEASES_PER_DRONE, false);
            window.recordOccupancy();
            window.recordUpdate(System.nanoTime() - startedNanos);
            return;
        }

        // FP1 drones use the standard planner and every other type uses the high-speed variant.
        // Both receive horizontal position, horizontal velocity and the radius.
        boolean fp1AutonomousCorridor = drone instanceof FP1Entity;
        boolean p1SunHybridSafety = drone instanceof P1SunEntity;
        DronePhysicalCorridorPlanner.Plan plan = fp1AutonomousCorridor
                ? DronePhysicalCorridorPlanner.plan(
                drone.m_20185_(),
                drone.m_20189_(),
                drone.m_20184_().f_82479_,
                drone.m_20184_().f_82481_,
                legacyRadius
        )
                : DronePhysicalCorridorPlanner.planHighSpeed(
                drone.m_20185_(),
                drone.m_20189_(),
                drone.m_20184_().f_82479_,
                drone.m_20184_().f_82481_,
                legacyRadius
        );
        window.observe(plan);
        // The extended runway applies only to non-FP1 drones, and only when the planner reports it
        // for the plan's speed.
        boolean highSpeedPredictiveRunway = !fp1AutonomousCorridor
                && DronePhysicalCorridorPlanner.usesExtendedHighSpeedRunway(
                plan.speedBlocksPerTick()
        );
        // When the drone is remotely viewed, requiredPreload keeps only a capped safety slice of
        // plan.preloadChunks instead of the whole route.
        boolean remoteViewOwnsBackgroundGeneration =
                DroneViewSessionManager.isTrackingEntityRemotelyViewed(drone);
        // A released Alexa under remote viewing takes no ticking requirement at all: its current
        // chunk and envelope chunks become preload-only.
        boolean alexaRemoteContinuityOwned = drone instanceof AlexaSpatiumEntity alexa
                && alexa.isFlightReleased()
                && remoteViewOwnsBackgroundGeneration;
        // The Alexa collision lanes are built either at extended-runway speeds or under remote
        // continuity.
        boolean alexaCollisionSafetyCorridor =
                drone instanceof AlexaSpatiumEntity
                        && (highSpeedPredictiveRunway || alexaRemoteContinuityOwned);
        if (alexaRemoteContinuityOwned) {
            window.alexaRemoteContinuityOwnedTicks++;
        }

        // A heavy FP1 cruising without terrain generation only uses chunks that
        // are already loaded.
        if (drone instanceof FP1Entity heavy && HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                heavy.isFlightReleased(), heavy.isHeavyLaunchLocked(),
                heavy.isCrashed(), heavy.getAutopilotPhase())) {
            // This path returns before any preload or any ticking request for an unloaded chunk is
            // made.
            updateGenerationFreeHeavyCruiseWindow(level, heavy, window, plan);
            window.recordOccupancy();
            window.recordUpdate(System.nanoTime() - startedNanos);
            return;
        }

        // Ordered candidate lists and lane sets for this update. The admission loops walk the
        // lists from front to back under per-category caps, so earlier entries win when budgets
        // are tight. The sets record which lane each packed chunk belongs to.
        List<DronePhysicalCorridorPlanner.Chunk> tickingAdmissionOrder = new ArrayList<>();
        Set<Long> p1LocalSafetyCore = new HashSet<>();
        Set<Long> fp1CurrentHandoffCore = new HashSet<>();
        Set<Long> highSpeedPromotionOnly = new HashSet<>();
        Set<Long> alexaCollisionCritical = new HashSet<>();
        Set<Long> alexaCollisionTurnGuard = new HashSet<>();
        Set<Long> alexaCollisionRunwayPreload = new HashSet<>();
        List<DronePhysicalCorridorPlanner.Chunk> preloadAdmissionOrder = new ArrayList<>();
        Set<Long> preloadAdmissionKeys = new HashSet<>();
        if (alexaRemoteContinuityOwned) {
            // A remotely viewed released Alexa takes no physical ticking ownership;
            // its current chunk is only preloaded.
            addUniqueCandidate(preloadAdmissionOrder, preloadAdmissionKeys, plan.current());
        }

        if (fp1AutonomousCorridor) {
            window.fp1AutonomousCorridorTicks++;
            window.maximumFp1RequiredRoute = Math.max(window.maximumFp1RequiredRoute, plan.route().size());
            // The current local guard is admitted first; the previous guard stays
            // required while the handoff is in progress.
            List<DronePhysicalCorridorPlanner.Chunk> localGuard = FP1ChunkHandoffPlanner.localGuard(
                    drone.m_20185_(), drone.m_20189_());
            for (DronePhysicalCorridorPlanner.Chunk chunk : localGuard) {
                fp1CurrentHandoffCore.add(pack(chunk));
            }
            // Stores the new core; when it differs from the stored one, the old core becomes the
            // previous core.
            window.updateFp1HandoffCore(fp1CurrentHandoffCore);
            window.maximumFp1LocalHandoffCore = Math.max(
                    window.maximumFp1LocalHandoffCore, fp1CurrentHandoffCore.size());
            for (DronePhysicalCorridorPlanner.Chunk chunk : localGuard) {
                tickingAdmissionOrder.add(chunk);
            }
            // Previous guard chunks come before the route's ticking chunks.
            for (Long boxedPacked : window.fp1PreviousHandoffCore) {
                long packed = boxedPacked;
                ChunkPos previousChunk = new ChunkPos(packed);
                DronePhysicalCorridorPlanner.Chunk chunk = new DronePhysicalCorridorPlanner.Chunk(
                        previousChunk.f_45578_, previousChunk.f_45579_);
                // Checked against the list because the previous guard can overlap the current one.
                if (!tickingAdmissionOrder.contains(chunk)) {
                    tickingAdmissionOrder.add(chunk);
                }
            }
            for (DronePhysicalCorridorPlanner.Chunk chunk : plan.tickingChunks()) {
                if (!tickingAdmissionOrder.contains(chunk)) {
                    tickingAdmissionOrder.add(chunk);
                }
            }
        } else if (p1SunHybridSafety) {
            // P1 Sun puts its 3 by 3 local square (radius 1) ahead of the route's ticking chunks
            // and records it as the core that must be ticking before obsolete ticking is released.
            for (DronePhysicalCorridorPlanner.Chunk chunk
                    : DronePhysicalCorridorPlanner.localSquare(plan.current(), P1_SUN_LOCAL_SAFETY_RADIUS)) {
                tickingAdmissionOrder.add(chunk);
                p1LocalSafetyCore.add(pack(chunk));
            }
            for (DronePhysicalCorridorPlanner.Chunk chunk : plan.tickingChunks()) {
                if (!tickingAdmissionOrder.contains(chunk)) {
                    tickingAdmissionOrder.add(chunk);
                }
            }
            window.p1HybridSafetyTicks++;
            window.maximumP1LocalSafetyCore = Math.max(window.maximumP1LocalSafetyCore, p1LocalSafetyCore.size());
        } else {
            if (alexaCollisionSafetyCorridor) {
                // The envelope is sized from the Alexa's previewed next velocity rather than its
                // current one.
                Vec3 collisionPreview = drone instanceof AlexaSpatiumEntity previewAlexa
                        ? previewAlexa.previewNextReleasedFlightVelocityForContinuity()
                        : drone.m_20184_();
                // The exact collision envelope is queued before any optional tickets.
                DroneCollisionEnvelopeMath.ChunkRange collisionRange =
                        DroneGenerationFreeCruiseMotion.collisionEnvelopeChunkRange(
                                drone, collisionPreview);
                window.alexaCollisionEnvelopePriorityTicks++;
                window.maximumAlexaCollisionEnvelopeChunks = Math.max(
                        window.maximumAlexaCollisionEnvelopeChunks,
                        collisionRange.chunkCount());

                // Under remote continuity the current chunk is only a preload candidate; otherwise
                // it leads the ticking order.
                DronePhysicalCorridorPlanner.Chunk currentChunk = plan.current();
                if (!alexaRemoteContinuityOwned) {
                    tickingAdmissionOrder.add(currentChunk);
                } else {
                    addUniqueCandidate(
                            preloadAdmissionOrder,
                            preloadAdmissionKeys,
                            currentChunk
                    );
                }
                // Envelope chunks become ticking candidates unless remote continuity is active.
                // Those other than the current chunk are also marked critical and queued as
                // preloads. An envelope spanning x 5..6 and z 5..6 with current chunk (5,5) marks
                // three chunks critical.
                for (int chunkX = collisionRange.minimumChunkX();
                        chunkX <= collisionRange.maximumChunkX();
                        chunkX++) {
                    for (int chunkZ = collisionRange.minimumChunkZ();
                            chunkZ <= collisionRange.maximumChunkZ();
                            chunkZ++) {
                        DronePhysicalCorridorPlanner.Chunk chunk =
                                new DronePhysicalCorridorPlanner.Chunk(chunkX, chunkZ);
                        if (!alexaRemoteContinuityOwned
                                && !tickingAdmissionOrder.contains(chunk)) {
                            tickingAdmissionOrder.add(chunk);
                        }
                        // Envelope chunks other than the current one are
                        // collision-critical preloads.
                        if (chunkX != currentChunk.x() || chunkZ != currentChunk.z()) {
                            long packed = pack(chunk);
                            alexaCollisionCritical.add(packed);
                            if (preloadAdmissionKeys.add(packed)) {
                                preloadAdmissionOrder.add(chunk);
                                alexaCollisionRunwayPreload.add(packed);
                            }
                        }
                    }
                }
                // Any unloaded chunk in the envelope marks the window as backlogged.
                boolean exactCollisionBacklogged = false;
                // Counts ticks in which the current chunk itself is not loaded, separately from
                // the envelope flag.
                boolean currentCollisionChunkBacklogged = level.m_7726_().m_7131_(
                        currentChunk.x(), currentChunk.z()) == null;
                if (currentCollisionChunkBacklogged) {
                    window.alexaCurrentChunkFullBacklogTicks++;
                }
                // The outer loop condition together with the inner break ends both loops at the
                // first unloaded chunk.
                for (int chunkX = collisionRange.minimumChunkX();
                        chunkX <= collisionRange.maximumChunkX() && !exactCollisionBacklogged;
                        chunkX++) {
                    for (int chunkZ = collisionRange.minimumChunkZ();
                            chunkZ <= collisionRange.maximumChunkZ();
                            chunkZ++) {
                        if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                            exactCollisionBacklogged = true;
                            break;
                        }
                    }
                }
                // hasUrgentAlexaCollisionSafetyBacklog reads this for the window's dimension.
                window.alexaExactCollisionSafetyBacklogged = exactCollisionBacklogged;
                if (exactCollisionBacklogged) {
                    window.alexaExactCollisionSafetyBacklogTicks++;
                }
                // The turn guard is the eight neighbours of the current chunk. Each is added only
                // if no earlier lane has claimed it.
                for (DronePhysicalCorridorPlanner.Chunk chunk
                        : DronePhysicalCorridorPlanner.localSquare(
                                currentChunk, ALEXA_TURN_GUARD_RADIUS)) {
                    long packed = pack(chunk);
                    if (packed != pack(currentChunk)
                            && preloadAdmissionKeys.add(packed)) {
                        preloadAdmissionOrder.add(chunk);
                        alexaCollisionTurnGuard.add(packed);
                        alexaCollisionRunwayPreload.add(packed);
                    }
                }
                // Swept chunk ranges over the next 16 ticks, built from the bounding box corners
                // and the previewed horizontal velocity at a scale of 1.0.
                List<DroneCollisionEnvelopeMath.ChunkRange> runwayRanges =
                        DroneCollisionEnvelopeMath.projectedSweptChunkRanges(
                                drone.m_20191_().f_82288_,
                                drone.m_20191_().f_82290_,
                                drone.m_20191_().f_82291_,
                                drone.m_20191_().f_82293_,
                                collisionPreview.f_82479_,
                                collisionPreview.f_82481_,
                                1.0D,
                                ALEXA_COLLISION_RUNWAY_LOOKAHEAD_TICKS);
                boolean runwayFull = false;
                // Starts at index 1, skipping the first range, and skips chunks inside the exact
                // envelope. The 32-chunk cap includes envelope and turn-guard entries already in
                // the runway set, so with 9 of those only 23 swept chunks can be added.
                for (int rangeIndex = 1;
                        rangeIndex < runwayRanges.size() && !runwayFull;
                        rangeIndex++) {
                    DroneCollisionEnvelopeMath.ChunkRange runwayRange =
                            runwayRanges.get(rangeIndex);
                    for (int chunkX = runwayRange.minimumChunkX();
                            chunkX <= runwayRange.maximumChunkX() && !runwayFull;
                            chunkX++) {
                        for (int chunkZ = runwayRange.minimumChunkZ();
                                chunkZ <= runwayRange.maximumChunkZ();
                                chunkZ++) {
                            long packed = ChunkPos.m_45589_(chunkX, chunkZ);
                            if (!collisionRange.contains(chunkX, chunkZ)
                                    && preloadAdmissionKeys.add(packed)) {
                                DronePhysicalCorridorPlanner.Chunk chunk =
                                        new DronePhysicalCorridorPlanner.Chunk(chunkX, chunkZ);
                                preloadAdmissionOrder.add(chunk);
                                alexaCollisionRunwayPreload.add(packed);
                                if (alexaCollisionRunwayPreload.size()
                                        >= ALEXA_COLLISION_RUNWAY_MAX_CHUNKS) {
                                    runwayFull = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!alexaCollisionRunwayPreload.isEmpty()) {
                    window.alexaCollisionRunwayPriorityTicks++;
                    window.maximumAlexaCollisionRunwayChunks = Math.max(
                            window.maximumAlexaCollisionRunwayChunks,
                            alexaCollisionRunwayPreload.size());
                }
            }

            // Route ticking chunks go after the safety lanes; they are also left out under remote
            // continuity.
            if (!alexaRemoteContinuityOwned) {
                for (DronePhysicalCorridorPlanner.Chunk chunk : plan.tickingChunks()) {
                    if (!tickingAdmissionOrder.contains(chunk)) {
                        tickingAdmissionOrder.add(chunk);
                    }
                }
            }

            if (highSpeedPredictiveRunway && !(drone instanceof AlexaSpatiumEntity)) {
                // Promote already-loaded local chunks, then loaded or preloading
                // route chunks, to ticking.
                for (DronePhysicalCorridorPlanner.Chunk chunk
                        : DronePhysicalCorridorPlanner.localSquare(
                                plan.current(), HIGH_SPEED_LOADED_LOCAL_SAFETY_RADIUS)) {
                    long packed = pack(chunk);
                    if (!tickingAdmissionOrder.contains(chunk)
                            && level.m_7726_().m_7131_(chunk.x(), chunk.z()) != null) {
                        tickingAdmissionOrder.add(chunk);
                        highSpeedPromotionOnly.add(packed);
                    }
                }
                // The policy chooses how many leading route entries to consider from the speed and
                // route length. A route chunk qualifies only if it is loaded or this window
                // already preloads it.
                int promotionEntries = DroneHighSpeedHandoffPolicy.promotionRouteEntries(
                        plan.speedBlocksPerTick(), plan.route().size());
                for (int index = 0; index < promotionEntries; index++) {
                    DronePhysicalCorridorPlanner.Chunk chunk = plan.route().get(index);
                    long packed = pack(chunk);
                    if (!tickingAdmissionOrder.contains(chunk)) {
                        boolean loaded =
                                level.m_7726_().m_7131_(chunk.x(), chunk.z()) != null;
                        boolean preloading = window.activePreload.contains(packed);
                        if (loaded || preloading) {
                            tickingAdmissionOrder.add(chunk);
                            highSpeedPromotionOnly.add(packed);
                        }
                    }
                }
                if (!highSpeedPromotionOnly.isEmpty()) {
                    window.highSpeedHandoffPromotionTicks++;
                    window.maximumHighSpeedPromotionCandidates = Math.max(
                            window.maximumHighSpeedPromotionCandidates,
                            highSpeedPromotionOnly.size());
                }
            }
        }
        // Route chunks are appended to the back of the preload order, after any Alexa lanes.
        for (DronePhysicalCorridorPlanner.Chunk chunk : plan.route()) {
            addUniqueCandidate(preloadAdmissionOrder, preloadAdmissionKeys, chunk);
        }
        // Rebuilt from scratch on every update. Any ticking ownership no longer listed here
        // becomes obsolete for releaseObsolete.
        window.requiredTicking.clear();
        if (!alexaRemoteContinuityOwned) {
            for (DronePhysicalCorridorPlanner.Chunk chunk : tickingAdmissionOrder) {
                window.requiredTicking.add(pack(chunk));
            }
        }
        window.maximumRequiredTicking = Math.max(window.maximumRequiredTicking, window.requiredTicking.size());

        // The current chunk is owned with the current-chunk flag, so it is taken even after the
        // global mutation budget is spent.
        long current = pack(plan.current());
        if (!alexaRemoteContinuityOwned) {
            addTickingOwnership(level, window, current, true);
        }
        // Counts of owned-but-unloaded chunks for this window and for all windows. The loops below
        // raise them locally instead of counting again.
        int unresolvedForWindow = unresolvedPhysicalLoads(level, window);
        int unresolvedGlobally = unresolvedPhysicalLoads(server);
        int ownerUnresolvedLimit = ownerUnresolvedLimit(
                drone, highSpeedPredictiveRunway || alexaCollisionSafetyCorridor);
        int activeCorridors = activePhysicalCorridorCount();
        // Picks the ordinary ticking cap: 10 for P1 Sun, 6 for FP1, otherwise 2.
        int tickingAdditionLimit = p1SunHybridSafety
                ? P1_SUN_MAX_TICKING_OWNERSHIP_ADDITIONS_PER_TICK
                : fp1AutonomousCorridor
                ? FP1_MAX_TICKING_OWNERSHIP_ADDITIONS_PER_TICK
                : MAX_TICKING_OWNERSHIP_ADDITIONS_PER_DRONE;
        int tickingAdded = 0;
        int promotionAdded = 0;
        // Skips the current chunk and chunks already owned. A candidate is loaded, shared (another
        // window holds a reference or remote view has its load in flight), or new. The reservation
        // and governor checks apply only to new candidates; the budget check receives the loaded
        // and shared flags.
        for (DronePhysicalCorridorPlanner.Chunk chunk : tickingAdmissionOrder) {
            long packed = pack(chunk);
            if (packed == current || window.activeTicking.contains(packed)) {
                continue;
            }
            boolean promotionOnly = highSpeedPromotionOnly.contains(packed);
            if (promotionOnly
                    ? promotionAdded >= HIGH_SPEED_MAX_TICKING_PROMOTIONS_PER_TICK
                    : tickingAdded >= tickingAdditionLimit) {
                // Skip rather than break: the other admission category may still
                // have room.
                continue;
            }
            boolean alreadyLoaded = level.m_7726_().m_7131_(chunk.x(), chunk.z()) != null;
            TicketKey physicalKey = new TicketKey(window.dimension, packed);
            boolean remoteViewLoadShared = !alreadyLoaded
                    && RemoteViewChunkTicketManager.isUnresolvedChunkLoadInFlight(
                    level, new ChunkPos(packed));
            boolean sharedRequest = PRELOAD_REFERENCES.containsKey(physicalKey)
                    || TICKING_REFERENCES.containsKey(physicalKey)
                    || remoteViewLoadShared;
            if (promotionOnly && !alreadyLoaded && !sharedRequest) {
                // Promotions only reuse chunks that are loaded or already requested.
                window.highSpeedPromotionReadinessDeferrals++;
                continue;
            }
            boolean alexaExactCollisionPriority =
                    alexaCollisionSafetyCorridor && alexaCollisionCritical.contains(packed);
            // Lower-priority loads leave room for unresolved exact-envelope and
            // turn-guard chunks.
            int alexaProtectedHigherPrioritySlots = alexaCollisionSafetyCorridor
                    && !alexaExactCollisionPriority
                    ? remainingCollisionReservation(
                            level, window, alexaCollisionCritical,
                            current, true,
                            ALEXA_EXACT_COLLISION_RESERVED_UNRESOLVED_SLOTS)
                    + remainingCollisionReservation(
                            level, window, alexaCollisionTurnGuard, current, false,
                            ALEXA_TURN_GUARD_RESERVED_UNRESOLVED_SLOTS)
                    : 0;
            // With reserved slots still open, a new lower-priority load asks the admission policy
            // whether the owner limit leaves room beyond those protected slots.
            if (alexaProtectedHigherPrioritySlots > 0
                    && !alreadyLoaded && !sharedRequest
                    && !RemoteViewAdmissionPolicy.lowerPriorityLoadAllowed(
                    unresolvedForWindow, ownerUnresolvedLimit,
                    alexaProtectedHigherPrioritySlots)) {
                window.alexaCollisionPriorityReservationDeferrals++;
                continue;
            }
            if (!DronePhysicalCorridorBudget.unresolvedAdmissionAllowed(
                    unresolvedForWindow,
                    ownerUnresolvedLimit,
                    unresolvedGlobally,
                    MAX_GLOBAL_UNRESOLVED_PRELOADS,
                    alreadyLoaded,
                    sharedRequest
            )) {
                window.concurrencyDeferrals++;
                window.futureTickingAdmissionDeferrals++;
                if (alexaCollisionCritical.contains(packed)) {
                    window.alexaCollisionCriticalAdmissionDeferrals++;
                }
                continue;
            }
            if (!alreadyLoaded && !sharedRequest) {
                boolean criticalTickingGeneration =
                        !alexaCollisionSafetyCorridor || alexaExactCollisionPriority;
                // Only a chunk nobody has requested yet asks the server governor. For an Alexa
                // safety corridor only exact-envelope chunks are marked critical; for every other
                // drone all such requests are.
                if (!RemoteViewServerLoadGovernor.tryAcquireGenerationAdmission(
                        droneUUID, criticalTickingGeneration, activeCorridors)) {
                    window.serverLoadGenerationDeferrals++;
                    window.futureTickingAdmissionDeferrals++;
                    if (alexaCollisionCritical.contains(packed)) {
                        window.alexaCollisionCriticalAdmissionDeferrals++;
                    }
                    continue;
                }
            }
            // Ownership can still fail here when the global mutation budget is spent, in which
            // case the candidate waits for a later update.
            if (addTickingOwnership(level, window, packed, false)) {
                if (remoteViewLoadShared) {
                    window.remoteViewUnresolvedLoadShares++;
                }
                if (alexaCollisionCritical.contains(packed)) {
                    window.alexaCollisionCriticalTickingAdmissions++;
                }
                if (promotionOnly) {
                    promotionAdded++;
                    window.highSpeedTickingPromotions++;
                    if (alreadyLoaded) {
                        window.highSpeedLoadedTickingPromotions++;
                    } else {
                        window.highSpeedSharedTickingPromotions++;
                    }
                } else {
                    tickingAdded++;
                }
                // A shared load does not raise the unresolved counts; only a brand-new request
                // does.
                if (!alreadyLoaded) {
                    window.futureTickingRequestsBeforeFull++;
                    if (!sharedRequest) {
                        unresolvedForWindow++;
                        unresolvedGlobally++;
                    }
                }
            }
        }

        // Also rebuilt from scratch. Under remote continuity it starts with the current chunk.
        // Alexa lane chunks are then required unless they already tick, or regardless under remote
        // continuity.
        window.requiredPreload.clear();
        if (alexaRemoteContinuityOwned) {
            window.requiredPreload.add(current);
        }
        for (DronePhysicalCorridorPlanner.Chunk chunk : preloadAdmissionOrder) {
            long packed = pack(chunk);
            if (alexaCollisionRunwayPreload.contains(packed)
                    && (alexaRemoteContinuityOwned
                    || !window.activeTicking.contains(packed))) {
                window.requiredPreload.add(packed);
            }
        }
        // Remotely viewed drones add a capped safety slice of plan.preloadChunks; otherwise every
        // route chunk except the current one and those already ticking is required. With a limit
        // of 3 and the first preload chunk already ticking, the next three new chunks are added.
        if (remoteViewOwnsBackgroundGeneration) {
            window.remoteViewSharedTicks++;
            int safetyPreloads = 0;
            // At high speed the whole preload corridor is required; otherwise only
            // its first few chunks.
            int safetyPreloadLimit = highSpeedPredictiveRunway
                    ? plan.preloadChunks().size()
                    : REMOTE_VIEW_SAFETY_PRELOAD_CHUNKS;
            for (DronePhysicalCorridorPlanner.Chunk chunk : plan.preloadChunks()) {
                if (safetyPreloads >= safetyPreloadLimit) {
                    break;
                }
                long packed = pack(chunk);
                // Chunks already owned as ticking or already required do not count.
                if (window.activeTicking.contains(packed) || !window.requiredPreload.add(packed)) {
                    continue;
                }
                safetyPreloads++;
            }
            window.maximumRemoteViewSafetyPreloadRequired = Math.max(
                    window.maximumRemoteViewSafetyPreloadRequired, safetyPreloads);
        } else {
            for (DronePhysicalCorridorPlanner.Chunk chunk : plan.route()) {
                long packed = pack(chunk);
                if (packed == current || window.activeTicking.contains(packed)) {
                    continue;
                }
                window.requiredPreload.add(packed);
            }
        }
        // Admission walks preloadAdmissionOrder, so a required chunk that never entered that list
        // is not admitted here.
        int preloadAdded = 0;
        int collisionRunwayPreloadAdded = 0;
        int preloadAdmissionProbes = 0;
        boolean unresolvedBudgetBlocked = false;
        boolean generationAdmissionBlocked = false;
        for (DronePhysicalCorridorPlanner.Chunk chunk : preloadAdmissionOrder) {
            long packed = pack(chunk);
            if (!window.requiredPreload.contains(packed) || window.activePreload.contains(packed)) {
                continue;
            }
            boolean collisionRunwayPriority = alexaCollisionRunwayPreload.contains(packed);
            // Runway chunks and other chunks have separate caps of 3 and 1 per update. A capped
            // candidate is skipped without using up a probe.
            if (collisionRunwayPriority
                    ? collisionRunwayPreloadAdded >= ALEXA_COLLISION_RUNWAY_PRELOAD_ADDITIONS_PER_TICK
                    : preloadAdded >= MAX_PRELOAD_OWNERSHIP_ADDITIONS_PER_DRONE) {
                continue;
            }
            // Probes count candidates that passed the caps, so at most 12 are examined before the
            // scan stops.
            if (preloadAdmissionProbes >= MAX_PRELOAD_ADMISSION_PROBES_PER_DRONE) {
                window.preloadAdmissionProbeLimitHits++;
                break;
            }
            preloadAdmissionProbes++;
            boolean alreadyLoaded = level.m_7726_().m_7131_(chunk.x(), chunk.z()) != null;
            TicketKey physicalKey = new TicketKey(window.dimension, packed);
            boolean remoteViewLoadShared = !alreadyLoaded
                    && RemoteViewChunkTicketManager.isUnresolvedChunkLoadInFlight(
                    level, new ChunkPos(packed));
            boolean sharedRequest = PRELOAD_REFERENCES.containsKey(physicalKey)
                    || TICKING_REFERENCES.containsKey(physicalKey)
                    || remoteViewLoadShared;
            // Lanes for this candidate are current chunk, exact envelope and turn guard; belonging
            // to any of them counts as immediate.
            boolean alexaCurrentCollisionPriority =
                    alexaCollisionSafetyCorridor && packed == current;
            boolean alexaExactCollisionPriority =
                    alexaCollisionSafetyCorridor && alexaCollisionCritical.contains(packed);
            boolean alexaTurnGuardCollisionPriority =
                    alexaCollisionSafetyCorridor
                            && alexaCollisionTurnGuard.contains(packed);
            boolean alexaImmediateCollisionPriority =
                    alexaCurrentCollisionPriority
                            || alexaExactCollisionPriority
                            || alexaTurnGuardCollisionPriority;
            int alexaProtectedHigherPrioritySlots = 0;
            // Current and exact-envelope candidates are never held back. Turn-guard candidates
            // yield only to the exact reservation, and everything else yields to both.
            if (alexaCollisionSafetyCorridor
                    && !alexaCurrentCollisionPriority
                    && !alexaExactCollisionPriority) {
                alexaProtectedHigherPrioritySlots = remainingCollisionReservation(
                        level, window, alexaCollisionCritical, current, true,
                        ALEXA_EXACT_COLLISION_RESERVED_UNRESOLVED_SLOTS);
                if (!alexaTurnGuardCollisionPriority) {
                    alexaProtectedHigherPrioritySlots += remainingCollisionReservation(
                            level, window, alexaCollisionTurnGuard, current, false,
                            ALEXA_TURN_GUARD_RESERVED_UNRESOLVED_SLOTS);
                }
            }
            if (alexaProtectedHigherPrioritySlots > 0
                    && !alreadyLoaded && !sharedRequest
                    && !RemoteViewAdmissionPolicy.lowerPriorityLoadAllowed(
                    unresolvedForWindow, ownerUnresolvedLimit,
                    alexaProtectedHigherPrioritySlots)) {
                window.alexaCollisionPriorityReservationDeferrals++;
                continue;
            }
            if (!alreadyLoaded && !sharedRequest && unresolvedBudgetBlocked) {
                // Once the unresolved budget is full, skip further new loads this tick.
                window.preloadBudgetBackoffSkips++;
                continue;
            }
            if (!DronePhysicalCorridorBudget.unresolvedAdmissionAllowed(
                    unresolvedForWindow,
                    ownerUnresolvedLimit,
                    unresolvedGlobally,
                    MAX_GLOBAL_UNRESOLVED_PRELOADS,
                    alreadyLoaded,
                    sharedRequest
            )) {
                window.concurrencyDeferrals++;
                if (alexaCurrentCollisionPriority) {
                    window.alexaCurrentChunkPriorityAdmissionDeferrals++;
                }
                if (collisionRunwayPriority) {
                    window.alexaCollisionRunwayAdmissionDeferrals++;
                }
                // Only a refused new load turns the backoff on; a refused loaded or shared chunk
                // leaves it off.
                if (!alreadyLoaded && !sharedRequest) {
                    unresolvedBudgetBlocked = true;
                }
                // Keep scanning: loaded or shared chunks can still be admitted.
                continue;
            }
            if (!alreadyLoaded && !sharedRequest && generationAdmissionBlocked) {
                // After one governor refusal, skip further new loads this tick.
                window.preloadGovernorBackoffSkips++;
                continue;
            }
            if (!alreadyLoaded && !sharedRequest) {
                // For Alexa safety corridors only immediate lanes request critical generation;
                // other drones always do.
                boolean criticalPreloadGeneration =
                        !alexaCollisionSafetyCorridor || alexaImmediateCollisionPriority;
                if (!RemoteViewServerLoadGovernor.tryAcquireGenerationAdmission(
                        droneUUID, criticalPreloadGeneration, activeCorridors)) {
                    window.serverLoadGenerationDeferrals++;
                    window.preloadGenerationDeferrals++;
                    if (alexaCurrentCollisionPriority) {
                        window.alexaCurrentChunkPriorityAdmissionDeferrals++;
                    }
                    if (collisionRunwayPriority) {
                        window.alexaCollisionRunwayAdmissionDeferrals++;
                    }
                    generationAdmissionBlocked = true;
                    continue;
                }
            }
            if (addPreloadOwnership(level, window, packed)) {
                if (alexaCurrentCollisionPriority && !alreadyLoaded) {
                    window.alexaCurrentChunkPriorityAdmissions++;
                }
                // Runway admissions count toward the runway cap of 3, all others toward the
                // general cap of 1.
                if (collisionRunwayPriority) {
                    collisionRunwayPreloadAdded++;
                    window.alexaCollisionRunwayPreloadAdmissions++;
                } else {
                    preloadAdded++;
                }
                if (remoteViewLoadShared) {
                    window.remoteViewUnresolvedLoadShares++;
                }
                if (remoteViewOwnsBackgroundGeneration) {
                    window.remoteViewSafetyPreloadAdmissions++;
                }
                if (!alreadyLoaded && !sharedRequest) {
                    if (alexaCollisionSafetyCorridor && !alexaImmediateCollisionPriority) {
                        window.alexaSpeculativeGenerationAdmissions++;
                    }
                    unresolvedForWindow++;
                    unresolvedGlobally++;
                }
            }
        }

        // Checks whether the P1 local core or the FP1 current handoff core is fully ticking. If
        // not, releaseObsolete keeps obsolete ticking ownership while the new core is incomplete,
        // though obsolete preloads are still released.
        boolean p1LocalCoreReady = !p1SunHybridSafety
                || window.activeTicking.containsAll(p1LocalSafetyCore);
        if (p1SunHybridSafety && !p1LocalCoreReady) {
            window.p1HandoffRetentionTicks++;
        }
        boolean fp1HandoffReady = !fp1AutonomousCorridor
                || window.activeTicking.containsAll(fp1CurrentHandoffCore);
        if (fp1AutonomousCorridor && !fp1HandoffReady) {
            window.fp1HandoffRetentionTicks++;
        }
        releaseObsolete(
                level,
                window,
                MAX_OWNERSHIP_RELEASES_PER_DRONE,
                (p1SunHybridSafety && !p1LocalCoreReady)
                        || (fp1AutonomousCorridor && !fp1HandoffReady)
        );
        window.recordOccupancy();
        window.recordUpdate(System.nanoTime() - startedNanos);
    }

    /**
     * Builds candidates in the same order as the FP1 branch: current guard, previous guard, then
     * plan ticking chunks. Only loaded chunks become required or owned, up to 6 new ticking
     * ownerships. Unloaded candidates and unloaded route chunks are only counted. requiredPreload
     * stays empty, so every preload ownership becomes obsolete and is released.
     */
    private static void updateGenerationFreeHeavyCruiseWindow(
            ServerLevel level, FP1Entity drone, PhysicalWindow window,
            DronePhysicalCorridorPlanner.Plan plan) {
        // Only chunks that are already loaded are required or admitted here.
        window.generationFreeCruiseTicks++;
        window.fp1AutonomousCorridorTicks++;
        window.maximumFp1RequiredRoute = Math.max(
                window.maximumFp1RequiredRoute, plan.route().size());
        window.requiredPreload.clear();
        window.requiredTicking.clear();

        List<DronePhysicalCorridorPlanner.Chunk> localGuard =
                FP1ChunkHandoffPlanner.localGuard(drone.m_20185_(), drone.m_20189_());
        Set<Long> currentHandoffCore = new HashSet<>();
        for (DronePhysicalCorridorPlanner.Chunk chunk : localGuard) {
            currentHandoffCore.add(pack(chunk));
        }
        window.updateFp1HandoffCore(currentHandoffCore);
        window.maximumFp1LocalHandoffCore = Math.max(
                window.maximumFp1LocalHandoffCore, currentHandoffCore.size());

        List<DronePhysicalCorridorPlanner.Chunk> candidates = new ArrayList<>();
        Set<Long> candidateKeys = new HashSet<>();
        for (DronePhysicalCorridorPlanner.Chunk chunk : localGuard) {
            addUniqueCandidate(candidates, candidateKeys, chunk);
        }
        for (Long boxedPacked : window.fp1PreviousHandoffCore) {
            long packed = boxedPacked;
            ChunkPos previousChunk = new ChunkPos(packed);
            addUniqueCandidate(candidates, candidateKeys,
                    new DronePhysicalCorridorPlanner.Chunk(
                            previousChunk.f_45578_, previousChunk.f_45579_));
        }
        for (DronePhysicalCorridorPlanner.Chunk chunk : plan.tickingChunks()) {
            addUniqueCandidate(candidates, candidateKeys, chunk);
        }

        int tickingAdded = 0;
        for (DronePhysicalCorridorPlanner.Chunk chunk : candidates) {
            long packed = pack(chunk);
            boolean alreadyLoaded = level.m_7726_().m_7131_(chunk.x(), chunk.z()) != null;
            if (!alreadyLoaded) {
                // Unloaded chunks are never requested in this mode.
                window.generationFreeSuppressedTickingRequests++;
                continue;
            }
            // A loaded chunk is required even when the cap stops its ownership this update, so
            // ownership the window already holds is not released.
            window.requiredTicking.add(packed);
            if (window.activeTicking.contains(packed)
                    || tickingAdded >= FP1_MAX_TICKING_OWNERSHIP_ADDITIONS_PER_TICK
                    || !addTickingOwnership(level, window, packed, false)) {
                continue;
            }
            tickingAdded++;
            window.generationFreeLoadedTickingAdmissions++;
        }

        for (DronePhysicalCorridorPlanner.Chunk chunk : plan.route()) {
            if (level.m_7726_().m_7131_(chunk.x(), chunk.z()) == null) {
                window.generationFreeSuppressedRouteLoads++;
            }
        }
        window.maximumRequiredTicking = Math.max(
                window.maximumRequiredTicking, window.requiredTicking.size());
        releaseObsolete(level, window, MAX_OWNERSHIP_RELEASES_PER_DRONE, false);
    }

    private static void addUniqueCandidate(
            List<DronePhysicalCorridorPlanner.Chunk> candidates,
            Set<Long> candidateKeys,
            DronePhysicalCorridorPlanner.Chunk chunk
    ) {
        // Null chunks are ignored, and the key set keeps the same packed chunk from being listed
        // twice.
        if (chunk == null) {
            return;
        }
        long packed = pack(chunk);
        if (candidateKeys.add(packed)) {
            candidates.add(chunk);
        }
    }

    /**
     * Adds this window's claim on a ticking chunk. The first claim for a dimension and chunk needs
     * a global mutation slot and adds the vanilla ticket; later claims only raise the count.
     * Returns false if this window already owns the chunk or the slot is refused. currentChunk
     * lets the add go past the per-tick budget.
     */
    private static boolean addTickingOwnership(
            ServerLevel level,
            PhysicalWindow window,
            long packed,
            boolean currentChunk
    ) {
        if (window.activeTicking.contains(packed)) {
            return false;
        }
        TicketKey key = new TicketKey(window.dimension, packed);
        int references = TICKING_REFERENCES.getOrDefault(key, 0);
        if (references == 0 && !reserveGlobalMutation(currentChunk)) {
            return false;
        }
        if (references == 0) {
            setTicket(level, PHYSICAL_TICKING_TICKET, packed, true, true);
            window.actualTicketAdds++;
        } else {
            window.sharedTicketAdmissions++;
        }
        TICKING_REFERENCES.put(key, references + 1);
        window.activeTicking.add(packed);
        return true;
    }

    /**
     * The preload counterpart. It never goes past the mutation budget.
     */
    private static boolean addPreloadOwnership(ServerLevel level, PhysicalWindow window, long packed) {
        if (window.activePreload.contains(packed)) {
            return false;
        }
        TicketKey key = new TicketKey(window.dimension, packed);
        int references = PRELOAD_REFERENCES.getOrDefault(key, 0);
        if (references == 0 && !reserveGlobalMutation(false)) {
            return false;
        }
        if (references == 0) {
            setTicket(level, PHYSICAL_PRELOAD_TICKET, packed, true, false);
            window.actualTicketAdds++;
        } else {
            window.sharedTicketAdmissions++;
        }
        PRELOAD_REFERENCES.put(key, references + 1);
        window.activePreload.add(packed);
        return true;
    }

    /**
     * Releases owned chunks that are no longer required, ticking first and then preload, up to
     * ownershipLimit releases in total. A removal that leaves other owners needs no slot, and a
     * last-owner removal that cannot get one is skipped. With 25 obsolete ticking chunks and a
     * limit of 20, this update releases 20 and the other 5 wait. Both loops work on copies because
     * removal changes the sets.
     */
    private static void releaseObsolete(
            ServerLevel level,
            PhysicalWindow window,
            int ownershipLimit,
            boolean retainObsoleteTicking
    ) {
        int released = 0;
        // While the local safety core is not yet fully ticking, obsolete ticking
        // ownership is kept.
        if (!retainObsoleteTicking) {
            for (Long packed : new ArrayList<>(window.activeTicking)) {
                if (released >= ownershipLimit) {
                    return;
                }
                if (!window.requiredTicking.contains(packed)
                        && removeTickingOwnership(level, window, packed, false)) {
                    released++;
                }
            }
        }
        for (Long packed : new ArrayList<>(window.activePreload)) {
            if (released >= ownershipLimit) {
                return;
            }
            if (!window.requiredPreload.contains(packed)
                    && removePreloadOwnership(level, window, packed, false)) {
                released++;
            }
        }
    }

    /**
     * Drops this window's preload claim. On the last claim the vanilla ticket is removed, which
     * needs a mutation slot unless unconditional is set. Returns false if the chunk is not owned
     * or the slot is refused.
     */
    private static boolean removePreloadOwnership(
            ServerLevel level,
            PhysicalWindow window,
            long packed,
            boolean unconditional
    ) {
        if (!window.activePreload.contains(packed)) {
            return false;
        }
        TicketKey key = new TicketKey(window.dimension, packed);
        int references = PRELOAD_REFERENCES.getOrDefault(key, 0);
        if (references <= 1 && !unconditional && !reserveGlobalMutation(false)) {
            return false;
        }
        window.activePreload.remove(packed);
        if (references <= 1) {
            PRELOAD_REFERENCES.remove(key);
            setTicket(level, PHYSICAL_PRELOAD_TICKET, packed, false, false);
            window.actualTicketRemoves++;
        } else {
            PRELOAD_REFERENCES.put(key, references - 1);
        }
        return true;
    }

    /**
     * The ticking counterpart, removing with the ticking distance and flag.
     */
    private static boolean removeTickingOwnership(
            ServerLevel level,
            PhysicalWindow window,
            long packed,
            boolean unconditional
    ) {
        if (!window.activeTicking.contains(packed)) {
            return false;
        }
        TicketKey key = new TicketKey(window.dimension, packed);
        int references = TICKING_REFERENCES.getOrDefault(key, 0);
        if (references <= 1 && !unconditional && !reserveGlobalMutation(false)) {
            return false;
        }
        window.activeTicking.remove(packed);
        if (references <= 1) {
            TICKING_REFERENCES.remove(key);
            setTicket(level, PHYSICAL_TICKING_TICKET, packed, false, true);
            window.actualTicketRemoves++;
        } else {
            TICKING_REFERENCES.put(key, references - 1);
        }
        return true;
    }

    /**
     * At 47 mutations a request takes slot 48 and succeeds. At 48 only a current-chunk request
     * succeeds, which raises the count to 49.
     */
    private static boolean reserveGlobalMutation(boolean currentChunk) {
        if (globalTicketMutationsThisTick < MAX_GLOBAL_TICKET_MUTATIONS_PER_TICK) {
            globalTicketMutationsThisTick++;
            return true;
        }
        if (currentChunk) {
            globalTicketMutationsThisTick++;
            return true;
        }
        // Deferred; the change is retried on a later tick.
        return false;
    }

    /**
     * Works out how many reserved slots are still protected: reservedSlots minus one for each lane
     * chunk this window owns that is still unloaded, also counting the current chunk when
     * includeCurrent is set and the lane lacks it. With 3 reserved, an unresolved current chunk
     * outside the lane and one unresolved lane chunk, 1 slot remains.
     */
    private static int remainingCollisionReservation(
            ServerLevel level,
            PhysicalWindow window,
            Set<Long> lane,
            long current,
            boolean includeCurrent,
            int reservedSlots) {
        int remaining = Math.max(0, reservedSlots);
        if (includeCurrent
                && !lane.contains(current)
                && isUnresolvedPhysicalOwnership(level, window, current)) {
            remaining = Math.max(0, remaining - 1);
        }
        for (Long boxedPacked : lane) {
            long packed = boxedPacked;
            if (remaining == 0) {
                break;
            }
            if (isUnresolvedPhysicalOwnership(level, window, packed)) {
                remaining--;
            }
        }
        return remaining;
    }

    /**
     * True when this window owns the chunk as preload or ticking and it is not loaded. The low 32
     * bits of the packed value are x and the high 32 bits are z, the same layout ChunkPos packing
     * uses.
     */
    private static boolean isUnresolvedPhysicalOwnership(
            ServerLevel level, PhysicalWindow window, long packed) {
        return (window.activePreload.contains(packed)
                || window.activeTicking.contains(packed))
                && level.m_7726_().m_7131_((int) packed, (int) (packed >>> 32)) == null;
    }

    /**
     * Counts windows with any requirement, without clamping to 1, and passes it with the global
     * cap of 8, a constant 2 and the type ceiling to the corridor budget. The ceiling is 6 for P1
     * Sun, 5 for FP1, 8 for an extended safety lane, and 3 otherwise.
     */
    private static int ownerUnresolvedLimit(Entity drone, boolean extendedPhysicalSafetyLane) {
        int activeCorridors = 0;
        for (PhysicalWindow window : WINDOWS.values()) {
            if (!window.requiredTicking.isEmpty() || !window.requiredPreload.isEmpty()) {
                activeCorridors++;
            }
        }
        int maximumOwnerLoads = drone instanceof P1SunEntity
                ? P1_SUN_MAX_UNRESOLVED_PHYSICAL_LOADS
                : drone instanceof FP1Entity
                ? FP1_MAX_UNRESOLVED_PHYSICAL_LOADS
                : extendedPhysicalSafetyLane
                ? HIGH_SPEED_MAX_UNRESOLVED_PRELOADS_PER_DRONE
                : MAX_UNRESOLVED_PRELOADS_PER_DRONE;
        return DronePhysicalCorridorBudget.ownerLimit(
                MAX_GLOBAL_UNRESOLVED_PRELOADS,
                activeCorridors,
                2,
                maximumOwnerLoads
        );
    }

    /**
     * Counts windows with a non-empty required set; the governor receives this count.
     */
    private static int activePhysicalCorridorCount() {
        int active = 0;
        for (PhysicalWindow window : WINDOWS.values()) {
            if (!window.requiredTicking.isEmpty() || !window.requiredPreload.isEmpty()) {
                active++;
            }
        }
        // Never report fewer than one corridor.
        return Math.max(1, active);
    }

    /**
     * A union, so a chunk owned both ways counts once.
     */
    private static int unresolvedPhysicalLoads(ServerLevel level, PhysicalWindow window) {
        Set<Long> requested = new HashSet<>(window.activePreload);
        requested.addAll(window.activeTicking);
        int unresolved = 0;
        for (Long boxedPacked : requested) {
            long packed = boxedPacked;
            ChunkPos chunk = new ChunkPos(packed);
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) {
                unresolved++;
            }
        }
        return unresolved;
    }

    /**
     * Takes the union across both reference maps. Keys in a dimension whose level is missing are
     * not counted.
     */
    private static int unresolvedPhysicalLoads(MinecraftServer server) {
        Set<TicketKey> requested = new HashSet<>(PRELOAD_REFERENCES.keySet());
        requested.addAll(TICKING_REFERENCES.keySet());
        int unresolved = 0;
        for (TicketKey key : requested) {
            ServerLevel level = server.m_129880_(key.dimension());
            if (level == null) {
                continue;
            }
            ChunkPos chunk = new ChunkPos(key.packed());
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) {
                unresolved++;
            }
        }
        return unresolved;
    }

    /**
     * True when any window holds a preload or ticking reference on this chunk in this level's
     * dimension.
     */
    public static boolean isPhysicalChunkRequested(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) {
            return false;
        }
        TicketKey key = new TicketKey(level.m_46472_(), chunk.m_45588_());
        return PRELOAD_REFERENCES.containsKey(key) || TICKING_REFERENCES.containsKey(key);
    }

    /**
     * Ticking tickets use distance 2 with the ticking flag, preload tickets distance 0 without it.
     * Removal passes the same type, distance and value as the add so that it matches the existing
     * ticket.
     */
    private static void setTicket(ServerLevel level, TicketType<Long> type, long packed, boolean add, boolean ticking) {
        ChunkPos chunk = new ChunkPos(packed);
        int distance = ticking ? ENTITY_TICKING_TICKET_DISTANCE : FULL_CHUNK_TICKET_DISTANCE;
        if (add) {
            level.m_7726_().addRegionTicket(type, chunk, distance, packed, ticking);
        } else {
            level.m_7726_().removeRegionTicket(type, chunk, distance, packed, ticking);
        }
    }

    /**
     * Maps each drone type and state to a radius, or -1. Sych1 owns chunks in four launch and
     * flight states. Most other types own chunks while not crashed and either armed or airborne or
     * moving. FP1 follows its corridor policy, and Alexa needs flight release plus movement.
     * Unknown types return -1.
     */
    private static int getTickingRadius(Entity drone) {
        if (drone instanceof Sych1Entity sych1) {
            Sych1State state = sych1.getDroneState();
            return switch (state) {
                case HAND_LAUNCHING, GROUND_TAKEOFF, FLYING, LANDING -> MOVING_TICKING_RADIUS;
                default -> PARKED_TICKING_RADIUS;
            };
        }
        if (drone instanceof WildHornetsEntity wildHornets) {
            return !wildHornets.isCrashed() && (wildHornets.isArmed() || isAirborneOrMoving(wildHornets))
                    ? MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        }
        if (drone instanceof MavicEntity mavic) {
            return !mavic.isCrashed() && (mavic.isArmed() || isAirborneOrMoving(mavic))
                    ? MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        }
        if (drone instanceof P1SunEntity p1Sun) {
            return !p1Sun.isCrashed() && (p1Sun.isMotorsArmed() || isAirborneOrMoving(p1Sun))
                    ? P1_SUN_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        }

        if (drone instanceof FP1Entity fp1) {
            return FP1ChunkLoadingPolicy.shouldOwnPhysicalCorridor(
                    fp1.isFlightReleased(),
                    fp1.isCrashed(),
                    fp1.getAutopilotPhase(),
                    isAirborneOrMoving(fp1)
            ) ? FP1_AUTONOMOUS_TICKING_RADIUS : PARKED_TICKING_RADIUS;
        } else if (drone instanceof Molniya1Entity molniya1) {
            return !molniya1.isCrashed() && (molniya1.isArmed() || isAirborneOrMoving(molniya1))
                    ? MOLNIYA_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        } else if (drone instanceof HornetEntity hornet) {
            return !hornet.isCrashed() && (hornet.isArmed() || isAirborneOrMoving(hornet))
                    ? HORNET_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        } else if (drone instanceof AlexaSpatiumEntity alexa) {
            // Alexa owns chunks only after flight release while airborne or moving.
            return alexa.isFlightReleased() && isAirborneOrMoving(alexa)
                    ? ALEXA_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        } else if (drone instanceof LancetEntity lancet) {
            return !lancet.isCrashed() && (lancet.isArmed() || isAirborneOrMoving(lancet))
                    ? LANCET_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        } else if (drone instanceof BabaYagaEntity babaYaga) {
            return !babaYaga.isCrashed() && (babaYaga.isArmed() || isAirborneOrMoving(babaYaga))
                    ? HEAVY_DRONE_MOVING_TICKING_RADIUS
                    : PARKED_TICKING_RADIUS;
        }
        return PARKED_TICKING_RADIUS;
    }

    private static boolean isAirborneOrMoving(Entity drone) {
        // True when the ground check fails or the velocity measure exceeds 0.0001, so a resting
        // drone with tiny drift still counts as parked.
        return !drone.m_20096_() || drone.m_20184_().m_82556_() > 0.0001;
    }

    private static long pack(DronePhysicalCorridorPlanner.Chunk chunk) {
        // Uses the same packing as ChunkPos, so these values match keys built from an entity's
        // chunk position.
        return ChunkPos.m_45589_(chunk.x(), chunk.z());
    }

    /**
     * Logs first, so the log shows the window before release, then drops every ownership
     * unconditionally without using the mutation budget. Without a level the vanilla tickets
     * cannot be touched, so only the reference counts go down. The summary is logged last. Callers
     * remove the window from WINDOWS themselves.
     */
    private static void releaseWindowNow(
            MinecraftServer server,
            UUID droneUUID,
            PhysicalWindow window,
            DroneChunkReleaseReason reason,
            Entity drone) {
        logPhysicalRelease(droneUUID, window, reason, drone);
        ServerLevel level = server == null ? null : server.m_129880_(window.dimension);
        if (level != null) {
            for (Long packed : new ArrayList<>(window.activePreload)) {
                removePreloadOwnership(level, window, packed, true);
            }
            for (Long packed : new ArrayList<>(window.activeTicking)) {
                removeTickingOwnership(level, window, packed, true);
            }
        } else {
            // Without a level the tickets cannot be removed; only drop the references.
            forgetReferences(window);
        }
        window.logSummary(droneUUID);
    }

    /**
     * CHANGED_DIMENSION maps to DIMENSION_CHANGE, KILLED or DISCARDED map to REMOVED_OR_DEAD, and
     * anything else to ENTITY_LEAVE.
     */
    private static DroneChunkReleaseReason classifyEntityLeave(Entity drone) {
        if (drone == null) {
            return DroneChunkReleaseReason.ENTITY_LEAVE;
        }
        Entity.RemovalReason removalReason = drone.m_146911_();
        if (removalReason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return DroneChunkReleaseReason.DIMENSION_CHANGE;
        }
        if (removalReason == Entity.RemovalReason.KILLED || removalReason == Entity.RemovalReason.DISCARDED) {
            return DroneChunkReleaseReason.REMOVED_OR_DEAD;
        }
        return DroneChunkReleaseReason.ENTITY_LEAVE;
    }

    /**
     * Checks in this order: removed or dead, not in a server level, then another server.
     * EXPLICIT_RELEASE is returned only when all of them pass.
     */
    private static DroneChunkReleaseReason classifyInvalidDrone(MinecraftServer server, Entity drone) {
        if (drone == null || drone.m_213877_() || !drone.m_6084_()) {
            return DroneChunkReleaseReason.REMOVED_OR_DEAD;
        }
        if (!(drone.m_9236_() instanceof ServerLevel level)) {
            return DroneChunkReleaseReason.LEVEL_UNAVAILABLE;
        }
        if (level.m_7654_() != server) {
            return DroneChunkReleaseReason.SERVER_MISMATCH;
        }
        return DroneChunkReleaseReason.EXPLICIT_RELEASE;
    }

    private static void logPhysicalRelease(
            UUID droneUUID,
            PhysicalWindow window,
            DroneChunkReleaseReason reason,
            Entity drone) {
        // Placeholders stand in for every entity field when the drone is null. SERVER_STOP logs at
        // info and every other reason at warn.
        String entityType = drone == null ? "<unavailable>" : drone.getClass().getSimpleName();
        String entityDimension = drone == null ? "<unavailable>" : drone.m_9236_().m_46472_().m_135782_().toString();
        String removalReason = drone == null || drone.m_146911_() == null
                ? "<none>"
                : drone.m_146911_().name();
        String position = drone == null ? "<unavailable>"
                : String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", drone.m_20185_(), drone.m_20186_(), drone.m_20189_());
        String velocity = drone == null ? "<unavailable>"
                : String.format(Locale.ROOT, "(%.5f,%.5f,%.5f)",
                drone.m_20184_().f_82479_, drone.m_20184_().f_82480_, drone.m_20184_().f_82481_);
        String chunk = drone == null ? "<unavailable>"
                : "[" + drone.m_146902_().f_45578_ + "," + drone.m_146902_().f_45579_ + "]";
        boolean alive = drone != null && drone.m_6084_();
        boolean removed = drone != null && drone.m_213877_();
        // Long.MIN_VALUE only fills the null case; the drone != null guards keep it from ever
        // being looked up.
        long entityChunkPacked = drone == null ? Long.MIN_VALUE : drone.m_146902_().m_45588_();
        boolean entityChunkTickingOwned = drone != null
                && window.activeTicking.contains(entityChunkPacked);
        boolean entityChunkPreloadOwned = drone != null
                && window.activePreload.contains(entityChunkPacked);
        boolean entityChunkLoadedNow = drone != null
                && drone.m_9236_() instanceof ServerLevel serverLevel
                && serverLevel.m_7726_().m_7131_(
                    drone.m_146902_().f_45578_, drone.m_146902_().f_45579_) != null;
        String message = "Drone physical corridor release: reason={}, drone={}, type={}, windowDimension={}, "
                + "entityDimension={}, position={}, chunk={}, velocity={}, alive={}, removed={}, removalReason={}, "
                + "entityChunkTickingOwned={}, entityChunkPreloadOwned={}, entityChunkLoadedNow={}, "
                + "activePreload={}, activeTicking={}, requiredPreload={}, requiredTicking={}";
        if (reason == DroneChunkReleaseReason.SERVER_STOP) {
            LOGGER.info(message, reason, droneUUID, entityType, window.dimension.m_135782_(),
                    entityDimension, position, chunk, velocity, alive, removed, removalReason,
                    entityChunkTickingOwned, entityChunkPreloadOwned, entityChunkLoadedNow,
                    window.activePreload.size(), window.activeTicking.size(),
                    window.requiredPreload.size(), window.requiredTicking.size());
        } else {
            LOGGER.warn(message, reason, droneUUID, entityType, window.dimension.m_135782_(),
                    entityDimension, position, chunk, velocity, alive, removed, removalReason,
                    entityChunkTickingOwned, entityChunkPreloadOwned, entityChunkLoadedNow,
                    window.activePreload.size(), window.activeTicking.size(),
                    window.requiredPreload.size(), window.requiredTicking.size());
        }
    }

    /**
     * Decrements the count for every owned chunk and empties both active sets. Any vanilla tickets
     * are left as they are.
     */
    private static void forgetReferences(PhysicalWindow window) {
        for (long packed : window.activePreload) {
            decrementReference(PRELOAD_REFERENCES, new TicketKey(window.dimension, packed));
        }
        for (long packed : window.activeTicking) {
            decrementReference(TICKING_REFERENCES, new TicketKey(window.dimension, packed));
        }
        window.activePreload.clear();
        window.activeTicking.clear();
    }

    /**
     * Missing keys are ignored, and a count of 1 or less removes the key.
     */
    private static void decrementReference(Map<TicketKey, Integer> references, TicketKey key) {
        Integer count = references.get(key);
        if (count == null) {
            return;
        }
        if (count > 1) {
            references.put(key, count - 1);
        } else {
            references.remove(key);
        }
    }

    /**
     * Public release with EXPLICIT_RELEASE. The drone is null when it is not tracked. The drone
     * stays in ACTIVE_DRONES, so a later tick can build a new window for it.
     */
    public static void releaseDroneChunks(MinecraftServer server, UUID droneUUID) {
        releaseDroneChunks(
                server,
                droneUUID,
                DroneChunkReleaseReason.EXPLICIT_RELEASE,
                ACTIVE_DRONES.get(droneUUID)
        );
    }

    private static void releaseDroneChunks(
            MinecraftServer server,
            UUID droneUUID,
            DroneChunkReleaseReason reason,
            Entity drone) {
        PhysicalWindow window = WINDOWS.remove(droneUUID);
        if (window != null) {
            releaseWindowNow(server, droneUUID, window, reason, drone);
        }
    }

    /**
     * With 4 preloads and 3 ticking chunks, one of them in both sets, this reports 6.
     */
    public static int getLoadedChunkCount(UUID droneUUID) {
        PhysicalWindow window = WINDOWS.get(droneUUID);
        if (window == null) {
            return 0;
        }
        Set<Long> union = new HashSet<>(window.activePreload);
        union.addAll(window.activeTicking);
        return union.size();
    }

    public static int getTickingChunkCount(UUID droneUUID) {
        PhysicalWindow window = WINDOWS.get(droneUUID);
        return window == null ? 0 : window.activeTicking.size();
    }

    /**
     * Runs at lowest priority. It releases every window with SERVER_STOP, then clears all maps and
     * counters, so the next server in the same process starts from empty state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopped(ServerStoppedEvent event) {
        for (Map.Entry<UUID, PhysicalWindow> entry : new ArrayList<>(WINDOWS.entrySet())) {
            releaseWindowNow(
                    event.getServer(),
                    entry.getKey(),
                    entry.getValue(),
                    DroneChunkReleaseReason.SERVER_STOP,
                    ACTIVE_DRONES.get(entry.getKey())
            );
        }
        DroneLongRangeTickGuard.clear();
        ACTIVE_DRONES.clear();
        WINDOWS.clear();
        PRELOAD_REFERENCES.clear();
        TICKING_REFERENCES.clear();
        serverTickCounter = 0;
        globalTicketMutationsThisTick = 0;
        physicalRoundRobinCursor = 0;
    }

    /**
     * Returns -1 when CPU time is unsupported or is reported as negative.
     */
    private static long currentThreadCpuNanos() {
        if (!THREAD_MX_BEAN.isCurrentThreadCpuTimeSupported()) {
            return -1L;
        }
        long value = THREAD_MX_BEAN.getCurrentThreadCpuTime();
        return value >= 0L ? value : -1L;
    }

    /**
     * Returns 0 for the -1 start sentinel and whenever the end reading is smaller, including an
     * end reading of -1.
     */
    private static long elapsedCpuNanos(long startedNanos) {
        if (startedNanos < 0L) {
            return 0L;
        }
        long finished = currentThreadCpuNanos();
        return finished >= startedNanos ? finished - startedNanos : 0L;
    }

    /**
     * Identifies a chunk in one dimension; the same coordinates in two dimensions are different
     * keys.
     */
    private record TicketKey(ResourceKey<Level> dimension, long packed) {
    }

    /**
     * Per-drone state. The required sets are rebuilt on each update, the active sets mirror the
     * references this window holds in the global maps, and the remaining fields are counters and
     * peaks printed by logSummary.
     */
    private static final class PhysicalWindow {
        private final ResourceKey<Level> dimension;
        private final Set<Long> requiredPreload = new HashSet<>();
        private final Set<Long> requiredTicking = new HashSet<>();
        private final Set<Long> activePreload = new HashSet<>();
        private final Set<Long> activeTicking = new HashSet<>();
        private double maximumSpeedBlocksPerTick;
        private int maximumLeadChunks;
        private long actualTicketAdds;
        private long actualTicketRemoves;
        private long sharedTicketAdmissions;
        private long concurrencyDeferrals;
        private long remoteViewSharedTicks;
        private long futureTickingRequestsBeforeFull;
        private long futureTickingAdmissionDeferrals;
        private long preloadGenerationDeferrals;
        private long serverLoadGenerationDeferrals;
        private long preloadAdmissionProbeLimitHits;
        private long preloadBudgetBackoffSkips;
        private long preloadGovernorBackoffSkips;
        private long remoteViewSafetyPreloadAdmissions;
        private int maximumRemoteViewSafetyPreloadRequired;
        private long transientTrackingEndsIgnored;
        private long p1HybridSafetyTicks;
        private long p1HandoffRetentionTicks;
        private int maximumP1LocalSafetyCore;
        private long fp1AutonomousCorridorTicks;
        private int maximumFp1RequiredRoute;
        /**
         * FP1 guard cores: the current one and the one from before the last change. The previous
         * core stays among the ticking candidates until the core changes again.
         */
        private final Set<Long> fp1CurrentHandoffCore = new HashSet<>();
        private final Set<Long> fp1PreviousHandoffCore = new HashSet<>();
        private long fp1HandoffTransitions;
        private long fp1HandoffRetentionTicks;
        private int maximumFp1LocalHandoffCore;
        private long fp1UnloadRecoveries;
        private long fp1UnloadRecoveryRejoins;
        private long fp1UnloadRecoveryTimeouts;
        /**
         * Deadline in level time for an open unload recovery, or -1 when none is open.
         */
        private long fp1UnloadRecoveryDeadline = -1L;
        private long unloadRecoveries;
        private long unloadRecoveryRejoins;
        private long unloadRecoveryTimeouts;
        private boolean unloadRecoveryWasFp1;
        private int maximumRequiredTicking;
        private long highSpeedHandoffPromotionTicks;
        private long highSpeedTickingPromotions;
        private long highSpeedLoadedTickingPromotions;
        private long highSpeedSharedTickingPromotions;
        private long highSpeedPromotionReadinessDeferrals;
        private int maximumHighSpeedPromotionCandidates;
        private long alexaCollisionEnvelopePriorityTicks;
        private long alexaCollisionCriticalTickingAdmissions;
        private long alexaCollisionCriticalAdmissionDeferrals;
        private int maximumAlexaCollisionEnvelopeChunks;
        private long alexaCollisionRunwayPriorityTicks;
        private long alexaCollisionRunwayPreloadAdmissions;
        private long alexaCollisionRunwayAdmissionDeferrals;
        private int maximumAlexaCollisionRunwayChunks;
        private long alexaCollisionPriorityReservationDeferrals;
        private long alexaSpeculativeGenerationAdmissions;
        private long alexaLocalHandoffTicks;
        private int maximumAlexaLocalTickingCore;
        private long alexaRemoteContinuityOwnedTicks;
        private boolean alexaExactCollisionSafetyBacklogged;
        private long alexaExactCollisionSafetyBacklogTicks;
        private long alexaCurrentChunkFullBacklogTicks;
        private long alexaCurrentChunkPriorityAdmissions;
        private long alexaCurrentChunkPriorityAdmissionDeferrals;
        private long alexaMissedVanillaTicks;
        private long alexaMissedVanillaTicksCurrentChunkNotTicking;
        private long remoteViewUnresolvedLoadShares;
        private long unsafeForcedTicksDeferred;
        private long alexaLoadedCollisionContinuityTicks;
        private long heavyLightweightContinuityTicks;
        private long heavyLoadedCollisionContinuityTicks;
        private long generationFreeCruiseTicks;
        private long generationFreeForcedTicks;
        private long generationFreeLoadedTickingAdmissions;
        private long generationFreeSuppressedTickingRequests;
        private long generationFreeSuppressedRouteLoads;
        private long maximumUpdateNanos;
        private long slowUpdates;
        private long maximumForceNanos;
        private long maximumForceCpuNanos;
        private long slowForces;
        private int peakActivePreload;
        private int peakActiveTicking;

        private PhysicalWindow(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        /**
         * Does nothing when the core is unchanged. On a change the old core becomes the previous
         * core, unless it was empty, so the very first core sets no previous one. A move from core
         * A to B leaves A as previous; a later move to C replaces it with B.
         */
        private void updateFp1HandoffCore(Set<Long> next) {
            Set<Long> safeNext = next == null ? Set.of() : next;
            if (fp1CurrentHandoffCore.equals(safeNext)) {
                return;
            }
            if (!fp1CurrentHandoffCore.isEmpty()) {
                fp1PreviousHandoffCore.clear();
                fp1PreviousHandoffCore.addAll(fp1CurrentHandoffCore);
                fp1HandoffTransitions++;
            }
            fp1CurrentHandoffCore.clear();
            fp1CurrentHandoffCore.addAll(safeNext);
        }

        /**
         * Also closes any open unload-recovery deadline.
         */
        private void clearFp1HandoffCore() {
            fp1CurrentHandoffCore.clear();
            fp1PreviousHandoffCore.clear();
            fp1UnloadRecoveryDeadline = -1L;
        }

        /**
         * The lead is measured as the larger per-axis chunk distance. Current (10,4) and lead
         * (13,2) give 3.
         */
        private void observe(DronePhysicalCorridorPlanner.Plan plan) {
            maximumSpeedBlocksPerTick = Math.max(maximumSpeedBlocksPerTick, plan.speedBlocksPerTick());
            maximumLeadChunks = Math.max(maximumLeadChunks, Math.max(
                    Math.abs(plan.lead().x() - plan.current().x()),
                    Math.abs(plan.lead().z() - plan.current().z())
            ));
        }

        /**
         * Negative durations are clamped to 0; 5 ms or more counts as a slow update.
         */
        private void recordUpdate(long nanos) {
            long safe = Math.max(0L, nanos);
            maximumUpdateNanos = Math.max(maximumUpdateNanos, safe);
            if (safe >= SLOW_CORRIDOR_PHASE_NANOS) {
                slowUpdates++;
            }
        }

        /**
         * Wall and CPU maxima are tracked separately; only wall time decides whether a force
         * counts as slow.
         */
        private void recordForce(long nanos, long cpuNanos) {
            long safe = Math.max(0L, nanos);
            long safeCpu = Math.max(0L, cpuNanos);
            maximumForceNanos = Math.max(maximumForceNanos, safe);
            maximumForceCpuNanos = Math.max(maximumForceCpuNanos, safeCpu);
            if (safe >= SLOW_CORRIDOR_PHASE_NANOS) {
                slowForces++;
            }
        }

        /**
         * Peaks are sampled at the end of each update, after releases.
         */
        private void recordOccupancy() {
            peakActivePreload = Math.max(peakActivePreload, activePreload.size());
            peakActiveTicking = Math.max(peakActiveTicking, activeTicking.size());
        }

        /**
         * The factor 72 turns blocks per tick into the kph field, so 0.5 blocks per tick logs as
         * 36.0. Nanosecond maxima are divided by 1e6 to print milliseconds.
         */
        private void logSummary(UUID droneUUID) {
            LOGGER.info(
                    "Drone physical corridor summary: drone={}, maxHorizontalSpeedKph={}, maxLeadChunks={}, "
                            + "peakPreload={}, peakTicking={}, remainingPreload={}, remainingTicking={}, "
                            + "ticketAdds={}, ticketRemoves={}, sharedAdmissions={}, remoteViewSharedTicks={}, "
                            + "futureTickingRequestsBeforeFull={}, futureTickingAdmissionDeferrals={}, "
                            + "preloadGenerationDeferrals={}, serverLoadGenerationDeferrals={}, "
                            + "remoteViewSafetyPreloadAdmissions={}, maxRemoteViewSafetyPreloadRequired={}, "
                            + "transientTrackingEndsIgnored={}, "
                            + "p1HybridSafetyTicks={}, p1HandoffRetentionTicks={}, maxP1LocalSafetyCore={}, "
                            + "fp1AutonomousCorridorTicks={}, maxFp1RequiredRoute={}, "
                            + "fp1HandoffTransitions={}, fp1HandoffRetentionTicks={}, "
                            + "maxFp1LocalHandoffCore={}, fp1UnloadRecoveries={}, "
                            + "fp1UnloadRecoveryRejoins={}, fp1UnloadRecoveryTimeouts={}, "
                            + "unloadRecoveries={}, unloadRecoveryRejoins={}, "
                            + "unloadRecoveryTimeouts={}, maxRequiredTicking={}, "
                            + "highSpeedHandoffPromotionTicks={}, highSpeedTickingPromotions={}, "
                            + "highSpeedLoadedTickingPromotions={}, highSpeedSharedTickingPromotions={}, "
                            + "highSpeedPromotionReadinessDeferrals={}, maxHighSpeedPromotionCandidates={}, "
                            + "alexaCollisionEnvelopePriorityTicks={}, alexaCollisionCriticalTickingAdmissions={}, "
                            + "alexaCollisionCriticalAdmissionDeferrals={}, "
                            + "maxAlexaCollisionEnvelopeChunks={}, "
                            + "alexaCollisionRunwayPriorityTicks={}, "
                            + "alexaCollisionRunwayPreloadAdmissions={}, "
                            + "alexaCollisionRunwayAdmissionDeferrals={}, "
                            + "maxAlexaCollisionRunwayChunks={}, "
                            + "alexaCollisionPriorityReservationDeferrals={}, "
                            + "alexaSpeculativeGenerationAdmissions={}, "
                            + "alexaLocalHandoffTicks={}, "
                            + "maxAlexaLocalTickingCore={}, "
                            + "alexaRemoteContinuityOwnedTicks={}, "
                            + "alexaExactCollisionSafetyBacklogTicks={}, "
                            + "alexaCurrentChunkFullBacklogTicks={}, "
                            + "alexaCurrentChunkPriorityAdmissions={}, "
                            + "alexaCurrentChunkPriorityAdmissionDeferrals={}, "
                            + "alexaMissedVanillaTicks={}, "
                            + "alexaMissedVanillaTicksCurrentChunkNotTicking={}, "
                            + "remoteViewUnresolvedLoadShares={}, concurrencyDeferrals={}, "
                            + "preloadAdmissionProbeLimitHits={}, preloadBudgetBackoffSkips={}, "
                            + "preloadGovernorBackoffSkips={}, "
                            + "unsafeForcedTicksDeferred={}, "
                            + "alexaLoadedCollisionContinuityTicks={}, "
                            + "heavyLightweightContinuityTicks={}, heavyLoadedCollisionContinuityTicks={}, "
                            + "generationFreeCruiseTicks={}, generationFreeForcedTicks={}, "
                            + "generationFreeLoadedTickingAdmissions={}, "
                            + "generationFreeSuppressedTickingRequests={}, "
                            + "generationFreeSuppressedRouteLoads={}, "
                            + "maxUpdateMs={}, updatesOver5Ms={}, maxSafeForceMs={}, maxSafeForceCpuMs={}, "
                            + "safeForcesOver5Ms={}",
                    droneUUID,
                    maximumSpeedBlocksPerTick * 72.0D,
                    maximumLeadChunks,
                    peakActivePreload,
                    peakActiveTicking,
                    activePreload.size(),
                    activeTicking.size(),
                    actualTicketAdds,
                    actualTicketRemoves,
                    sharedTicketAdmissions,
                    remoteViewSharedTicks,
                    futureTickingRequestsBeforeFull,
                    futureTickingAdmissionDeferrals,
                    preloadGenerationDeferrals,
                    serverLoadGenerationDeferrals,
                    remoteViewSafetyPreloadAdmissions,
                    maximumRemoteViewSafetyPreloadRequired,
                    transientTrackingEndsIgnored,
                    p1HybridSafetyTicks,
                    p1HandoffRetentionTicks,
                    maximumP1LocalSafetyCore,
                    fp1AutonomousCorridorTicks,
                    maximumFp1RequiredRoute,
                    fp1HandoffTransitions,
                    fp1HandoffRetentionTicks,
                    maximumFp1LocalHandoffCore,
                    fp1UnloadRecoveries,
                    fp1UnloadRecoveryRejoins,
                    fp1UnloadRecoveryTimeouts,
                    unloadRecoveries,
                    unloadRecoveryRejoins,
                    unloadRecoveryTimeouts,
                    maximumRequiredTicking,
                    highSpeedHandoffPromotionTicks,
                    highSpeedTickingPromotions,
                    highSpeedLoadedTickingPromotions,
                    highSpeedSharedTickingPromotions,
                    highSpeedPromotionReadinessDeferrals,
                    maximumHighSpeedPromotionCandidates,
                    alexaCollisionEnvelopePriorityTicks,
                    alexaCollisionCriticalTickingAdmissions,
                    alexaCollisionCriticalAdmissionDeferrals,
                    maximumAlexaCollisionEnvelopeChunks,
                    alexaCollisionRunwayPriorityTicks,
                    alexaCollisionRunwayPreloadAdmissions,
                    alexaCollisionRunwayAdmissionDeferrals,
                    maximumAlexaCollisionRunwayChunks,
                    alexaCollisionPriorityReservationDeferrals,
                    alexaSpeculativeGenerationAdmissions,
                    alexaLocalHandoffTicks,
                    maximumAlexaLocalTickingCore,
                    alexaRemoteContinuityOwnedTicks,
                    alexaExactCollisionSafetyBacklogTicks,
                    alexaCurrentChunkFullBacklogTicks,
                    alexaCurrentChunkPriorityAdmissions,
                    alexaCurrentChunkPriorityAdmissionDeferrals,
                    alexaMissedVanillaTicks,
                    alexaMissedVanillaTicksCurrentChunkNotTicking,
                    remoteViewUnresolvedLoadShares,
                    concurrencyDeferrals,
                    preloadAdmissionProbeLimitHits,
                    preloadBudgetBackoffSkips,
                    preloadGovernorBackoffSkips,
                    unsafeForcedTicksDeferred,
                    alexaLoadedCollisionContinuityTicks,
                    heavyLightweightContinuityTicks,
                    heavyLoadedCollisionContinuityTicks,
                    generationFreeCruiseTicks,
                    generationFreeForcedTicks,
                    generationFreeLoadedTickingAdmissions,
                    generationFreeSuppressedTickingRequests,
                    generationFreeSuppressedRouteLoads,
                    maximumUpdateNanos / 1_000_000.0D,
                    slowUpdates,
                    maximumForceNanos / 1_000_000.0D,
                    maximumForceCpuNanos / 1_000_000.0D,
                    slowForces
            );
        }
    }
}
