/*
 * Runs radar detection of drones on the server, with one state object per level created lazily and
 * dropped on level unload or server stop. Radar entities are registered as they join a level; an
 * active radar holds a chunk ticket and a persisted site, with at most MAX_ACTIVE per level. Each
 * end-of-tick pass first keeps restored sites loaded, then steps every radar, samples drones from
 * a shared snapshot, queues a terrain line-of-sight trace for each drone inside the antenna's
 * swept arc, and advances queued traces under per-tick column budgets. Clear traces become
 * contacts, which snapshot merges for a player across the stations they can access.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare")
public final class RadarService {
    /**
     * Tickets are keyed by the radar's UUID; the 40 given here is the ticket lifespan in ticks,
     * which is why active radars re-add their ticket every 20 ticks.
     */
    private static final TicketType<UUID> RADAR_TICKET = TicketType.m_9465_("mhwarfare:radar_site", UUID::compareTo, 40);
    /**
     * Keyed by level identity.
     */
    private static final Map<ServerLevel, WorldState> WORLDS = new IdentityHashMap<>();
    /**
     * Per-level, per-tick budgets shared among active radars, and the cap on queued traces per
     * radar.
     */
    private static final int MAX_ACTIVE = 16, CANDIDATES_PER_TICK = 1024, COLUMNS_PER_TICK = 4096, MAX_JOBS = 128;
    private static final long PERF_REPORT_TICKS = 400L;
    private static final long SLOW_TICK_NANOS = 5_000_000L;
    private RadarService() {}

    /**
     * A drone seen at one tick: its UUID, entity id, bounding-box centre, that tick, and whether
     * it is an FP1.
     */
    private record Observation(UUID uuid, int id, Vec3 position, long tick, boolean large) {}

    /**
     * contacts holds the latest clear observation per drone, at most 256; lastCheck is access
     * ordered and capped at 1024, so eviction drops the drone looked up least recently; jobs is a
     * FIFO of pending traces, at most one per drone; cursor walks the drone snapshot across ticks;
     * ticket is the chunk holding the radar's ticket, null while inactive.
     */
    private static final class Radar { final LysRadarEntity entity; final Map<UUID, Observation> contacts = new LinkedHashMap<>(); final LinkedHashMap<UUID, Long> lastCheck = new LinkedHashMap<>(64, .75F, true); final Map<UUID, Job> jobs = new LinkedHashMap<>(); int cursor; ChunkPos ticket; Radar(LysRadarEntity entity) { this.entity = entity; } }
    private static final class Job {
        final Observation observation; final RadarRay ray;
        /**
         * The trace runs from the antenna origin captured when queued to the drone's recorded
         * position, not its live one.
         */
        Job(Observation observation, Vec3 origin) { this.observation = observation; Vec3 p = observation.position; this.ray = new RadarRay(origin.f_82479_, origin.f_82480_, origin.f_82481_, p.f_82479_, p.f_82480_, p.f_82481_); }
    }
    /**
     * Collects per-tick timings and work counts for a level over windows of PERF_REPORT_TICKS,
     * logging a summary when a window closes.
     */
    private static final class Diagnostics {
        long windowStartTick = Long.MIN_VALUE, samples, totalNanos, maxNanos, candidateChecks, terrainColumns, jobSteps;
        long lastSlowLogTick = Long.MIN_VALUE;
        int peakActive, peakPendingJobs;

        void record(ServerLevel level, long now, long nanos, int active, int candidates, int columns, int jobs, int pending) {
            if (windowStartTick == Long.MIN_VALUE) windowStartTick = now;
            samples++; totalNanos += nanos; maxNanos = Math.max(maxNanos, nanos);
            candidateChecks += candidates; terrainColumns += columns; jobSteps += jobs;
            peakActive = Math.max(peakActive, active); peakPendingJobs = Math.max(peakPendingJobs, pending);
            // Ticks taking 5 ms or more are logged, at most once per 20 ticks.
            if (nanos >= SLOW_TICK_NANOS && (lastSlowLogTick == Long.MIN_VALUE || now - lastSlowLogTick >= 20L)) {
                lastSlowLogTick = now;
                log(
                        "warn",
                        "[MH Radar] slow tick level=" + level + " ms=" + ms(nanos) + " active=" + active
                                + " candidates=" + candidates + " columns=" + columns + " jobs=" + jobs
                                + " pending=" + pending
                );
            }
            // Once now is 400 ticks past the window start, the summary is logged and all counters
            // reset.
            if (now - windowStartTick >= PERF_REPORT_TICKS) report(level, now, false);
        }

        void report(ServerLevel level, long now, boolean finalReport) {
            if (samples <= 0L) return;
            log(
                    "info",
                    "[MH Radar] performance summary" + (finalReport ? " final" : "") + " level=" + level
                            + " samples=" + samples + " avgMs=" + ms(totalNanos / samples) + " maxMs=" + ms(maxNanos)
                            + " activePeak=" + peakActive + " candidateChecks=" + candidateChecks
                            + " terrainColumns=" + terrainColumns + " jobSteps=" + jobSteps
                            + " pendingPeak=" + peakPendingJobs
            );
            windowStartTick = now;
            samples = totalNanos = maxNanos = candidateChecks = terrainColumns = jobSteps = 0L;
            peakActive = peakPendingJobs = 0;
        }

        /**
         * Looks up a static LOGGER field and calls its method named by level, such as warn or
         * info; any reflective failure prints the message to standard output instead.
         */
        private static void log(String level, String message) {
            try {
                Object logger = MHWarfare.class.getField("LOGGER").get(null);
                logger.getClass().getMethod(level, String.class).invoke(logger, message);
            } catch (ReflectiveOperationException ignored) {
                System.out.println(message);
            }
        }

        /**
         * Rounds to three decimals: 5,123,456 ns gives 5123.456, rounded to 5123, so 5.123 ms.
         */
        private static double ms(long nanos) {
            return Math.round(nanos / 1_000_000D * 1000D) / 1000D;
        }
    }
    /**
     * Everything kept for one level: registered radars, the terrain cache, persisted sites, and
     * sites still waiting for their radar after a load.
     */
    private static final class WorldState {
        final Map<UUID, Radar> radars = new LinkedHashMap<>();
        final RadarTerrain terrain;
        final RadarSites sites;
        final Map<UUID, ChunkPos> restoring = new LinkedHashMap<>();
        final Diagnostics diagnostics = new Diagnostics();
        final long restoreDeadline;
        int turn;
        WorldState(ServerLevel level) {
            terrain = new RadarTerrain(level);
            sites = RadarSites.get(level);
            // Every saved site starts in restoring, so its chunk is kept loaded until its radar
            // entity joins or restoreDeadline, 400 ticks after this state is built, passes.
            sites.positions.forEach((id, pos) -> restoring.put(id, new ChunkPos(pos)));
            restoreDeadline = level.m_46467_() + 400L;
        }
    }
    private static WorldState world(ServerLevel level) { return WORLDS.computeIfAbsent(level, WorldState::new); }

    @SubscribeEvent public static void loaded(LevelEvent.Load event) { if (event.getLevel() instanceof ServerLevel level) world(level); }
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // Registers each radar entity as it joins; it counts as active only once activate gives it
        // a ticket.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LysRadarEntity radar) world(level).radars.put(radar.m_20148_(), new Radar(radar));
    }
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LysRadarEntity radar) {
            deactivate(radar);
            WorldState state = WORLDS.get(level);
            if (state != null) {
                state.radars.remove(radar.m_20148_());
                // A radar leaving because its chunk unloaded keeps its saved site so it can be
                // restored later; any other removal forgets the site.
                if (radar.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) state.sites.remove(radar.m_20148_());
            }
        }
    }

    /**
     * Returns true when the radar holds a ticket after the call. It refuses when MAX_ACTIVE radars
     * in the level already hold one or when the site store is full, and records the site before
     * adding the ticket at the radar's chunk.
     */
    public static boolean activate(LysRadarEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        WorldState state = world(level);
        Radar radar = state.radars.computeIfAbsent(entity.m_20148_(), key -> new Radar(entity));
        if (radar.ticket != null) return true;
        if (state.radars.values().stream().filter(active -> active.ticket != null).count() >= MAX_ACTIVE) return false;
        if (!state.sites.put(entity.m_20148_(), entity.m_20183_())) return false;
        radar.ticket = new ChunkPos(entity.m_20183_());
        level.m_7726_().m_8387_(RADAR_TICKET, radar.ticket, 2, entity.m_20148_());
        return true;
    }
    public static void deactivate(LysRadarEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        WorldState state = WORLDS.get(level); if (state == null) return;
        Radar radar = state.radars.get(entity.m_20148_()); if (radar == null) return;
        // The ticket is removed and jobs and lastCheck cleared while contacts are kept; the site
        // is forgotten only when the entity itself is no longer active.
        if (radar.ticket != null) level.m_7726_().m_8438_(RADAR_TICKET, radar.ticket, 2, entity.m_20148_());
        radar.ticket = null; radar.jobs.clear(); radar.lastCheck.clear();
        if (!entity.active()) state.sites.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its end; the drone snapshot is taken once and shared by
        // every level.
        if (event.phase != TickEvent.Phase.END || WORLDS.isEmpty()) return;
        List<Entity> drones = DroneChunkLoadingManager.loadedDronesSnapshot();
        for (Map.Entry<ServerLevel, WorldState> entry : WORLDS.entrySet()) tickWorld(entry.getKey(), entry.getValue(), drones);
    }

    private static void tickWorld(ServerLevel level, WorldState state, List<Entity> drones) {
        long perfStart = System.nanoTime();
        // The terrain cache is told a new tick starts before any height lookup below.
        long now = level.m_46467_(); state.terrain.beginTick();
        // Keep saved sites loaded until their radar entity rejoins or the restore window expires.
        for (var it = state.restoring.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, ChunkPos> site = it.next();
            // Once the radar has joined, the restore ticket is removed and the radar's ticket
            // field cleared, so activate in the loop below adds a fresh ticket at the radar's
            // current chunk.
            if (state.radars.containsKey(site.getKey())) {
                level.m_7726_().m_8438_(RADAR_TICKET, site.getValue(), 2, site.getKey());
                state.radars.get(site.getKey()).ticket = null;
                it.remove();
            } else if (now > state.restoreDeadline) {
                level.m_7726_().m_8438_(RADAR_TICKET, site.getValue(), 2, site.getKey());
                state.sites.remove(site.getKey());
                it.remove();
            } else level.m_7726_().m_8387_(RADAR_TICKET, site.getValue(), 2, site.getKey());
        }
        List<Radar> active = new ArrayList<>();
        for (Radar radar : state.radars.values()) {
            // Each radar is stepped with the tick time and loses contacts older than 360 ticks,
            // even if it then turns out inactive.
            LysRadarEntity entity = radar.entity; entity.serverStep(now);
            radar.contacts.values().removeIf(c -> now - c.tick > 360L);
            if (!(entity.active() && !entity.m_213877_())) { deactivate(entity); continue; }
            // A radar that cannot get a ticket is powered off and synced rather than left running.
            if (!activate(entity)) { entity.power().setEnabled(false, now); entity.sync(); continue; }
            // Re-adding the ticket every 20 ticks keeps it within its 40-tick lifespan.
            if (now % 20L == 0L) level.m_7726_().m_8387_(RADAR_TICKET, radar.ticket, 2, entity.m_20148_());
            active.add(radar);
        }
        if (active.isEmpty()) return;
        // first rotates each tick, so a different radar gets first pick of the budgets when they
        // run short.
        int first = Math.floorMod(state.turn++, active.size()), candidateBudget = CANDIDATES_PER_TICK, columnBudget = COLUMNS_PER_TICK;
        int candidatesChecked = 0, columnsChecked = 0, jobsStepped = 0;
        for (int i = 0; i < active.size(); i++) {
            Radar radar = active.get((first + i) % active.size());
            // Each radar gets an even share of what is left, at least one, and no more checks than
            // there are drones. Example: 1024 candidates and 3 radars give 341, then 683 / 2 =
            // 341, then 342; with only 100 drones each takes 100 and the rest rolls on.
            int limit = Math.max(1, candidateBudget / (active.size() - i)), checks = Math.min(limit, drones.size());
            for (int count = 0; count < checks; count++) {
                candidatesChecked++;
                // cursor persists across ticks, so with many drones each radar walks through the
                // snapshot instead of rechecking the same ones.
                Entity drone = drones.get(Math.floorMod(radar.cursor++, drones.size()));
                consider(level, state, radar, drone, now);
            }
            candidateBudget -= checks;
            // Columns are shared the same way; columns a radar leaves unused fall through to later
            // radars.
            int share = columnBudget / (active.size() - i), used = 0, jobs = radar.jobs.size();
            // The count is fixed up front, so each queued trace is visited at most once per tick
            // even though waiting ones are re-queued.
            for (int j = 0; j < jobs && used < share; j++) {
                // Takes the oldest job off the head; a WAITING one goes back at the tail, while
                // BLOCKED or expired ones are dropped.
                UUID key = radar.jobs.keySet().iterator().next(); Job job = radar.jobs.remove(key);
                jobsStepped++;
                // Traces for observations older than 720 ticks are discarded unfinished.
                if (now - job.observation.tick > 720L) continue;
                job.ray.prefetch(state.terrain);
                // One trace may use at most 256 columns per tick, and the build height limit lets
                // the ray skip lookups above it.
                used += job.ray.advance(state.terrain, Math.min(256, share - used), level.m_151558_());
                if (job.ray.result() == RadarRay.Result.CLEAR) {
                    Observation previous = radar.contacts.get(job.observation.uuid);
                    // An older observation never replaces a newer contact; past 256 contacts the
                    // first inserted is evicted.
                    if (previous == null || previous.tick < job.observation.tick)
                        radar.contacts.put(job.observation.uuid, job.observation);
                    while (radar.contacts.size() > 256) radar.contacts.remove(radar.contacts.keySet().iterator().next());
                } else if (job.ray.result() == RadarRay.Result.WAITING) radar.jobs.put(key, job);
            }
            columnBudget -= used;
            columnsChecked += used;
        }
        int pendingJobs = 0;
        for (Radar radar : active) pendingJobs += radar.jobs.size();
        state.diagnostics.record(
                level,
                now,
                System.nanoTime() - perfStart,
                active.size(),
                candidatesChecked,
                columnsChecked,
                jobsStepped,
                pendingJobs
        );
    }

    /**
     * Decides whether a sampled drone gets a trace queued, measuring from the antenna origin to
     * the drone's bounding-box centre. Beyond 12000 for FP1 or 8000 otherwise, under 2, with
     * unknown ground, or beyond RadarMath.range for its height above ground, the drone is dropped
     * from lastCheck so its next sighting counts as a first one.
     */
    private static void consider(ServerLevel level, WorldState state, Radar radar, Entity drone, long now) {
        if (drone.m_9236_() != level || drone.m_213877_() || !DroneEntityResolver.isControllableDrone(drone)) return;
        Vec3 origin = radar.entity.antennaOrigin(), point = drone.m_20191_().m_82399_();
        double distance = origin.m_82554_(point), max = drone instanceof FP1Entity ? 12000.0 : 8000.0;
        if (distance > max || distance < 2.0) { radar.lastCheck.remove(drone.m_20148_()); return; }
        int ground = state.terrain.height(drone.m_146903_(), drone.m_146907_());
        if (ground == RadarRay.UNKNOWN || distance > RadarMath.range(drone instanceof FP1Entity, point.f_82480_ - ground)) {
            radar.lastCheck.remove(drone.m_20148_()); return;
        }
        // put returns the previous check tick; a first check treats the sweep as covering a single
        // tick.
        Long previousCheck = radar.lastCheck.put(drone.m_20148_(), now);
        while (radar.lastCheck.size() > 1024) radar.lastCheck.remove(radar.lastCheck.keySet().iterator().next());
        long since = previousCheck == null ? now - 1L : previousCheck;
        // Only drones inside the arc swept by the antenna since the last check are traced.
        double before = RadarMath.wrap(radar.entity.bearing(now) - (now - since) * 1.0);
        if (!RadarMath.swept(before, now - since, RadarMath.bearing(point.f_82479_ - origin.f_82479_, point.f_82481_ - origin.f_82481_))) return;
        // A drone already queued keeps its older trace, and once MAX_JOBS are queued new sightings
        // are not queued.
        if (!radar.jobs.containsKey(drone.m_20148_()) && radar.jobs.size() < MAX_JOBS)
            radar.jobs.put(drone.m_20148_(), new Job(new Observation(drone.m_20148_(), drone.m_19879_(), point, now, drone instanceof FP1Entity), origin));
    }

    /**
     * Builds a player's radar view: radars they can access that are not removed, active first then
     * by distance from the player, at most MAX_ACTIVE. Contacts from all of them are merged
     * keeping the newest per drone, sorted newest first and limited to 256; the ownership flag is
     * false when the drone entity is not found in the level. Without state for the level the view
     * is empty.
     */
    public static RadarSnapshot snapshot(ServerPlayer player) {
        ServerLevel level = player.m_284548_(); WorldState state = WORLDS.get(level); if (state == null) return new RadarSnapshot(level.m_46467_(), List.of(), List.of());
        List<RadarSnapshot.Station> stations = new ArrayList<>(); Map<UUID, Observation> contacts = new LinkedHashMap<>();
        List<Radar> accessible = state.radars.values().stream().filter(radar -> !radar.entity.m_213877_() && radar.entity.canAccess(player))
                .sorted(Comparator.comparing((Radar radar) -> !radar.entity.active()).thenComparingDouble(radar -> radar.entity.m_20280_(player))).limit(MAX_ACTIVE).toList();
        for (Radar radar : accessible) {
            LysRadarEntity e = radar.entity; stations.add(new RadarSnapshot.Station(e.m_19879_(), e.m_20185_(), e.m_20189_(), e.bearing(level.m_46467_()), e.active(), Math.round(e.health()), e.power().fuel(), radar.jobs.size()));
            for (Observation c : radar.contacts.values()) {
                Observation old = contacts.get(c.uuid); if (old == null || old.tick < c.tick) contacts.put(c.uuid, c);
            }
        }
        List<RadarSnapshot.Contact> returns = contacts.values().stream().sorted(Comparator.comparingLong((Observation c) -> c.tick).reversed()).limit(256)
                .map(c -> { Entity e = level.m_8791_(c.uuid); return new RadarSnapshot.Contact(c.id, c.position.f_82479_, c.position.f_82480_, c.position.f_82481_, c.tick, e != null && DroneEntityResolver.isOwnedBy(e, player), c.large); }).toList();
        return new RadarSnapshot(level.m_46467_(), stations, returns);
    }

    /**
     * A loaded chunk invalidates cached heights at its position.
     */
    @SubscribeEvent public static void chunkLoad(ChunkEvent.Load event) { if (event.getLevel() instanceof ServerLevel level) { WorldState state = WORLDS.get(level); if (state != null) state.terrain.invalidate(event.getChunk().m_7697_().m_45588_()); } }
    /**
     * An unloading chunk is passed to retainUnloaded on the terrain cache before it goes.
     */
    @SubscribeEvent public static void chunkUnload(ChunkEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) { WorldState state = WORLDS.get(level); if (state != null) state.terrain.retainUnloaded(chunk); } }
    /**
     * On level unload every radar is deactivated, leftover restore tickets are removed, a final
     * summary is logged and the terrain cache is closed before the state is dropped.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) { WorldState state = WORLDS.get(level); if (state != null) { for (Radar r : state.radars.values()) deactivate(r.entity); state.restoring.forEach((id, pos) -> level.m_7726_().m_8438_(RADAR_TICKET, pos, 2, id)); state.diagnostics.report(level, level.m_46467_(), true); state.terrain.close(); WORLDS.remove(level); } } }
    /**
     * Same teardown as level unload for every level; the map is cleared after the loop so it is
     * not changed while its entries are iterated.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (Map.Entry<ServerLevel, WorldState> entry : WORLDS.entrySet()) {
            WorldState state = entry.getValue();
            for (Radar r : state.radars.values()) deactivate(r.entity);
            state.restoring.forEach((id, pos) -> entry.getKey().m_7726_().m_8438_(RADAR_TICKET, pos, 2, id));
            state.diagnostics.report(entry.getKey(), entry.getKey().m_46467_(), true);
            state.terrain.close();
        }
        WORLDS.clear();
    }
}
