package net.vallavia.mhwarfare.modules.drones.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapColorCodec;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapIdentity;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapLod;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapTiles;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationRegionalOverview;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationTerrainRefreshPlanner;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapDataS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapInvalidateS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapPatchS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRefreshPatchS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRequestC2SPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GroundStationMapService {
    /**
     * Fixed tile grid of 128 columns by 64 rows, 8192 samples in all, addressed as index = row *
     * SAMPLE_WIDTH + column throughout this class and in the packets it sends.
     */
    public static final int SAMPLE_WIDTH = 128;
    public static final int SAMPLE_HEIGHT = 64;
    /**
     * Bounds of the sample step in blocks between adjacent samples; requested steps pass through
     * GroundStationMapLod.canonicalize before they key any tile.
     */
    public static final int MIN_SAMPLE_STEP = 1;
    public static final int MAX_SAMPLE_STEP = 6;
    /** Tile centers requested by clients are clamped to this coordinate range. */
    public static final int MAP_WORLD_COORDINATE_LIMIT = 29_999_000;

    /**
     * Ticket distance passed to both addRegionTicket and removeRegionTicket; removal must use the
     * same distance and owner as the add, or the ticket stays.
     */
    private static final int FULL_CHUNK_TICKET_DISTANCE = 0;
    /**
     * Upper bound on chunk tickets held by one interactive demand. Required
     * tiles are admitted before prefetch work.
     */
    private static final int MAX_ACTIVE_CHUNKS = 64;
    /**
     * The first tick of a new demand may open up to 64 new tickets; later ticks open at most 32,
     * always subject to the MAX_ACTIVE_CHUNKS total.
     */
    private static final int INTERACTIVE_INITIAL_NEW_TICKETS = 64;
    private static final int INTERACTIVE_MAX_NEW_TICKETS_PER_TICK = 32;
    /**
     * Per-player, per-tick capture budget shared by the three capture paths in onServerTick: ready
     * ticketed chunks, loaded queued chunks, and loaded chunks met while refilling.
     */
    private static final int INTERACTIVE_MAX_CAPTURES_PER_TICK = 64;
    /**
     * Per-tile ticket cap while another unfinished tile of the same priority
     * shares the demand.
     */
    private static final int INTERACTIVE_SHARED_TILE_ACTIVE_CHUNKS = 32;
    /** Cached tiles sent to one player per tick. */
    private static final int INTERACTIVE_MAX_CACHED_RESPONSES_PER_TICK = 2;
    /**
     * Partial patches carry at most 640 samples each, so the two-packet limit and the 1280-sample
     * limit run out together when both packets are full.
     */
    private static final int INTERACTIVE_MAX_PATCH_PACKETS_PER_TICK = 2;
    private static final int INTERACTIVE_MAX_PATCH_SAMPLES_PER_TICK = 1280;
    /** Cheap loaded-chunk probes independent of the number of real captures. */
    private static final int INTERACTIVE_MAX_LOADED_QUEUE_PROBES_PER_TICK = 64;
    /**
     * Prewarm scans always sample at step 2, and each batch holds at most two chunks so the
     * background work stays small.
     */
    private static final int PREWARM_SAMPLE_STEP = 2;
    private static final int PREWARM_ACTIVE_CHUNKS = 2;
    /**
     * Ticks between prewarm batches, counted from the end of the previous batch.
     */
    private static final long PREWARM_BATCH_INTERVAL_TICKS = 10L;
    private static final int MAX_QUEUED_PREWARM_STATIONS = 16;
    /**
     * Minimum tick gap between accepted requests from one player; for example, after a request at
     * tick 100 one at tick 101 is dropped and one at tick 102 is accepted.
     */
    private static final long REQUEST_COOLDOWN_TICKS = 2L;
    /**
     * Used both as the age at which a stalled prewarm batch is requeued and as the per-chunk age
     * at which an interactive ticket is dropped and its chunk moved to the back of the queue.
     */
    private static final long BATCH_TIMEOUT_TICKS = 200L;
    /**
     * Ticket type keyed by a UUID owner, so tickets held for different players or different
     * prewarm scans on the same chunk are tracked and removed separately.
     */
    private static final TicketType<UUID> MAP_TICKET =
            TicketType.m_9465_(
                    "mhwarfare:ground_station_map",
                    UUID::compareTo,
                    200
            );

    /**
     * Tick of each player's last accepted request, used only for the cooldown; an absent entry
     * means no cooldown applies.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * At most one live interactive demand per player, keyed by player UUID.
     */
    private static final Map<UUID, InteractiveMapDemand> PENDING = new HashMap<>();
    /**
     * Insertion-ordered, so tickPrewarm always works on the oldest queued station first.
     */
    private static final Map<PrewarmKey, PrewarmTask> PREWARM = new LinkedHashMap<>();
    /**
     * Paired per-probe block offsets inside one step-4 cell; both arrays have the same length, and
     * that length sizes every regional scratch buffer.
     */
    private static final int[] REGIONAL_PROBE_X = { 0, 1, 2, 3, 3, 2, 1, 0 };
    private static final int[] REGIONAL_PROBE_Z = { 0, 1, 2, 3, 0, 1, 2, 3 };
    /**
     * Per-Block cache of the name-derived feature bits, keyed by identity because Block instances
     * are shared singletons.
     */
    private static final Map<Block, Integer> REGIONAL_STATIC_FEATURE_CACHE = new IdentityHashMap<>();

    /**
     * A dirty tile is refreshed 4 ticks after its last change, or 20 ticks after its first change.
     * For example, marks at ticks 100, 102 and 103 make it ready at 107, while marks on every tick
     * from 100 make it ready at 120.
     */
    private static final long TERRAIN_REFRESH_DEBOUNCE_TICKS = 4L;
    private static final long TERRAIN_REFRESH_MAX_COALESCE_TICKS = 20L;
    /**
     * Refresh budgets are shared across every level in one tick, unlike the interactive budgets,
     * which are per player.
     */
    private static final int TERRAIN_REFRESH_MAX_PATCH_PACKETS_PER_TICK = 2;
    private static final int TERRAIN_REFRESH_MAX_PATCH_SAMPLES_PER_TICK = 1280;
    /**
     * Capping in-place refreshes at one full tick's sample budget means any tile that is not fully
     * invalidated needs at most 1280 samples, which is two 640-sample packets, so it fits an
     * untouched tick and is never deferred forever.
     */
    private static final int TERRAIN_REFRESH_MAX_INCREMENTAL_SAMPLES_PER_TILE =
            TERRAIN_REFRESH_MAX_PATCH_SAMPLES_PER_TICK;
    /**
     * Once more distinct dirty samples than this accumulate, the tile stops collecting indices and
     * is fully invalidated instead.
     */
    private static final int TERRAIN_REFRESH_MAX_DIRTY_SAMPLES_PER_TILE = 2048;
    /**
     * Identity-keyed per level; each level's queue is a LinkedHashMap in order of first dirtying,
     * and an empty queue is removed so the tick handler can skip work.
     */
    private static final Map<ServerLevel, LinkedHashMap<TerrainTileKey, DirtyTerrainTile>> TERRAIN_REFRESH =
            new IdentityHashMap<>();

    private GroundStationMapService() {
    }

    /**
     * Replaces a player's bounded interactive demand set. Tiles omitted from
     * the new set have their chunk tickets released, cached tiles are queued
     * for delivery and uncached tiles share one chunk admission/capture budget.
     */
    public static void requestDemand(ServerPlayer player, BlockPos stationPos, long demandRevision,
            int requestedStep, List<GroundStationMapRequestC2SPacket.Tile> requestedTiles) {
        // Requests are ignored when the player is not in a ServerLevel or no station position was
        // given.
        if (!(player.m_9236_() instanceof ServerLevel level) || stationPos == null) return;
        long now = level.m_46467_();
        UUID playerId = player.m_20148_();
        // Long.MIN_VALUE marks "no previous request", so a first request never hits the cooldown;
        // rejected requests do not update the stored tick.
        long last = LAST_REQUEST.getOrDefault(playerId, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && now - last < REQUEST_COOLDOWN_TICKS) return;
        // The step is canonicalized before tile centers are snapped, so two requests that differ
        // only in an unusable step resolve to the same tile keys.
        int step = GroundStationMapLod.canonicalize(requestedStep);
        String dimensionId = level.m_46472_().m_135782_().toString();
        UUID mapId = GroundStationMapIdentity.stationId(dimensionId, stationPos);
        InteractiveMapDemand demand = PENDING.get(playerId);
        // A demand that belongs to another station or dimension is dropped whole, with its tickets
        // released, before the revision check, so switching stations never inherits stale work.
        if (demand != null && !demand.matchesContext(mapId, stationPos, level.m_46472_(), dimensionId)) {
            releaseActive(level, demand);
            PENDING.remove(playerId);
            demand = null;
        }
        // Only strictly older revisions are ignored; an equal revision is accepted and
        // resynchronized.
        if (demand != null && demandRevision < demand.revision) return;

        LinkedHashMap<TerrainTileKey, Boolean> desired = new LinkedHashMap<>();
        if (requestedTiles != null) {
            for (GroundStationMapRequestC2SPacket.Tile tile : requestedTiles) {
                // At most 16 distinct tiles are kept, in packet order. Duplicates collapse in the
                // merge below and do not count toward the cap, so with 20 entries only the first
                // 16 distinct keys survive.
                if (desired.size() >= 16) break;
                // Centers are clamped before snapping, so extreme client values cannot push tile
                // arithmetic beyond the limit.
                int safeCenterX = Math.max(-MAP_WORLD_COORDINATE_LIMIT,
                        Math.min(MAP_WORLD_COORDINATE_LIMIT, tile.centerX()));
                int safeCenterZ = Math.max(-MAP_WORLD_COORDINATE_LIMIT,
                        Math.min(MAP_WORLD_COORDINATE_LIMIT, tile.centerZ()));
                // Snapping through GroundStationMapTiles makes any point inside a tile map to that
                // tile's canonical center, so nearby requests share one key.
                TerrainTileKey key = new TerrainTileKey(dimensionId,
                        GroundStationMapTiles.tileCenterX(safeCenterX, step),
                        GroundStationMapTiles.tileCenterZ(safeCenterZ, step), step);
                // The required flags of duplicates are ORed: a tile listed once as prefetch and
                // once as required becomes required.
                desired.merge(key, tile.required(), (left, right) -> left || right);
            }
        }
        // An empty or null tile list cancels the player's demand and frees its tickets, but still
        // counts for the cooldown.
        if (desired.isEmpty()) {
            if (demand != null) {
                releaseActive(level, demand);
                PENDING.remove(playerId);
            }
            LAST_REQUEST.put(playerId, now);
            return;
        }

        // A new demand starts with initialAdmissionPending set, so its first tick may open the
        // larger initial batch of tickets.
        if (demand == null) {
            demand = new InteractiveMapDemand(playerId, mapId, stationPos.m_7949_(),
                    level.m_46472_(), dimensionId, demandRevision);
            PENDING.put(playerId, demand);
        }
        // The revision is stored before synchronizing, so a later request with an older number is
        // rejected even while this work continues.
        demand.revision = demandRevision;
        // Timestamped after synchronization; an early return above either skips the timestamp or
        // records it itself.
        synchronizeInteractiveDemand(level, demand, desired, now);
        LAST_REQUEST.put(playerId, now);
    }

    private static void synchronizeInteractiveDemand(ServerLevel level, InteractiveMapDemand demand,
            LinkedHashMap<TerrainTileKey, Boolean> desired, long now) {
        // Replaces the demanded and required sets wholesale, then prunes delivered, queued and
        // cached bookkeeping to the new set, so tiles the client dropped are neither sent nor
        // kept.
        demand.demandedKeys.clear();
        demand.demandedKeys.addAll(desired.keySet());
        demand.requiredKeys.clear();
        for (Map.Entry<TerrainTileKey, Boolean> entry : desired.entrySet()) {
            if (entry.getValue()) demand.requiredKeys.add(entry.getKey());
        }
        demand.deliveredComplete.retainAll(desired.keySet());
        demand.cachedResponses.removeIf(response -> !desired.containsKey(response.key()));
        demand.queuedCachedKeys.retainAll(desired.keySet());

        // A copy of the old requests; entries still in it after the loop are tiles no longer
        // demanded, and their tickets are released below.
        LinkedHashMap<TerrainTileKey, PendingMapRequest> previous =
                new LinkedHashMap<>(demand.requests);
        LinkedHashMap<TerrainTileKey, PendingMapRequest> next = new LinkedHashMap<>();
        // Each desired key is resolved in order: already delivered complete, then a persistent
        // cache hit, then an existing request, then an adopted prewarm scan, then a new scan.
        GroundStationMapCacheSavedData cache = GroundStationMapCacheSavedData.get(level);
        for (Map.Entry<TerrainTileKey, Boolean> entry : desired.entrySet()) {
            TerrainTileKey key = entry.getKey();
            PendingMapRequest existing = previous.remove(key);
            // A tile already delivered complete needs no work, so any request still held for it
            // gives up its tickets and is dropped.
            if (demand.deliveredComplete.contains(key)) {
                if (existing != null) releaseActive(level, existing);
                continue;
            }
            // A cache hit wins over an in-progress request, which is abandoned; the cached tile is
            // sent whole instead.
            GroundStationMapCacheSavedData.CachedTile cached = cache.get(key.dimension(),
                    key.centerX(), key.centerZ(), key.sampleStep());
            if (cached != null) {
                if (existing != null) releaseActive(level, existing);
                // queuedCachedKeys keeps a tile from being queued twice when the same demand is
                // resent before the queued response goes out.
                if (demand.queuedCachedKeys.add(key)) {
                    demand.cachedResponses.addLast(new CachedTileResponse(key, cached));
                }
                continue;
            }
            // Reusing the existing request keeps its captured samples and its place in the chunk
            // queue across demand updates.
            PendingMapRequest request = existing;
            if (request == null) {
                // Adopting a matching prewarm scan reuses the chunks it already sampled; the scan
                // is requeued under its old owner before promoteToPlayer, so its tickets are
                // removed with the UUID they were added with.
                request = takeMatchingPrewarm(level, key.dimension(), key.centerX(), key.centerZ(),
                        key.sampleStep());
                if (request != null) {
                    request.promoteToPlayer(demand.playerId);
                } else {
                    request = new PendingMapRequest(demand.playerId, demand.mapId,
                            demand.stationPos, demand.dimension, demand.dimensionId,
                            key.centerX(), key.centerZ(), key.sampleStep(), cache);
                }
            }
            // Updated on every sync, so a tile can move between the required and prefetch classes
            // while it is still being built.
            request.required = entry.getValue();
            next.put(key, request);
        }
        // Tickets are freed for tiles that were demanded before but are absent from this request.
        for (PendingMapRequest obsolete : previous.values()) releaseActive(level, obsolete);
        demand.requests.clear();
        demand.requests.putAll(next);

        // When any tile is required, prefetch tiles holding tickets are requeued, front first, so
        // the required-first admission order can hand their ticket slots to required tiles.
        boolean hasRequired = demand.requests.values().stream().anyMatch(candidate -> candidate.required);
        if (hasRequired) {
            for (PendingMapRequest request : demand.requests.values()) {
                if (!request.required && !request.activeChunks.isEmpty()) {
                    requeueActive(level, request);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase, and is skipped entirely when there are no
        // demands, no prewarm tasks and no dirty terrain.
        if (event.phase != TickEvent.Phase.END
                || (PENDING.isEmpty() && PREWARM.isEmpty() && TERRAIN_REFRESH.isEmpty())) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Terrain refresh runs before the demands, so a tile refreshed this tick has its stale
        // interactive work cancelled before any capture runs.
        tickTerrainRefresh(server);
        Iterator<Map.Entry<UUID, InteractiveMapDemand>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            InteractiveMapDemand demand = iterator.next().getValue();
            ServerPlayer player = server.m_6846_().m_11259_(demand.playerId);
            ServerLevel level = server.m_129880_(demand.dimension);
            // A demand is dropped, with its tickets released, when its player is gone, its level
            // is missing, or the player's f_36096_ is not a GroundStationMenu.
            if (player == null || level == null || !(player.f_36096_ instanceof GroundStationMenu menu)) {
                releaseActive(server, demand);
                iterator.remove();
                continue;
            }
            // It is also dropped when the open menu points at another station, the player is in
            // another dimension, or the menu's m_6875_ check fails for the player.
            if (!menu.getStationPos().equals(demand.stationPos)
                    || !player.m_9236_().m_46472_().equals(demand.dimension)
                    || !menu.m_6875_(player)) {
                releaseActive(server, demand);
                iterator.remove();
                continue;
            }
            long now = level.m_46467_();
            // At most two cached tiles go out per tick, required ones first.
            sendCachedResponses(player, demand);
            // This first pass finishes requests that were complete before any capture this tick,
            // for example a new request whose samples were all seeded from the cache.
            finishCompletedRequests(level, player, demand, now);
            // The 64-capture budget is shared by three paths. For example, 40 captures from
            // ticketed chunks leave 24 for queued chunks that are already loaded; if those use 10,
            // the refill step may still sample 14 loaded queue heads.
            int captures = captureReadyInteractiveChunks(level, demand,
                    INTERACTIVE_MAX_CAPTURES_PER_TICK);
            captures += captureQueuedLoadedInteractiveChunks(level, demand,
                    Math.max(0, INTERACTIVE_MAX_CAPTURES_PER_TICK - captures),
                    INTERACTIVE_MAX_LOADED_QUEUE_PROBES_PER_TICK);
            // Timeouts are checked after the capture passes, so a ticketed chunk that loaded in
            // time is sampled rather than requeued.
            requeueTimedOutInteractiveChunks(level, demand, now);
            int maxNewTickets = demand.initialAdmissionPending
                    ? INTERACTIVE_INITIAL_NEW_TICKETS
                    : INTERACTIVE_MAX_NEW_TICKETS_PER_TICK;
            captures += refillInteractiveDemand(level, demand, maxNewTickets,
                    Math.max(0, INTERACTIVE_MAX_CAPTURES_PER_TICK - captures));
            // The larger ticket allowance applies only to the first tick after the demand was
            // created.
            demand.initialAdmissionPending = false;
            // This second pass finishes requests whose last chunks were captured this tick, so
            // their complete snapshot is sent without waiting a tick.
            finishCompletedRequests(level, player, demand, now);
            // Partial patches come last, so they include samples captured this tick but not
            // samples of tiles that were just sent complete and removed.
            sendPartialPatches(player, demand);
            // A demand with nothing left is removed, but its LAST_REQUEST entry stays, so the
            // cooldown still applies to the next request.
            if (demand.requests.isEmpty() && demand.cachedResponses.isEmpty()) {
                iterator.remove();
            }
        }

        // Prewarm runs after the interactive demands; tickPrewarm itself refuses to start new
        // batches while any demand remains.
        tickPrewarm(server);
    }

    /**
     * Queues a cache-filling scan around a Ground Station. It does not open a
     * player menu and yields to interactive demands. The queue of stations is
     * bounded.
     */
    public static void schedulePrewarm(ServerLevel level, BlockPos stationPos) {
        // Only positions that hold a Ground Station block are scheduled; a null level or null
        // position is ignored.
        if (level == null || stationPos == null
                || !level.m_8055_(stationPos).m_60713_(ModBlocks.GROUND_STATION.get())) {
            return;
        }
        String dimensionId = level.m_46472_().m_135782_().toString();
        // The prewarm tile is the step-2 tile that contains the station position.
        int centerX = GroundStationMapTiles.tileCenterX(stationPos.m_123341_(), PREWARM_SAMPLE_STEP);
        int centerZ = GroundStationMapTiles.tileCenterZ(stationPos.m_123343_(), PREWARM_SAMPLE_STEP);
        // Nothing is queued if the persistent cache already holds that tile.
        if (GroundStationMapCacheSavedData.get(level).get(dimensionId, centerX, centerZ,
                PREWARM_SAMPLE_STEP) != null) return;
        PrewarmKey key = new PrewarmKey(level.m_46472_(), stationPos.m_7949_());
        // Each station is queued at most once, and new stations are silently dropped once 16 are
        // waiting.
        if (PREWARM.containsKey(key) || PREWARM.size() >= MAX_QUEUED_PREWARM_STATIONS) return;
        // The map id doubles as the ticket owner until a player demand adopts the scan.
        UUID mapId = GroundStationMapIdentity.stationId(dimensionId, stationPos);
        GroundStationMapCacheSavedData cache = GroundStationMapCacheSavedData.get(level);
        // The scan is built immediately: it seeds compatible samples from the cache and orders its
        // chunk window now, though no chunk is touched before its first batch.
        PendingMapRequest scan = new PendingMapRequest(mapId, mapId, stationPos.m_7949_(),
                level.m_46472_(), dimensionId, centerX, centerZ, PREWARM_SAMPLE_STEP, cache);
        // The first batch is eligible on the next tick.
        PREWARM.put(key, new PrewarmTask(scan, level.m_46467_() + 1L));
    }

    /**
     * Marks terrain positions dirty instead of immediately invalidating their
     * tiles. Bursty block updates in the same tile coalesce into one cache patch
     * after terrain has been quiet briefly (or after the maximum delay during
     * continuous changes).
     */
    public static void invalidateTerrain(ServerLevel level, Collection<BlockPos> changedPositions) {
        if (level == null || changedPositions == null || changedPositions.isEmpty()) return;
        // Positions are reduced to unique x/z columns, since sampling reads only the surface;
        // several changes stacked in one column count once.
        LinkedHashSet<Long> changedColumns = new LinkedHashSet<>();
        for (BlockPos position : changedPositions) {
            if (position != null) changedColumns.add(packColumn(position.m_123341_(), position.m_123343_()));
        }
        if (changedColumns.isEmpty()) return;
        String dimensionId = level.m_46472_().m_135782_().toString();
        // Each changed column is marked in the tiles of these four steps only; tiles at any other
        // step are not marked.
        int[] steps = { MIN_SAMPLE_STEP, PREWARM_SAMPLE_STEP, 4, MAX_SAMPLE_STEP };
        long now = level.m_46467_();
        // The level's queue is created on demand and removed again below if nothing was marked, so
        // TERRAIN_REFRESH never keeps an empty queue.
        LinkedHashMap<TerrainTileKey, DirtyTerrainTile> queue = TERRAIN_REFRESH.computeIfAbsent(
                level, ignored -> new LinkedHashMap<>());
        for (long packedColumn : changedColumns) {
            int worldX = unpackColumnX(packedColumn);
            int worldZ = unpackColumnZ(packedColumn);
            for (int step : steps) {
                int centerX = GroundStationMapTiles.tileCenterX(worldX, step);
                int centerZ = GroundStationMapTiles.tileCenterZ(worldZ, step);
                // Step-4 tiles use the regional cell mapping; other steps use the per-column
                // mapping of the refresh planner.
                int sampleIndex = step == 4
                        ? GroundStationRegionalOverview.sampleIndexForWorldCell(centerX, centerZ, step,
                        SAMPLE_WIDTH, SAMPLE_HEIGHT, worldX, worldZ)
                        : GroundStationTerrainRefreshPlanner.sampleIndexForWorldColumn(centerX, centerZ, step,
                        SAMPLE_WIDTH, SAMPLE_HEIGHT, worldX, worldZ);
                // A negative index means the column maps to no sample of that tile, so nothing is
                // marked.
                if (sampleIndex < 0) continue;
                TerrainTileKey key = new TerrainTileKey(dimensionId, centerX, centerZ, step);
                // An existing entry keeps its first-dirty tick and its place in the queue; only
                // its last-dirty tick and index set change.
                DirtyTerrainTile dirty = queue.computeIfAbsent(key,
                        ignored -> new DirtyTerrainTile(now));
                dirty.mark(sampleIndex, now);
            }
        }
        if (queue.isEmpty()) TERRAIN_REFRESH.remove(level);
    }

    public static void invalidateTerrain(ServerLevel level, BlockPos changedPosition) {
        // Convenience form for a single changed position; a null position is ignored.
        if (changedPosition != null) invalidateTerrain(level, List.of(changedPosition.m_7949_()));
    }

    private static void tickTerrainRefresh(MinecraftServer server) {
        // Both refresh budgets cover the whole tick across all levels, and each loop stops as soon
        // as either budget is spent.
        if (TERRAIN_REFRESH.isEmpty()) return;
        int packetsLeft = TERRAIN_REFRESH_MAX_PATCH_PACKETS_PER_TICK;
        int samplesLeft = TERRAIN_REFRESH_MAX_PATCH_SAMPLES_PER_TICK;
        Iterator<Map.Entry<ServerLevel, LinkedHashMap<TerrainTileKey, DirtyTerrainTile>>> levelIterator =
                TERRAIN_REFRESH.entrySet().iterator();
        while (levelIterator.hasNext() && packetsLeft > 0 && samplesLeft > 0) {
            Map.Entry<ServerLevel, LinkedHashMap<TerrainTileKey, DirtyTerrainTile>> levelEntry =
                    levelIterator.next();
            ServerLevel level = levelEntry.getKey();
            LinkedHashMap<TerrainTileKey, DirtyTerrainTile> queue = levelEntry.getValue();
            long now = level.m_46467_();
            Iterator<Map.Entry<TerrainTileKey, DirtyTerrainTile>> tileIterator =
                    queue.entrySet().iterator();
            while (tileIterator.hasNext() && packetsLeft > 0 && samplesLeft > 0) {
                Map.Entry<TerrainTileKey, DirtyTerrainTile> tileEntry = tileIterator.next();
                DirtyTerrainTile dirty = tileEntry.getValue();
                // Tiles that are still settling are skipped, but ready tiles after them in the
                // same level may still be processed this tick.
                if (!dirty.ready(now)) continue;
                TerrainRefreshResult result = refreshTerrainTile(level, tileEntry.getKey(), dirty,
                        packetsLeft, samplesLeft);
                if (!result.consumed()) break; // Preserve global coalescing order; retry next tick.
                packetsLeft -= result.packets();
                samplesLeft -= result.samples();
                // A consumed tile is dropped from the queue, whether it was patched, fully
                // invalidated, or had nothing left to refresh.
                tileIterator.remove();
            }
            // Empty level queues are removed as they drain, which lets onServerTick skip refresh
            // work entirely.
            if (queue.isEmpty()) levelIterator.remove();
        }
    }

    /**
     * Either rewrites the dirty samples of a cached tile in place and broadcasts them as refresh
     * patches, or falls back to a full invalidation. It returns how much of the caller's budget it
     * used, or DEFERRED when that budget is too small, in which case the tile stays queued.
     */
    private static TerrainRefreshResult refreshTerrainTile(ServerLevel level, TerrainTileKey key,
            DirtyTerrainTile dirty, int packetsLeft, int samplesLeft) {
        GroundStationMapCacheSavedData cache = GroundStationMapCacheSavedData.get(level);
        GroundStationMapCacheSavedData.CachedTile cached = cache.get(key.dimension(), key.centerX(),
                key.centerZ(), key.sampleStep());
        // Without a cached 128 by 64 tile there is nothing to patch, and a tile marked as
        // overflowed is rebuilt from scratch; each of these invalidations costs one packet.
        if (cached == null || cached.width() != SAMPLE_WIDTH || cached.height() != SAMPLE_HEIGHT
                || dirty.forceFullInvalidation) {
            if (packetsLeft <= 0) return TerrainRefreshResult.DEFERRED;
            forceInvalidateTerrainTile(level, key);
            return new TerrainRefreshResult(true, 1, 0);
        }

        // The planner's expansion of the dirty set, not the raw marks, decides which samples are
        // recomputed.
        int[] expanded = GroundStationTerrainRefreshPlanner.expandShadingDependents(dirty.sampleIndices,
                cached.width(), cached.height());
        // An empty expansion consumes the entry without spending any budget.
        if (expanded.length <= 0) return TerrainRefreshResult.CONSUMED_EMPTY;
        // For example, an expansion of 1500 indices exceeds the 1280 limit, so the tile is
        // invalidated rather than patched.
        if (expanded.length > TERRAIN_REFRESH_MAX_INCREMENTAL_SAMPLES_PER_TILE) {
            if (packetsLeft <= 0) return TerrainRefreshResult.DEFERRED;
            forceInvalidateTerrainTile(level, key);
            return new TerrainRefreshResult(true, 1, 0);
        }

        // The sampling loop writes heights straight into the arrays returned by the cached tile,
        // and the shading loop writes colors into them, before cache.put stores them back.
        int[] colors = cached.colors();
        short[] heights = cached.heights();
        ArrayList<Integer> refreshedIndices = new ArrayList<>(expanded.length);
        ArrayList<Integer> refreshedBaseColors = new ArrayList<>(expanded.length);
        // Origin of the tile grid. For example, centerX 1000 at step 2 gives startX 1000 - 128 =
        // 872, and index 130 (row 1, column 2) then maps to worldX 876 and worldZ startZ + 2.
        int startX = key.centerX() - cached.width() * key.sampleStep() / 2;
        int startZ = key.centerZ() - cached.height() * key.sampleStep() / 2;
        BlockPos.MutableBlockPos surface = new BlockPos.MutableBlockPos();
        // Step-4 tiles summarize several probes per cell; scratch arrays for those probes are
        // allocated once per call.
        boolean regionalRefresh = key.sampleStep() == 4;
        int[] regionalColors = regionalRefresh ? new int[REGIONAL_PROBE_X.length] : null;
        short[] regionalHeights = regionalRefresh ? new short[REGIONAL_PROBE_X.length] : null;
        int[] regionalFeatures = regionalRefresh ? new int[REGIONAL_PROBE_X.length] : null;
        for (int index : expanded) {
            int row = index / cached.width();
            int column = index % cached.width();
            int worldX = startX + column * key.sampleStep();
            int worldZ = startZ + row * key.sampleStep();
            BlockPos sampleColumn = new BlockPos(worldX, level.m_141937_(), worldZ);
            // When the m_46805_ check fails, a sample that was directly dirtied cannot be
            // resampled, so the whole tile is invalidated; a sample only added by the expansion is
            // skipped.
            if (!level.m_46805_(sampleColumn)) {
                if (dirty.sampleIndices.contains(index)) {
                    if (packetsLeft <= 0) return TerrainRefreshResult.DEFERRED;
                    forceInvalidateTerrainTile(level, key);
                    return new TerrainRefreshResult(true, 1, 0);
                }
                continue;
            }
            // A negative regional summary leaves that sample's old data unchanged; on success the
            // cell takes the first probe's height.
            if (regionalRefresh) {
                int packedColor = captureRegionalPackedColor(level, worldX, worldZ, surface,
                        regionalColors, regionalHeights, regionalFeatures);
                if (packedColor < 0) continue;
                heights[index] = regionalHeights[0];
                refreshedIndices.add(index);
                refreshedBaseColors.add(packedColor);
                continue;
            }
            // Surface height is the WORLD_SURFACE heightmap value minus one, clamped into the
            // level's range given by m_141937_ and m_151558_() - 1.
            int y = Mth.m_14045_(
                    level.m_6924_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1,
                    level.m_141937_(), level.m_151558_() - 1);
            surface.m_122178_(worldX, y, worldZ);
            BlockState state = level.m_8055_(surface);
            heights[index] = (short) y;
            refreshedIndices.add(index);
            refreshedBaseColors.add(surfaceColor(level, surface, state, y));
        }

        // Base colors are collected first and shaded only after every height in the batch is
        // written, so each shaded sample sees its neighbours' new heights.
        int refreshedCount = refreshedIndices.size();
        if (refreshedCount <= 0) return TerrainRefreshResult.CONSUMED_EMPTY;
        // Packets hold up to 640 samples, so this is the ceiling of count / 640; for example, 1000
        // samples need 2 packets and 640 need 1.
        int packetsNeeded = (refreshedCount + 640 - 1) / 640;
        // Deferring here returns before the cache and clients are updated, and the dirty entry
        // stays queued for the next tick.
        if (packetsNeeded > packetsLeft || refreshedCount > samplesLeft) {
            return TerrainRefreshResult.DEFERRED;
        }
        // In-flight demand or prewarm work for this tile is cancelled before the cache is updated;
        // otherwise a request that completes later would write its own older capture over the
        // refreshed entry.
        cancelObsoleteTerrainWork(level, Set.of(key));
        for (int offset = 0; offset < refreshedCount; offset++) {
            int index = refreshedIndices.get(offset);
            int row = index / cached.width();
            int column = index % cached.width();
            // Shading compares against the north and west heights; a sample on the top row or left
            // edge treats that neighbour as absent.
            int north = row > 0 ? heights[index - cached.width()] : Short.MIN_VALUE;
            int west = column > 0 ? heights[index - 1] : Short.MIN_VALUE;
            colors[index] = shadeSurfaceColor(refreshedBaseColors.get(offset), heights[index], north, west);
        }
        // The patched arrays are stored back under the same key and size.
        cache.put(key.dimension(), key.centerX(), key.centerZ(), key.sampleStep(),
                cached.width(), cached.height(), colors, heights);
        // Consecutive slices of up to 640 refreshed samples are sent as separate patches with the
        // values just stored.
        for (int from = 0; from < refreshedCount; from += 640) {
            int count = Math.min(640, refreshedCount - from);
            int[] packetIndices = new int[count];
            int[] packetColors = new int[count];
            short[] packetHeights = new short[count];
            for (int offset = 0; offset < count; offset++) {
                int sampleIndex = refreshedIndices.get(from + offset);
                packetIndices[offset] = sampleIndex;
                packetColors[offset] = colors[sampleIndex];
                packetHeights[offset] = heights[sampleIndex];
            }
            GroundStationMapRefreshPatchS2CPacket packet =
                    new GroundStationMapRefreshPatchS2CPacket(key.dimension(), key.centerX(),
                            key.centerZ(), key.sampleStep(), cached.width(), cached.height(),
                            packetIndices, packetColors, packetHeights);
            // Every player in the list returned by serverPlayers receives each patch, not only
            // players looking at this tile.
            for (ServerPlayer player : serverPlayers(level)) {
                ModNetworking.sendToPlayer(player, packet);
            }
        }
        // Reports the packets and samples actually spent, so the caller's shared budget shrinks by
        // exactly that amount.
        return new TerrainRefreshResult(true, packetsNeeded, refreshedCount);
    }

    /**
     * Removes every in-flight use of the affected tiles: matching requests lose their tickets and
     * are dropped, and the tile keys vanish from each demand's queued, delivered, demanded and
     * required bookkeeping. Matching prewarm scans are cancelled too.
     */
    private static void cancelObsoleteTerrainWork(ServerLevel level, Set<TerrainTileKey> affected) {
        Iterator<Map.Entry<UUID, InteractiveMapDemand>> pendingIterator = PENDING.entrySet().iterator();
        while (pendingIterator.hasNext()) {
            Map.Entry<UUID, InteractiveMapDemand> entry = pendingIterator.next();
            InteractiveMapDemand demand = entry.getValue();
            boolean changed = false;
            Iterator<Map.Entry<TerrainTileKey, PendingMapRequest>> requestIterator =
                    demand.requests.entrySet().iterator();
            while (requestIterator.hasNext()) {
                Map.Entry<TerrainTileKey, PendingMapRequest> requestEntry = requestIterator.next();
                if (!affected.contains(requestEntry.getKey())) continue;
                releaseActive(level, requestEntry.getValue());
                requestIterator.remove();
                changed = true;
            }
            // Clearing deliveredComplete and demandedKeys means the next demand for the tile is
            // resolved again, normally from the refreshed cache entry.
            if (demand.cachedResponses.removeIf(response -> affected.contains(response.key()))) changed = true;
            if (demand.queuedCachedKeys.removeAll(affected)) changed = true;
            if (demand.deliveredComplete.removeAll(affected)) changed = true;
            if (demand.demandedKeys.removeAll(affected)) changed = true;
            if (demand.requiredKeys.removeAll(affected)) changed = true;
            // Removing the player's cooldown entry lets the client re-request the changed tile on
            // its very next tick.
            if (changed) LAST_REQUEST.remove(entry.getKey());
            // A demand left with no requests and no cached responses is removed here, just as
            // onServerTick would remove it.
            if (demand.requests.isEmpty() && demand.cachedResponses.isEmpty()) {
                pendingIterator.remove();
            }
        }
        Iterator<Map.Entry<PrewarmKey, PrewarmTask>> prewarmIterator = PREWARM.entrySet().iterator();
        while (prewarmIterator.hasNext()) {
            PrewarmTask task = prewarmIterator.next().getValue();
            // A prewarm scan matches when its own tile key is among the affected keys.
            if (!affected.contains(TerrainTileKey.of(task.scan))) continue;
            releaseActive(level, task.scan);
            prewarmIterator.remove();
        }
    }

    /**
     * The cache entry is dropped first, then in-flight work is cancelled, then every listed player
     * is told to discard the tile.
     */
    private static void forceInvalidateTerrainTile(ServerLevel level, TerrainTileKey key) {
        GroundStationMapCacheSavedData.get(level).invalidate(key.dimension(), key.centerX(),
                key.centerZ(), key.sampleStep());
        cancelObsoleteTerrainWork(level, Set.of(key));
        GroundStationMapInvalidateS2CPacket packet = new GroundStationMapInvalidateS2CPacket(
                key.dimension(), List.of(new GroundStationMapInvalidateS2CPacket.Tile(
                key.centerX(), key.centerZ(), key.sampleStep())));
        for (ServerPlayer player : serverPlayers(level)) {
            ModNetworking.sendToPlayer(player, packet);
        }
    }

    /**
     * Recipient list for refresh and invalidation broadcasts.
     */
    private static List<ServerPlayer> serverPlayers(ServerLevel level) {
        return level.m_7654_().m_6846_().m_11314_();
    }

    /**
     * x goes in the high 32 bits and z in the low 32 bits; masking z keeps its sign bits out of x.
     * For example, x = -1 and z = 5 give high bits all ones and low bits 5.
     */
    private static long packColumn(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * An arithmetic shift restores a negative x, because the sign lives in the top bit.
     */
    private static int unpackColumnX(long packed) {
        return (int) (packed >> 32);
    }

    /**
     * The int cast keeps only the low 32 bits, so a packed z of 0xFFFFFFFD returns -3.
     */
    private static int unpackColumnZ(long packed) {
        return (int) packed;
    }

    /**
     * Only one task advances per tick. Tasks whose station or level is gone, or whose tile is
     * already cached, are removed and iteration moves on, but the first live task either advances
     * or waits, and every branch after that returns.
     */
    private static void tickPrewarm(MinecraftServer server) {
        if (PREWARM.isEmpty()) return;
        Iterator<Map.Entry<PrewarmKey, PrewarmTask>> iterator = PREWARM.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PrewarmKey, PrewarmTask> entry = iterator.next();
            PrewarmTask task = entry.getValue();
            PendingMapRequest scan = task.scan;
            ServerLevel level = server.m_129880_(scan.dimension);
            // A missing level or a missing Ground Station block ends the task, with tickets
            // released when the level still exists.
            if (level == null || !level.m_8055_(scan.stationPos).m_60713_(ModBlocks.GROUND_STATION.get())) {
                if (level != null) releaseActive(level, scan);
                iterator.remove();
                continue;
            }
            GroundStationMapCacheSavedData cache = GroundStationMapCacheSavedData.get(level);
            // A tile that reached the cache another way, for example through a player demand,
            // needs no further scan.
            if (cache.get(scan.dimensionId, scan.centerX, scan.centerZ, scan.step) != null) {
                releaseActive(level, scan);
                iterator.remove();
                continue;
            }
            // A batch in flight is finished before anything new starts, even while interactive
            // demands exist.
            if (!scan.activeChunks.isEmpty()) {
                long batchAge = level.m_46467_() - scan.batchStartedTick;
                // If any batch chunk is still unloaded, the task waits up to 200 ticks from the
                // batch start and blocks the queue meanwhile. After that the batch goes back to
                // the front of the queue and the next attempt is scheduled 40 ticks later.
                if (!isActiveBatchLoaded(level, scan)) {
                    if (batchAge < BATCH_TIMEOUT_TICKS) return;
                    requeueActive(level, scan);
                    task.nextBatchTick = level.m_46467_() + 40L;
                    return;
                }
                // Sampling happens while the batch's tickets are still held; they are released
                // right after.
                captureActiveBatch(level, scan);
                releaseActive(level, scan);
                // When the queue is empty after this batch, the scan is complete: it is shaded,
                // cached with a copied heights array, and removed.
                if (scan.queuedChunks.isEmpty()) {
                    cache.put(scan.dimensionId, scan.centerX, scan.centerZ, scan.step,
                            SAMPLE_WIDTH, SAMPLE_HEIGHT, shadedColors(scan), scan.heights.clone());
                    iterator.remove();
                    return;
                }
                task.nextBatchTick = level.m_46467_() + PREWARM_BATCH_INTERVAL_TICKS;
                return;
            }
            // New batches start only while no player demand is pending and the task's scheduled
            // tick has arrived.
            if (!PENDING.isEmpty() || level.m_46467_() < task.nextBatchTick) return;
            // startNextBatch clears active bookkeeping without removing tickets, which is only
            // correct here because this path runs only when activeChunks is empty.
            startNextBatch(level, scan, PREWARM_ACTIVE_CHUNKS);
            // A batch made only of loaded chunks can finish the scan in the same tick, with no
            // ticket ever taken.
            if (scan.activeChunks.isEmpty() && scan.queuedChunks.isEmpty()) {
                cache.put(scan.dimensionId, scan.centerX, scan.centerZ, scan.step,
                        SAMPLE_WIDTH, SAMPLE_HEIGHT, shadedColors(scan), scan.heights.clone());
                iterator.remove();
                return;
            }
            task.nextBatchTick = level.m_46467_() + PREWARM_BATCH_INTERVAL_TICKS;
            return;
        }
    }

    /**
     * Returns and removes the first prewarm scan for exactly this tile, or null.
     */
    private static PendingMapRequest takeMatchingPrewarm(ServerLevel level, String dimensionId,
            int centerX, int centerZ, int step) {
        Iterator<Map.Entry<PrewarmKey, PrewarmTask>> iterator = PREWARM.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingMapRequest scan = iterator.next().getValue().scan;
            if (!scan.matches(dimensionId, centerX, centerZ, step)) continue;
            // Requeueing releases the scan's tickets under its current owner, the map id, before
            // the caller re-owns it; tickets taken later then belong to the player.
            requeueActive(level, scan);
            iterator.remove();
            return scan;
        }
        return null;
    }

    /**
     * Releases every ticket, then puts those chunks back at the front of the queue in their
     * original order. For example, active [A, B] with queue [C] becomes queue [A, B, C].
     */
    private static void requeueActive(ServerLevel level, PendingMapRequest request) {
        List<Long> retry = new ArrayList<>(request.activeChunks);
        releaseActive(level, request);
        for (int index = retry.size() - 1; index >= 0; index--) {
            request.queuedChunks.addFirst(retry.get(index));
        }
    }

    /**
     * Sends at most two cached tiles per tick, required tiles before prefetch tiles. A response
     * whose tile is no longer demanded, or was already delivered, is discarded without using the
     * allowance.
     */
    private static void sendCachedResponses(ServerPlayer player, InteractiveMapDemand demand) {
        int sent = 0;
        while (sent < INTERACTIVE_MAX_CACHED_RESPONSES_PER_TICK && !demand.cachedResponses.isEmpty()) {
            // The first poll takes only required responses and the second only non-required ones,
            // so between them any queued response can be taken.
            CachedTileResponse response = pollCachedResponse(demand, true);
            if (response == null) response = pollCachedResponse(demand, false);
            if (response == null) break;
            demand.queuedCachedKeys.remove(response.key());
            // The response was already dequeued above, so skipping it here discards it.
            if (!demand.demandedKeys.contains(response.key())
                    || demand.deliveredComplete.contains(response.key())) continue;
            sendCachedSnapshot(player, demand.mapId, response.cached());
            demand.deliveredComplete.add(response.key());
            sent++;
        }
    }

    /**
     * Removes and returns the oldest queued response whose required state matches the argument, or
     * null when none matches.
     */
    private static CachedTileResponse pollCachedResponse(InteractiveMapDemand demand,
            boolean required) {
        Iterator<CachedTileResponse> iterator = demand.cachedResponses.iterator();
        while (iterator.hasNext()) {
            CachedTileResponse response = iterator.next();
            if (demand.requiredKeys.contains(response.key()) != required) continue;
            iterator.remove();
            return response;
        }
        return null;
    }

    /**
     * A request with no queued and no active chunks is finished: it is shaded, cached, sent as a
     * complete snapshot, marked delivered, and removed from the demand.
     */
    private static void finishCompletedRequests(ServerLevel level, ServerPlayer player,
            InteractiveMapDemand demand, long now) {
        Iterator<Map.Entry<TerrainTileKey, PendingMapRequest>> iterator =
                demand.requests.entrySet().iterator();
        GroundStationMapCacheSavedData cache = GroundStationMapCacheSavedData.get(level);
        while (iterator.hasNext()) {
            Map.Entry<TerrainTileKey, PendingMapRequest> entry = iterator.next();
            PendingMapRequest request = entry.getValue();
            if (request.queuedChunks.isEmpty() && request.activeChunks.isEmpty()) {
                // shadedColors returns a fresh array, and the heights are cloned, so the cache and
                // the packet never share the request's working arrays.
                int[] colors = shadedColors(request);
                short[] heights = request.heights.clone();
                cache.put(request.dimensionId, request.centerX, request.centerZ, request.step,
                        SAMPLE_WIDTH, SAMPLE_HEIGHT, colors, heights);
                sendSnapshot(player, request, true, colors, heights);
                // Recording the key prevents a later sync with the same tile from rebuilding it or
                // sending it again from the cache.
                demand.deliveredComplete.add(entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * The patch budget goes to required tiles first; prefetch tiles get only what remains. For
     * example, required patches of 640 and 100 samples use both packets, so no prefetch patch is
     * sent that tick.
     */
    private static void sendPartialPatches(ServerPlayer player, InteractiveMapDemand demand) {
        int packetsLeft = INTERACTIVE_MAX_PATCH_PACKETS_PER_TICK;
        int samplesLeft = INTERACTIVE_MAX_PATCH_SAMPLES_PER_TICK;
        PatchSendResult required = sendPartialPatchesForPriority(player, demand, true,
                packetsLeft, samplesLeft);
        packetsLeft -= required.packets();
        samplesLeft -= required.samples();
        if (packetsLeft <= 0 || samplesLeft <= 0) return;
        sendPartialPatchesForPriority(player, demand, false, packetsLeft, samplesLeft);
    }

    /**
     * Round-robins over this class's requests that have undrained samples, sending one patch of up
     * to 640 samples per visit, and returns the packets and samples used.
     */
    private static PatchSendResult sendPartialPatchesForPriority(ServerPlayer player,
            InteractiveMapDemand demand, boolean required, int maxPackets, int maxSamples) {
        if (maxPackets <= 0 || maxSamples <= 0) return PatchSendResult.NONE;
        // The list is rebuilt each call, so the cursor is taken modulo its current size, since the
        // set of requests changes between ticks.
        List<PendingMapRequest> requests = demand.requests.values().stream()
                .filter(candidate -> candidate.required == required && candidate.partialDirtyCount > 0)
                .toList();
        if (requests.isEmpty()) return PatchSendResult.NONE;
        int size = requests.size();
        int cursor = Math.floorMod(required ? demand.requiredPatchCursor : demand.prefetchPatchCursor, size);
        int packets = 0;
        int samples = 0;
        int emptyPasses = 0;
        // emptyPasses counts visits that yielded nothing since the last patch; a full round of
        // such visits means every listed request has drained and the loop stops.
        while (packets < maxPackets && samples < maxSamples && emptyPasses < size) {
            PendingMapRequest request = requests.get(cursor);
            cursor = (cursor + 1) % size;
            // The allowance is positive while the loop runs, so a null patch only means the
            // request drained earlier in this call.
            int allowance = Math.min(640, maxSamples - samples);
            PartialPatch patch = request.drainPartialPatch(allowance);
            if (patch == null) {
                emptyPasses++;
                continue;
            }
            ModNetworking.sendToPlayer(player, new GroundStationMapPatchS2CPacket(request.mapId,
                    request.dimensionId, request.centerX, request.centerZ, request.step,
                    SAMPLE_WIDTH, SAMPLE_HEIGHT, patch.indices(), patch.colors(), patch.heights()));
            packets++;
            samples += patch.indices().length;
            emptyPasses = 0;
        }
        // The cursor is saved per priority, so the next tick resumes with the next tile instead of
        // favoring the first tile in the list.
        if (required) demand.requiredPatchCursor = cursor;
        else demand.prefetchPatchCursor = cursor;
        return new PatchSendResult(packets, samples);
    }

    /**
     * Required tiles use the capture budget first; prefetch tiles get only the captures left over.
     */
    private static int captureReadyInteractiveChunks(ServerLevel level, InteractiveMapDemand demand,
            int maxCaptures) {
        int captured = captureReadyInteractiveChunksForPriority(level, demand, true, maxCaptures);
        if (captured < maxCaptures) {
            captured += captureReadyInteractiveChunksForPriority(level, demand, false,
                    maxCaptures - captured);
        }
        return captured;
    }

    /**
     * Visits the requests of one class that hold tickets in rotation, capturing at most one ready
     * chunk per visit, until the budget is spent or a full round finds nothing ready.
     */
    private static int captureReadyInteractiveChunksForPriority(ServerLevel level,
            InteractiveMapDemand demand, boolean required, int maxCaptures) {
        if (maxCaptures <= 0) return 0;
        List<PendingMapRequest> active = demand.requests.values().stream()
                .filter(candidate -> candidate.required == required && !candidate.activeChunks.isEmpty())
                .toList();
        if (active.isEmpty()) return 0;
        int captured = 0;
        int cursor = Math.floorMod(
                required ? demand.requiredCaptureCursor : demand.prefetchCaptureCursor, active.size());
        int misses = 0;
        // misses resets after every capture, so the loop stops only after a whole round of
        // requests without a single ready chunk.
        while (captured < maxCaptures && misses < active.size()) {
            PendingMapRequest request = active.get(cursor);
            if (captureOneReadyInteractiveChunk(level, request)) {
                captured++;
                misses = 0;
            } else {
                misses++;
            }
            cursor = (cursor + 1) % active.size();
        }
        if (required) demand.requiredCaptureCursor = cursor;
        else demand.prefetchCaptureCursor = cursor;
        return captured;
    }

    /**
     * Captures the first ticketed chunk, in admission order, that the m_7131_ lookup finds, then
     * drops that chunk's ticket and bookkeeping. Returns false if none of the request's ticketed
     * chunks is found.
     */
    private static boolean captureOneReadyInteractiveChunk(ServerLevel level, PendingMapRequest request) {
        Iterator<Long> iterator = request.activeChunks.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.next();
            ChunkPos chunk = new ChunkPos(packed);
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) continue;
            captureChunkSamples(level, request, packed);
            // The ticket is removed as soon as its chunk is sampled, so the active count drops and
            // refill can admit another chunk.
            setTicket(level, request.playerId, packed, false);
            iterator.remove();
            request.activeChunkStartedTicks.remove(packed);
            return true;
        }
        return false;
    }

    /**
     * The budget array is {captures left, probes left}, shared and mutated by both priority
     * passes; the return value is the number of captures made.
     */
    private static int captureQueuedLoadedInteractiveChunks(ServerLevel level,
            InteractiveMapDemand demand, int maxCaptures, int maxProbes) {
        if (maxCaptures <= 0 || maxProbes <= 0) return 0;
        int[] budget = { maxCaptures, maxProbes };
        captureQueuedLoadedInteractiveChunksForPriority(level, demand, true, budget);
        if (budget[0] > 0 && budget[1] > 0) {
            captureQueuedLoadedInteractiveChunksForPriority(level, demand, false, budget);
        }
        return maxCaptures - budget[0];
    }

    /**
     * Rotates through requests of one class that have queued chunks, giving each up to 16 probes
     * of the remaining probe budget per visit.
     */
    private static void captureQueuedLoadedInteractiveChunksForPriority(ServerLevel level,
            InteractiveMapDemand demand, boolean required, int[] budget) {
        List<PendingMapRequest> requests = demand.requests.values().stream()
                .filter(candidate -> candidate.required == required && !candidate.queuedChunks.isEmpty())
                .toList();
        if (requests.isEmpty()) return;
        int size = requests.size();
        int cursor = Math.floorMod(
                required ? demand.requiredQueuedCaptureCursor : demand.prefetchQueuedCaptureCursor,
                size);
        int misses = 0;
        while (budget[0] > 0 && budget[1] > 0 && misses < size) {
            PendingMapRequest request = requests.get(cursor);
            cursor = (cursor + 1) % size;
            // Probes are charged whether or not a capture happens, so the 64-probe cap bounds the
            // lookup work even when nothing is loaded.
            QueueProbeResult result = captureOneQueuedLoadedChunk(level, request,
                    Math.min(16, budget[1]));
            budget[1] -= result.probes();
            if (result.captured()) {
                budget[0]--;
                misses = 0;
            } else {
                misses++;
            }
        }
        if (required) demand.requiredQueuedCaptureCursor = cursor;
        else demand.prefetchQueuedCaptureCursor = cursor;
    }

    /**
     * Scans the request's fixed probe window from a persistent cursor and captures the first chunk
     * that is both loaded and still queued. Because the cursor keeps advancing across calls, later
     * calls continue around the window instead of re-probing the same chunks.
     */
    private static QueueProbeResult captureOneQueuedLoadedChunk(ServerLevel level,
            PendingMapRequest request, int maxProbes) {
        int probes = 0;
        // The window holds every chunk in the original queue, including chunks already captured,
        // so the limit also stops a short window from being probed twice in one call.
        int limit = Math.min(maxProbes, request.loadedProbeWindow.size());
        while (probes < limit) {
            long packed = request.loadedProbeWindow.get(request.loadedProbeCursor);
            request.loadedProbeCursor = (request.loadedProbeCursor + 1) % request.loadedProbeWindow.size();
            probes++;
            ChunkPos chunk = new ChunkPos(packed);
            // remove succeeds only if the chunk is still waiting; one already captured or
            // currently ticketed is skipped, though the probe still counts.
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null
                    || !request.queuedChunks.remove(packed)) {
                continue;
            }
            captureChunkSamples(level, request, packed);
            return new QueueProbeResult(true, probes);
        }
        return new QueueProbeResult(false, probes);
    }

    /**
     * Only requests holding tickets are checked for timeouts.
     */
    private static void requeueTimedOutInteractiveChunks(ServerLevel level,
            InteractiveMapDemand demand, long now) {
        for (PendingMapRequest request : demand.requests.values()) {
            if (request.activeChunks.isEmpty()) continue;
            requeueTimedOutInteractiveChunks(level, request, now);
        }
    }

    /**
     * Ticketed chunks older than 200 ticks lose their ticket and join the back of the queue,
     * unlike requeueActive, which puts chunks back at the front. For example, a chunk admitted at
     * tick 1000 and still unloaded at tick 1200 is requeued.
     */
    private static void requeueTimedOutInteractiveChunks(ServerLevel level,
            PendingMapRequest request, long now) {
        List<Long> retry = new ArrayList<>();
        Iterator<Long> iterator = request.activeChunks.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.next();
            // A chunk without a recorded start tick is aged from the request's last batch start.
            long started = request.activeChunkStartedTicks.getOrDefault(packed, request.batchStartedTick);
            if (now - started < BATCH_TIMEOUT_TICKS) continue;
            setTicket(level, request.playerId, packed, false);
            iterator.remove();
            request.activeChunkStartedTicks.remove(packed);
            retry.add(packed);
        }
        request.queuedChunks.addAll(retry);
    }

    /**
     * Admits the next queued chunks of the demand while the demand holds fewer than 64 tickets. A
     * loaded head chunk is sampled at once against the capture limit; an unloaded one gets a
     * ticket against the new-ticket limit. The loop stops when either limit is reached or no
     * candidate is left, and returns the number of chunks sampled directly.
     */
    private static int refillInteractiveDemand(ServerLevel level, InteractiveMapDemand demand,
            int maxNewTickets, int maxLoadedCaptures) {
        // The ticket total covers every request of the demand, so all of a player's tiles share
        // the 64-chunk ceiling.
        int activeChunks = totalActiveChunks(demand);
        int newTickets = 0;
        int loadedCaptures = 0;
        int admissionLimit = Math.max(0, maxNewTickets);
        int captureLimit = Math.max(0, maxLoadedCaptures);
        int cursor = demand.admissionCursor;
        while (activeChunks < MAX_ACTIVE_CHUNKS) {
            // Candidates are recomputed each iteration because an admission can push a request to
            // its cap or move it between tiers.
            List<PendingMapRequest> candidates = admissionCandidates(demand);
            if (candidates.isEmpty()) break;
            int index = Math.floorMod(cursor, candidates.size());
            PendingMapRequest request = candidates.get(index);
            // The rotating cursor spreads admissions across the candidates of the current tier,
            // one chunk per request per turn.
            cursor = index + 1;
            // Candidates always have a non-empty queue, so peekFirst never yields null here.
            long packed = request.queuedChunks.peekFirst();
            ChunkPos chunk = new ChunkPos(packed);
            // Reaching the capture limit ends the whole refill, including ticket admission for
            // other tiles, until the next tick.
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) {
                // Loaded chunks are captured directly, limited by the per-tick
                // capture budget.
                if (loadedCaptures >= captureLimit) break;
                request.queuedChunks.removeFirst();
                captureChunkSamples(level, request, packed);
                loadedCaptures++;
                continue;
            } else if (newTickets < admissionLimit) {
                request.queuedChunks.removeFirst();
                request.activeChunks.add(packed);
                request.activeChunkStartedTicks.put(packed, level.m_46467_());
                request.batchStartedTick = level.m_46467_();
                setTicket(level, request.playerId, packed, true);
                activeChunks++;
                newTickets++;
                continue;
            } else {
                break;
            }
        }
        // The cursor is stored raw; it is reduced modulo the candidate count on the next use.
        demand.admissionCursor = cursor;
        return loadedCaptures;
    }

    /**
     * Returns candidates from only the first non-empty tier, in this order: required tiles already
     * holding tickets, required tiles not started, prefetch tiles holding tickets, prefetch tiles
     * not started.
     */
    private static List<PendingMapRequest> admissionCandidates(InteractiveMapDemand demand) {
        List<PendingMapRequest> result = new ArrayList<>();
        // Required tiles come first; within each priority, tiles that already
        // hold tickets are preferred over tiles that have not started.
        addAdmissionCandidates(result, demand, true, true);
        if (result.isEmpty()) addAdmissionCandidates(result, demand, true, false);
        if (result.isEmpty()) addAdmissionCandidates(result, demand, false, true);
        if (result.isEmpty()) addAdmissionCandidates(result, demand, false, false);
        return result;
    }

    /**
     * A request qualifies when it has the requested class and tier, still has queued chunks, and
     * holds fewer tickets than its cap.
     */
    private static void addAdmissionCandidates(List<PendingMapRequest> out,
            InteractiveMapDemand demand, boolean required, boolean alreadyActive) {
        for (PendingMapRequest request : demand.requests.values()) {
            if (request.required != required
                    || request.queuedChunks.isEmpty()
                    || request.activeChunks.size() >= activeChunkCap(demand, request)
                    || (!request.activeChunks.isEmpty()) != alreadyActive) {
                continue;
            }
            out.add(request);
        }
    }

    private static int totalActiveChunks(InteractiveMapDemand demand) {
        int active = 0;
        for (PendingMapRequest request : demand.requests.values()) {
            active += request.activeChunks.size();
        }
        return active;
    }

    /**
     * For example, two unfinished required tiles may each hold 32 tickets, while a lone required
     * tile may hold up to 64; a prefetch tile does not reduce a required tile's cap.
     */
    private static int activeChunkCap(InteractiveMapDemand demand, PendingMapRequest request) {
        for (PendingMapRequest other : demand.requests.values()) {
            if (other == request
                    || other.required != request.required
                    || (other.queuedChunks.isEmpty() && other.activeChunks.isEmpty())) {
                continue;
            }
            // Another unfinished tile in the same priority class shares the
            // budget. A lone tile keeps the full activation budget.
            return INTERACTIVE_SHARED_TILE_ACTIVE_CHUNKS;
        }
        return MAX_ACTIVE_CHUNKS;
    }

    /**
     * Samples every chunk of the batch; captureChunkSamples itself skips any chunk the lookup
     * cannot find.
     */
    private static void captureActiveBatch(ServerLevel level, PendingMapRequest request) {
        for (long packed : request.activeChunks) captureChunkSamples(level, request, packed);
    }

    /**
     * Fills every still-unknown sample whose column falls inside the 16 by 16 chunk and queues it
     * for the partial-patch stream, together with the neighbours whose shading depends on it.
     */
    private static void captureChunkSamples(ServerLevel level, PendingMapRequest request, long packed) {
        ChunkPos chunk = new ChunkPos(packed);
        if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) return;
        // With SAMPLE_WIDTH 128 the grid spans 64 * step blocks on each side of centerX; for
        // example, centerX 0 at step 2 gives startX -128.
        int startX = request.centerX - SAMPLE_WIDTH * request.step / 2;
        int startZ = request.centerZ - SAMPLE_HEIGHT * request.step / 2;
        int chunkMinX = chunk.f_45578_ << 4;
        int chunkMinZ = chunk.f_45579_ << 4;
        // Continuing the example, chunk 0 (x 0 to 15) covers columns ceilDiv(128, 2) = 64 to
        // floorDiv(143, 2) = 71, which are world x 0 to 14.
        int minColumn = Mth.m_14045_(ceilDiv(chunkMinX - startX, request.step), 0, SAMPLE_WIDTH - 1);
        int maxColumn = Mth.m_14045_(Math.floorDiv(chunkMinX + 15 - startX, request.step), 0, SAMPLE_WIDTH - 1);
        int minRow = Mth.m_14045_(ceilDiv(chunkMinZ - startZ, request.step), 0, SAMPLE_HEIGHT - 1);
        int maxRow = Mth.m_14045_(Math.floorDiv(chunkMinZ + 15 - startZ, request.step), 0, SAMPLE_HEIGHT - 1);
        // A chunk whose range is empty after clamping contains no samples of this tile.
        if (minColumn > maxColumn || minRow > maxRow) return;
        BlockPos.MutableBlockPos surface = new BlockPos.MutableBlockPos();
        boolean regional = request.step == 4;
        for (int row = minRow; row <= maxRow; row++) {
            int z = startZ + row * request.step;
            int rowBase = row * SAMPLE_WIDTH;
            for (int column = minColumn; column <= maxColumn; column++) {
                int index = rowBase + column;
                // Only samples still at Short.MIN_VALUE are captured, so seeded or
                // already-captured samples are never overwritten by a second capture.
                if (request.heights[index] != Short.MIN_VALUE) continue;
                int x = startX + column * request.step;
                // Step-4 tiles summarize several probes per cell through the request's own scratch
                // buffers.
                if (regional) {
                    int packedColor = captureRegionalPackedColor(level, x, z, surface,
                            request.regionalProbeColors, request.regionalProbeHeights,
                            request.regionalProbeFeatures);
                    // A negative summary leaves the sample unknown, so chunkHasUnknownSamples and
                    // later captures still treat it as missing.
                    if (packedColor < 0) continue;
                    request.baseColors[index] = packedColor;
                    request.heights[index] = request.regionalProbeHeights[0];
                } else {
                    // The surface is the WORLD_SURFACE heightmap value minus one, clamped to the
                    // level's vertical range.
                    int y = Mth.m_14045_(
                            level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1,
                            level.m_141937_(), level.m_151558_() - 1);
                    surface.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(surface);
                    request.baseColors[index] = surfaceColor(level, surface, state, y);
                    request.heights[index] = (short) y;
                }
                // New samples may be queued even if they were seeded, which cannot happen here
                // because seeded samples already have a height.
                request.markPartialDirty(index, true);
                // A sample's shading reads its north and west heights, so a new height changes the
                // shade of the sample to its east and the sample to its south; seeded final colors
                // among them are left alone.
                request.markDependentPartialDirty(index);
            }
        }
    }

    /**
     * Probes each offset from the regional tables relative to the cell start, fills the caller's
     * scratch buffers with color, height and feature bits, and returns the packed summary, or -1
     * if any buffer is missing or too short.
     */
    private static int captureRegionalPackedColor(ServerLevel level, int cellStartX,
            int cellStartZ, BlockPos.MutableBlockPos surface, int[] colors, short[] heights,
            int[] features) {
        if (colors == null || heights == null || features == null
                || colors.length < REGIONAL_PROBE_X.length
                || heights.length < REGIONAL_PROBE_X.length
                || features.length < REGIONAL_PROBE_X.length) return -1;
        for (int probe = 0; probe < REGIONAL_PROBE_X.length; probe++) {
            int x = cellStartX + REGIONAL_PROBE_X[probe];
            int z = cellStartZ + REGIONAL_PROBE_Z[probe];
            int y = Mth.m_14045_(
                    level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1,
                    level.m_141937_(), level.m_151558_() - 1);
            surface.m_122178_(x, y, z);
            BlockState state = level.m_8055_(surface);
            colors[probe] = surfaceColor(level, surface, state, y);
            heights[probe] = (short) y;
            features[probe] = regionalFeatureBits(state);
        }
        // After this call the caller reads heights[0], the first probe's height, as the cell's
        // height.
        return GroundStationRegionalOverview.summarize(colors, heights, features,
                REGIONAL_PROBE_X.length);
    }

    /**
     * Adds state-dependent bits on top of the cached block bits: 4 for the fluid tag f_13131_ and
     * 8 for the block tag f_13035_, so these are computed on every call.
     */
    private static int regionalFeatureBits(BlockState state) {
        int result = REGIONAL_STATIC_FEATURE_CACHE.computeIfAbsent(
                state.m_60734_(), GroundStationMapService::regionalStaticFeatureBits);
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            result |= 4;
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            result |= 8;
        }
        return result;
    }

    /**
     * Bit 1 is set for block f_152481_ and for registry paths containing road, asphalt, pavement
     * or paved; bit 2 is set for the listed building-style path endings and fragments. A block can
     * carry both bits.
     */
    private static int regionalStaticFeatureBits(Block block) {
        int result = 0;
        if (block == Blocks.f_152481_) result |= 1;
        String path = BuiltInRegistries.f_256975_.m_7981_(block).m_135815_();
        if (path.contains("road")
                || path.contains("asphalt")
                || path.contains("pavement")
                || path.contains("paved")) {
            result |= 1;
        }
        if (path.endsWith("_planks")
                || path.contains("brick")
                || path.contains("concrete")
                || path.contains("glass")
                || path.endsWith("_slab")
                || path.endsWith("_stairs")
                || path.endsWith("_wall")
                || path.endsWith("_fence")
                || path.endsWith("_fence_gate")
                || path.contains("roof")
                || path.contains("tile")) {
            result |= 2;
        }
        return result;
    }

    /**
     * Color for one surface position, chosen in order: fluid tag f_13131_, block tag f_13035_, the
     * biome-tinted blocks listed in isBiomeGrass, and otherwise the block's map color converted by
     * the codec.
     */
    private static int surfaceColor(ServerLevel level, BlockPos position, BlockState state, int surfaceY) {
        Biome biome = level.m_204166_(position).m_203334_();
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            int color = biome.m_47560_();
            int floorY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR,
                    position.m_123341_(), position.m_123343_()) - 1;
            // Depth is the surface height above the OCEAN_FLOOR heightmap minus one. The scale is
            // 1.02 - 0.018 per block, clamped to 0.55..1.02; for example, depth 10 gives 0.84, so
            // a channel of 200 becomes 168, and any depth of 27 or more hits the 0.55 floor.
            int depth = Math.max(0, surfaceY - floorY);
            return scaleColor(color, Mth.m_14008_(1.02 - depth * 0.018, 0.55, 1.02));
        }
        if (state.m_204336_(BlockTags.f_13035_)) return biome.m_47542_() & 0xFFFFFF;
        // These blocks take the biome color at their x/z, masked to 24 bits.
        if (isBiomeGrass(state)) return biome.m_47464_(position.m_123341_(), position.m_123343_()) & 0xFFFFFF;
        // The NORMAL brightness value of the map color goes through abgrToRgb to match the RGB
        // colors of the other branches.
        MapColor mapColor = state.m_284242_(level, position);
        int color = mapColor.m_284280_(MapColor.Brightness.NORMAL);
        return GroundStationMapColorCodec.abgrToRgb(color);
    }

    private static boolean isBiomeGrass(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_);
    }


    /**
     * Sends a full 128 by 64 snapshot of the given arrays; the complete flag is passed through as
     * given.
     */
    private static void sendSnapshot(ServerPlayer player, PendingMapRequest request, boolean complete,
            int[] colors, short[] heights) {
        ModNetworking.sendToPlayer(player, new GroundStationMapDataS2CPacket(request.mapId,
                request.dimensionId, request.centerX, request.centerZ, request.step,
                SAMPLE_WIDTH, SAMPLE_HEIGHT, colors, heights, complete));
    }

    /**
     * Sends a cached tile with the cache's own dimensions and arrays, always flagged complete,
     * under the demand's map id.
     */
    private static void sendCachedSnapshot(ServerPlayer player, UUID mapId,
            GroundStationMapCacheSavedData.CachedTile cached) {
        ModNetworking.sendToPlayer(player, new GroundStationMapDataS2CPacket(mapId,
                cached.dimension(), cached.centerX(), cached.centerZ(), cached.sampleStep(),
                cached.width(), cached.height(), cached.colors(), cached.heights(), true));
    }


    /**
     * Shades a copy of the base colors. Unknown samples and samples seeded as final colors keep
     * their base value, so the request's baseColors stay unshaded for later patches.
     */
    private static int[] shadedColors(PendingMapRequest request) {
        int[] colors = request.baseColors.clone();
        for (int row = 0; row < SAMPLE_HEIGHT; row++) {
            for (int column = 0; column < SAMPLE_WIDTH; column++) {
                int index = row * SAMPLE_WIDTH + column;
                if (colors[index] < 0
                        || request.heights[index] == Short.MIN_VALUE
                        || request.seededFinalColors[index]) {
                    continue;
                }
                colors[index] = shadedColorAt(request, index);
            }
        }
        return colors;
    }

    /**
     * Returns -1 for an out-of-range index or an unknown sample, the stored color for a seeded
     * final color, and otherwise the sample shaded against its north and west heights.
     */
    private static int shadedColorAt(PendingMapRequest request, int index) {
        if (index < 0 || index >= request.baseColors.length || request.baseColors[index] < 0
                || request.heights[index] == Short.MIN_VALUE) {
            return -1;
        }
        if (request.seededFinalColors[index]) return request.baseColors[index];
        int row = index / SAMPLE_WIDTH;
        int column = index % SAMPLE_WIDTH;
        int height = request.heights[index];
        int north = row > 0 ? request.heights[index - SAMPLE_WIDTH]
                : Short.MIN_VALUE;
        int west = column > 0 ? request.heights[index - 1]
                : Short.MIN_VALUE;
        return shadeSurfaceColor(request.baseColors[index], height, north, west);
    }

    /**
     * A neighbour higher than this sample brightens it and a lower one darkens it. For example,
     * height 70 with north 72 and west 69 gives 1 + 0.06 - 0.02 = 1.04, while height 80 with north
     * 70 gives 0.7; the result is clamped to 0.58..1.18 and only the RGB part of the base color
     * changes.
     */
    private static int shadeSurfaceColor(int baseColor, int height, int north, int west) {
        double light = 1.0;
        if (north != Short.MIN_VALUE) {
            light += (north - height) * 0.03;
        }
        if (west != Short.MIN_VALUE) {
            light += (west - height) * 0.02;
        }
        int shadedRgb = scaleColor(
                GroundStationRegionalOverview.rgb(baseColor),
                Mth.m_14008_(light, 0.58, 1.18));
        return GroundStationRegionalOverview.replaceRgb(baseColor, shadedRgb);
    }

    /**
     * Scales each 8-bit channel with rounding and clamps it to 0..255; the result holds only the
     * 24 RGB bits, so a channel of 100 at scale 1.04 becomes 104.
     */
    private static int scaleColor(int color, double scale) {
        int red = Mth.m_14045_((int) Math.round(((color >> 16) & 0xFF) * scale), 0, 255);
        int green = Mth.m_14045_((int) Math.round(((color >> 8) & 0xFF) * scale), 0, 255);
        int blue = Mth.m_14045_((int) Math.round((color & 0xFF) * scale), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns true for an empty batch, and false as soon as one batch chunk cannot be found.
     */
    private static boolean isActiveBatchLoaded(ServerLevel level, PendingMapRequest request) {
        for (long packed : request.activeChunks) {
            ChunkPos chunk = new ChunkPos(packed);
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) return false;
        }
        return true;
    }

    /**
     * Integer ceiling division through floorDiv. For example, ceilDiv(7, 2) = -floorDiv(-7, 2) = 4
     * and ceilDiv(-7, 2) = -floorDiv(7, 2) = -3.
     */
    private static int ceilDiv(int value, int divisor) {
        return -Math.floorDiv(-value, divisor);
    }

    /**
     * Uses the same column and row mapping as captureChunkSamples and reports whether any mapped
     * sample is still unknown; a null or too-short heights array counts as unknown.
     */
    private static boolean chunkHasUnknownSamples(int chunkX, int chunkZ, int startX, int startZ,
            int step, short[] knownHeights) {
        int chunkMinX = chunkX << 4;
        int chunkMinZ = chunkZ << 4;
        int minColumn = Mth.m_14045_(ceilDiv(chunkMinX - startX, step), 0, SAMPLE_WIDTH - 1);
        int maxColumn = Mth.m_14045_(Math.floorDiv(chunkMinX + 15 - startX, step), 0, SAMPLE_WIDTH - 1);
        int minRow = Mth.m_14045_(ceilDiv(chunkMinZ - startZ, step), 0, SAMPLE_HEIGHT - 1);
        int maxRow = Mth.m_14045_(Math.floorDiv(chunkMinZ + 15 - startZ, step), 0, SAMPLE_HEIGHT - 1);
        if (minColumn > maxColumn || minRow > maxRow) return false;
        for (int row = minRow; row <= maxRow; row++) {
            int rowBase = row * SAMPLE_WIDTH;
            for (int column = minColumn; column <= maxColumn; column++) {
                int index = rowBase + column;
                if (knownHeights == null || index >= knownHeights.length
                        || knownHeights[index] == Short.MIN_VALUE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists, in chunk coordinates, only the chunks covering this tile that still have unknown
     * samples, nearest to the center chunk first, so captures grow outward from the middle.
     */
    private static List<Long> createOrderedChunkWindow(int centerX, int centerZ, int step,
            short[] knownHeights) {
        int startX = centerX - SAMPLE_WIDTH * step / 2;
        int startZ = centerZ - SAMPLE_HEIGHT * step / 2;
        // lastX and lastZ are the world positions of the final column and row; chunk bounds come
        // from these, not from the far edge of the last step.
        int lastX = startX + (SAMPLE_WIDTH - 1) * step;
        int lastZ = startZ + (SAMPLE_HEIGHT - 1) * step;
        int minChunkX = SectionPos.m_123171_(startX);
        int maxChunkX = SectionPos.m_123171_(lastX);
        int minChunkZ = SectionPos.m_123171_(startZ);
        int maxChunkZ = SectionPos.m_123171_(lastZ);
        int centerChunkX = SectionPos.m_123171_(centerX);
        int centerChunkZ = SectionPos.m_123171_(centerZ);
        List<Long> chunks = new ArrayList<>(Math.max(1, (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1)));
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks whose samples were all seeded from the cache are never queued, so a fully
                // seeded request starts with an empty queue and finishes on its first check.
                if (chunkHasUnknownSamples(chunkX, chunkZ, startX, startZ, step, knownHeights)) {
                    chunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
                }
            }
        }
        // Sorting by squared chunk distance is stable, so chunks at equal distance keep their
        // x-then-z insertion order.
        chunks.sort(Comparator.comparingInt(packed -> {
            ChunkPos chunk = new ChunkPos(packed);
            int dx = chunk.f_45578_ - centerChunkX;
            int dz = chunk.f_45579_ - centerChunkZ;
            return dx * dx + dz * dz;
        }));
        return chunks;
    }

    /**
     * Takes up to maxChunks chunks from the front of the queue; loaded chunks are sampled
     * immediately and the rest get tickets. Loaded chunks still count toward the batch size, so a
     * batch of two loaded chunks takes no tickets at all.
     */
    private static void startNextBatch(ServerLevel level, PendingMapRequest request, int maxChunks) {
        request.activeChunks.clear();
        request.activeChunkStartedTicks.clear();
        int processed = 0;
        // Even a non-positive maxChunks takes one chunk, so a batch always makes progress.
        int boundedMax = Math.max(1, maxChunks);
        while (!request.queuedChunks.isEmpty() && processed < boundedMax) {
            long packed = request.queuedChunks.removeFirst();
            processed++;
            ChunkPos chunk = new ChunkPos(packed);
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) {
                captureChunkSamples(level, request, packed);
                continue;
            }
            request.activeChunks.add(packed);
            request.activeChunkStartedTicks.put(packed, level.m_46467_());
            setTicket(level, request.playerId, packed, true);
        }
        // The batch start is reset even when no ticket was added, and tickPrewarm ages the batch
        // from this tick.
        request.batchStartedTick = level.m_46467_();
    }

    /**
     * Adds or removes a full-chunk ticket for one packed chunk; removal only matches an add made
     * with the same owner.
     */
    private static void setTicket(ServerLevel level, UUID owner, long packed, boolean add) {
        ChunkPos chunk = new ChunkPos(packed);
        if (add) {
            level.m_7726_().addRegionTicket(MAP_TICKET, chunk, FULL_CHUNK_TICKET_DISTANCE, owner, false);
        } else {
            level.m_7726_().removeRegionTicket(MAP_TICKET, chunk, FULL_CHUNK_TICKET_DISTANCE, owner, false);
        }
    }

    /**
     * Server-level convenience that resolves the demand's level and does nothing if the server or
     * level is gone.
     */
    private static void releaseActive(MinecraftServer server, InteractiveMapDemand demand) {
        if (server == null) return;
        ServerLevel level = server.m_129880_(demand.dimension);
        if (level != null) releaseActive(level, demand);
    }

    private static void releaseActive(ServerLevel level, InteractiveMapDemand demand) {
        for (PendingMapRequest request : demand.requests.values()) releaseActive(level, request);
    }

    private static void releaseActive(MinecraftServer server, PendingMapRequest request) {
        if (server == null) return;
        ServerLevel level = server.m_129880_(request.dimension);
        if (level != null) {
            releaseActive(level, request);
        }
    }

    /**
     * Removes every ticket the request holds under its current owner and clears its active
     * bookkeeping; queued chunks are left untouched.
     */
    private static void releaseActive(ServerLevel level, PendingMapRequest request) {
        for (long packed : request.activeChunks) setTicket(level, request.playerId, packed, false);
        request.activeChunks.clear();
        request.activeChunkStartedTicks.clear();
    }

    /**
     * Static state outlives a server instance in the same JVM, so every map is cleared so that a
     * later server starts without stale demands, scans or dirty tiles.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_REQUEST.clear();
        PENDING.clear();
        PREWARM.clear();
        TERRAIN_REFRESH.clear();
    }

    /**
     * Working state for building one tile: samples captured so far, the chunks still to visit, the
     * chunks holding tickets, and a FIFO of samples waiting to be sent as partial patches. It is
     * used both by player demands and by prewarm scans.
     */
    private static final class PendingMapRequest {
        /**
         * Ticket owner for every chunk this request admits; it is the map id for a prewarm scan
         * and becomes the player's id once a demand adopts the scan.
         */
        private UUID playerId;
        private final UUID mapId;
        private final BlockPos stationPos;
        private final net.minecraft.resources.ResourceKey<Level> dimension;
        private final String dimensionId;
        private final int centerX;
        private final int centerZ;
        private final int step;
        /**
         * Base colors are -1 while unknown and heights are Short.MIN_VALUE while unknown; capture
         * fills them together.
         */
        private final int[] baseColors = new int[SAMPLE_WIDTH * SAMPLE_HEIGHT];
        private final short[] heights = new short[SAMPLE_WIDTH * SAMPLE_HEIGHT];
        /**
         * Marks samples seeded from the cache whose stored color is already final and must not be
         * shaded again.
         */
        private final boolean[] seededFinalColors = new boolean[SAMPLE_WIDTH * SAMPLE_HEIGHT];
        /**
         * Scratch buffers for step-4 regional probes, reused on every capture of this request.
         */
        private final int[] regionalProbeColors = new int[REGIONAL_PROBE_X.length];
        private final short[] regionalProbeHeights = new short[REGIONAL_PROBE_X.length];
        private final int[] regionalProbeFeatures = new int[REGIONAL_PROBE_X.length];
        /**
         * Chunks still to visit, in center-out order; requeued chunks go to the front or the back
         * depending on the path that requeued them.
         */
        private final java.util.ArrayDeque<Long> queuedChunks;
        /** Immutable probe order for finding queued chunks that are already loaded. */
        private final List<Long> loadedProbeWindow;
        /**
         * Position in loadedProbeWindow where the next loaded-chunk probe starts.
         */
        private int loadedProbeCursor;
        /**
         * Insertion order decides which ready chunk captureOneReadyInteractiveChunk takes first.
         */
        private final Set<Long> activeChunks = new LinkedHashSet<>();
        private final Map<Long, Long> activeChunkStartedTicks = new HashMap<>();
        /**
         * Tick of the most recent admission or batch start; it is the fallback start time when a
         * chunk has no entry of its own.
         */
        private long batchStartedTick;
        /**
         * Ring buffer of sample indices waiting for a partial patch. Because partialDirty lets
         * each index in only once, the count never exceeds the 8192 slots, so the tail cannot
         * overrun the head.
         */
        private final boolean[] partialDirty = new boolean[SAMPLE_WIDTH * SAMPLE_HEIGHT];
        private final int[] partialDirtyQueue = new int[SAMPLE_WIDTH * SAMPLE_HEIGHT];
        private int partialDirtyHead;
        private int partialDirtyTail;
        private int partialDirtyCount;
        /**
         * Whether the tile is currently required by its demand; synchronizeInteractiveDemand
         * rewrites it on every request.
         */
        private boolean required;

        private boolean matches(String dimensionId, int centerX, int centerZ, int step) {
            return this.dimensionId.equals(dimensionId)
                    && this.centerX == centerX
                    && this.centerZ == centerZ
                    && this.step == step;
        }

        /**
         * Only the ticket owner changes; any held tickets must already have been released under
         * the old owner, as takeMatchingPrewarm does.
         */
        private void promoteToPlayer(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * Copies compatible samples from the persistent cache into this request's arrays and
         * queues every sample seeded as a final color for partial patches, so the client sees them
         * before new chunks are captured.
         */
        private void seedFromPersistentCache(GroundStationMapCacheSavedData cache) {
            if (cache == null) return;
            int seeded = cache.seedCompatibleSamples(dimensionId, centerX, centerZ, step,
                    SAMPLE_WIDTH, SAMPLE_HEIGHT, baseColors, heights, seededFinalColors);
            if (seeded <= 0) return;
            // Seeded samples are streamed to the client through bounded partial patches.
            for (int index = 0; index < seededFinalColors.length; index++) {
                if (seededFinalColors[index]) markPartialDirty(index, true);
            }
        }

        /**
         * Queues a known sample at most once until it is drained. Unknown samples are ignored, and
         * seeded final colors are ignored unless allowSeeded is set.
         */
        private void markPartialDirty(int index, boolean allowSeeded) {
            if (index < 0 || index >= partialDirty.length || partialDirty[index]
                    || baseColors[index] < 0
                    || heights[index] == Short.MIN_VALUE
                    || (!allowSeeded && seededFinalColors[index])) {
                return;
            }
            partialDirty[index] = true;
            partialDirtyQueue[partialDirtyTail] = index;
            partialDirtyTail = (partialDirtyTail + 1) % partialDirtyQueue.length;
            partialDirtyCount++;
        }

        /**
         * The samples to the east and south are the ones whose shading reads this sample's height,
         * so they are re-sent with their new shade.
         */
        private void markDependentPartialDirty(int sourceIndex) {
            int row = sourceIndex / SAMPLE_WIDTH;
            int column = sourceIndex % SAMPLE_WIDTH;
            if (column + 1 < SAMPLE_WIDTH) markPartialDirty(sourceIndex + 1, false);
            if (row + 1 < SAMPLE_HEIGHT) markPartialDirty(sourceIndex + SAMPLE_WIDTH, false);
        }

        /**
         * Drains up to maxSamples indices in FIFO order with their current shaded colors and
         * heights, clearing their flags so they can be queued again; it returns null when nothing
         * can be drained.
         */
        private PartialPatch drainPartialPatch(int maxSamples) {
            int count = Math.min(Math.max(0, maxSamples), partialDirtyCount);
            if (count <= 0) return null;
            int[] indices = new int[count];
            int[] colors = new int[count];
            short[] heights = new short[count];
            for (int offset = 0; offset < count; offset++) {
                int index = partialDirtyQueue[partialDirtyHead];
                partialDirtyHead = (partialDirtyHead + 1) % partialDirtyQueue.length;
                partialDirtyCount--;
                partialDirty[index] = false;
                indices[offset] = index;
                colors[offset] = shadedColorAt(this, index);
                heights[offset] = this.heights[index];
            }
            return new PartialPatch(indices, colors, heights);
        }

        /**
         * Construction order matters: arrays are set to unknown, then seeded from the cache, and
         * only then is the chunk window built, so it can leave out chunks whose samples are all
         * seeded.
         */
        private PendingMapRequest(UUID playerId, UUID mapId, BlockPos stationPos,
                net.minecraft.resources.ResourceKey<Level> dimension, String dimensionId,
                int centerX, int centerZ, int step, GroundStationMapCacheSavedData cache) {
            this.playerId = playerId;
            this.mapId = mapId;
            this.stationPos = stationPos;
            this.dimension = dimension;
            this.dimensionId = dimensionId;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.step = step;
            Arrays.fill(baseColors, -1);
            Arrays.fill(heights, Short.MIN_VALUE);
            seedFromPersistentCache(cache);
            this.queuedChunks = new java.util.ArrayDeque<>(
                    createOrderedChunkWindow(centerX, centerZ, step, this.heights));
            // The probe window is an unmodifiable snapshot of the initial queue and does not
            // shrink as chunks are captured.
            this.loadedProbeWindow = List.copyOf(this.queuedChunks);
        }
    }

    /**
     * Identifies a queued prewarm by dimension and station position, so the same station is never
     * queued twice.
     */
    private record PrewarmKey(ResourceKey<Level> dimension, BlockPos stationPos) {
    }

    /**
     * One queued prewarm: the scan and the earliest tick at which it may start its next batch.
     */
    private static final class PrewarmTask {
        private final PendingMapRequest scan;
        private long nextBatchTick;

        private PrewarmTask(PendingMapRequest scan, long nextBatchTick) {
            this.scan = scan;
            this.nextBatchTick = nextBatchTick;
        }
    }

    /**
     * Result of one loaded-chunk probe run: whether a chunk was captured, and how many probes it
     * cost.
     */
    private record QueueProbeResult(boolean captured, int probes) {
    }

    /**
     * Packets and samples a priority pass sent; NONE is returned when it had no budget or no work.
     */
    private record PatchSendResult(int packets, int samples) {
        private static final PatchSendResult NONE = new PatchSendResult(0, 0);
    }

    private record PartialPatch(int[] indices, int[] colors, short[] heights) {
    }

    /**
     * Key for one tile: dimension id string, snapped center and step. It is shared by demands,
     * prewarm matching, the terrain-refresh queue and cache lookups.
     */
    private record TerrainTileKey(String dimension, int centerX, int centerZ, int sampleStep) {
        private static TerrainTileKey of(PendingMapRequest request) {
            return new TerrainTileKey(request.dimensionId, request.centerX,
                    request.centerZ, request.step);
        }
    }

    /**
     * A cached tile waiting in a demand's send queue, together with the key used to prune and
     * deduplicate it.
     */
    private record CachedTileResponse(
            TerrainTileKey key,
            GroundStationMapCacheSavedData.CachedTile cached
    ) {
    }

    /**
     * Per-player state for one station: the requests still being built, and the keys demanded,
     * required, delivered complete and queued from the cache. It also holds the revision of the
     * last accepted request, the first-admission flag and the round-robin cursors for each pass
     * and priority.
     */
    private static final class InteractiveMapDemand {
        private final UUID playerId;
        private final UUID mapId;
        private final BlockPos stationPos;
        private final ResourceKey<Level> dimension;
        private final String dimensionId;
        private final LinkedHashMap<TerrainTileKey, PendingMapRequest> requests = new LinkedHashMap<>();
        /**
         * demandedKeys and requiredKeys mirror the last accepted request and decide whether a
         * queued cached response is still worth sending and which priority it gets.
         */
        private final LinkedHashSet<TerrainTileKey> demandedKeys = new LinkedHashSet<>();
        private final LinkedHashSet<TerrainTileKey> requiredKeys = new LinkedHashSet<>();
        /**
         * Tiles already sent complete; they are skipped on later syncs until terrain work cancels
         * them.
         */
        private final LinkedHashSet<TerrainTileKey> deliveredComplete = new LinkedHashSet<>();
        private final LinkedHashSet<TerrainTileKey> queuedCachedKeys = new LinkedHashSet<>();
        private final ArrayDeque<CachedTileResponse> cachedResponses = new ArrayDeque<>();
        private long revision;
        /**
         * True only until the first refill after the demand is created.
         */
        private boolean initialAdmissionPending = true;
        /**
         * Each cursor is saved between ticks and reduced modulo the current list size when it is
         * used.
         */
        private int admissionCursor;
        private int requiredCaptureCursor;
        private int prefetchCaptureCursor;
        private int requiredQueuedCaptureCursor;
        private int prefetchQueuedCaptureCursor;
        private int requiredPatchCursor;
        private int prefetchPatchCursor;

        private InteractiveMapDemand(UUID playerId, UUID mapId, BlockPos stationPos,
                ResourceKey<Level> dimension, String dimensionId, long revision) {
            this.playerId = playerId;
            this.mapId = mapId;
            this.stationPos = stationPos;
            this.dimension = dimension;
            this.dimensionId = dimensionId;
            this.revision = revision;
        }

        /**
         * Compares map id, station position, dimension key and dimension id; any difference makes
         * requestDemand discard the demand.
         */
        private boolean matchesContext(UUID mapId, BlockPos stationPos,
                ResourceKey<Level> dimension, String dimensionId) {
            return this.mapId.equals(mapId)
                    && this.stationPos.equals(stationPos)
                    && this.dimension.equals(dimension)
                    && this.dimensionId.equals(dimensionId);
        }
    }

    /**
     * Pending terrain changes for one tile. Too many dirty samples switch the
     * tile to a full invalidation instead of an in-place patch.
     */
    private static final class DirtyTerrainTile {
        /**
         * Insertion-ordered set of sample indices changed since the tile was queued; it is emptied
         * once the tile overflows.
         */
        private final LinkedHashSet<Integer> sampleIndices = new LinkedHashSet<>();
        /**
         * Never updated after construction, which bounds how long continuous changes can postpone
         * a refresh.
         */
        private final long firstDirtyTick;
        private long lastDirtyTick;
        private boolean forceFullInvalidation;

        private DirtyTerrainTile(long now) {
            this.firstDirtyTick = now;
            this.lastDirtyTick = now;
        }

        /**
         * Every mark extends the quiet period, even after overflow. For example, the 2049th
         * distinct index clears the set and forces a full invalidation.
         */
        private void mark(int sampleIndex, long now) {
            this.lastDirtyTick = now;
            if (forceFullInvalidation) return;
            sampleIndices.add(sampleIndex);
            if (sampleIndices.size() > TERRAIN_REFRESH_MAX_DIRTY_SAMPLES_PER_TILE) {
                sampleIndices.clear();
                forceFullInvalidation = true;
            }
        }

        /**
         * Ready once the tile has been quiet for the debounce period, or once the coalesce limit
         * since its first mark has passed.
         */
        private boolean ready(long now) {
            return now - lastDirtyTick >= TERRAIN_REFRESH_DEBOUNCE_TICKS
                    || now - firstDirtyTick >= TERRAIN_REFRESH_MAX_COALESCE_TICKS;
        }
    }

    /**
     * consumed false means the tile stays queued and the caller stops that level's pass; packets
     * and samples are what the refresh spent.
     */
    private record TerrainRefreshResult(boolean consumed, int packets, int samples) {
        private static final TerrainRefreshResult DEFERRED = new TerrainRefreshResult(false, 0, 0);
        private static final TerrainRefreshResult CONSUMED_EMPTY = new TerrainRefreshResult(true, 0, 0);
    }
}
