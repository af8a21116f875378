/*
 * Keeps the client's cache of ground station map snapshots. It holds the latest snapshot for each
 * station and an access-ordered cache of tiles per station, keyed by dimension, tile center and
 * sample step. apply copies each incoming snapshot into both caches and trims them to 128 tiles
 * per station and 16 stations. Lookups try the exact tile first and fall back to the latest
 * snapshot or another step. Content revisions mark changes to individual snapshots, and the
 * invalidation revision marks removals, so renderers can detect both.
 */
package net.vallavia.mhwarfare.modules.drones.client.groundstation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapTiles;

public final class GroundStationMapClientState {
    /**
     * Most recently applied snapshot for each station; it is the same object stored in that
     * station's tile cache.
     */
    private static final Map<UUID, MapSnapshot> LATEST = new HashMap<>();
    /**
     * Access order (the third argument true) puts the least recently used station first, which is
     * the one trimStationCaches removes.
     */
    private static final LinkedHashMap<UUID, LinkedHashMap<TileKey, MapSnapshot>> TILES = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * With 128 tiles for each of 16 stations, at most 2048 snapshots stay cached.
     */
    private static final int MAX_CACHED_TILES_PER_STATION = 128;
    private static final int MAX_CACHED_STATIONS = 16;
    /**
     * Bumped only when cached tiles are removed or cleared, never when tiles are added or
     * refreshed.
     */
    private static long invalidationRevision;
    private static long nextContentRevision;
    /**
     * Weak keys let an entry disappear once its snapshot is no longer reachable. Record equality
     * compares the array fields by reference, so two copies with separate arrays are separate
     * keys.
     */
    private static final Map<MapSnapshot, Long> CONTENT_REVISIONS = new WeakHashMap<>();

    public static void markContentChanged(MapSnapshot snapshot) {
        // Pre-increment makes the first revision 1, so 0 from contentRevision means the snapshot
        // was never marked.
        CONTENT_REVISIONS.put(snapshot, ++nextContentRevision);
    }

    public static long contentRevision(MapSnapshot snapshot) {
        return CONTENT_REVISIONS.getOrDefault(snapshot, 0L);
    }

    private GroundStationMapClientState() {
    }

    public static void apply(UUID mapId, MapSnapshot snapshot) {
        // Copying the arrays keeps the caller's later changes out of the cache, since
        // applyTerrainRefresh changes cached arrays in place.
        MapSnapshot copy = snapshot.safeCopy();
        markContentChanged(copy);
        LATEST.put(mapId, copy);
        LinkedHashMap<TileKey, MapSnapshot> tiles = TILES.computeIfAbsent(mapId,
                ignored -> new LinkedHashMap<>(MAX_CACHED_TILES_PER_STATION, 0.75F, true));
        // A snapshot with the same dimension, center and step replaces the older tile.
        tiles.put(TileKey.of(copy), copy);
        // Removes from the front, which access order makes the least recently read or written
        // tile.
        while (tiles.size() > MAX_CACHED_TILES_PER_STATION) {
            TileKey eldest = tiles.keySet().iterator().next();
            tiles.remove(eldest);
        }
        trimStationCaches();
    }

    public static MapSnapshot get(UUID mapId) {
        // Touching the station keeps it recent in the access-ordered cache.
        TILES.get(mapId);
        return LATEST.getOrDefault(mapId, MapSnapshot.EMPTY);
    }

    /**
     * Maps the world point to its tile center at the given step and returns that exact tile.
     * Otherwise it returns the latest snapshot only if it is in the same dimension and covers the
     * point, and EMPTY if it does not.
     */
    public static MapSnapshot get(UUID mapId, String dimension, int worldX, int worldZ, int sampleStep) {
        int centerX = GroundStationMapTiles.tileCenterX(worldX, sampleStep);
        int centerZ = GroundStationMapTiles.tileCenterZ(worldZ, sampleStep);
        MapSnapshot exact = getExact(mapId, dimension, centerX, centerZ, sampleStep);
        if (exact != null) return exact;
        MapSnapshot latest = get(mapId);
        return latest.dimension().equals(dimension)
                && GroundStationMapTiles.contains(latest.centerX(), latest.centerZ(), latest.sampleStep(), worldX, worldZ)
                ? latest : MapSnapshot.EMPTY;
    }

    /**
     * Returns null rather than EMPTY when absent; both map reads also refresh station and tile
     * recency.
     */
    public static MapSnapshot getExact(UUID mapId, String dimension, int tileCenterX, int tileCenterZ, int sampleStep) {
        LinkedHashMap<TileKey, MapSnapshot> tiles = TILES.get(mapId);
        if (tiles == null) return null;
        return tiles.get(new TileKey(dimension, tileCenterX, tileCenterZ, sampleStep));
    }

    public static boolean hasCompleteTile(UUID mapId, String dimension, int tileCenterX, int tileCenterZ, int sampleStep) {
        MapSnapshot snapshot = getExact(mapId, dimension, tileCenterX, tileCenterZ, sampleStep);
        return snapshot != null && snapshot.complete();
    }

    /**
     * Removes the key from every station's cache and drops the latest snapshot of each station
     * that held it, even when that latest snapshot was a different tile.
     */
    public static void invalidateTile(String dimension, int tileCenterX, int tileCenterZ, int sampleStep) {
        TileKey key = new TileKey(dimension, tileCenterX, tileCenterZ, sampleStep);
        boolean changed = false;
        for (Map.Entry<UUID, LinkedHashMap<TileKey, MapSnapshot>> entry : TILES.entrySet()) {
            if (entry.getValue().remove(key) != null) {
                LATEST.remove(entry.getKey());
                changed = true;
            }
        }
        if (changed) invalidationRevision++;
    }

    /** Writes changed samples into every cached tile of matching key and size. */
    public static void applyTerrainRefresh(String dimension, int tileCenterX, int tileCenterZ,
                                           int sampleStep, int width, int height,
                                           int[] indices, int[] colors, short[] heights) {
        if (indices == null || colors == null || heights == null || width <= 0 || height <= 0) return;
        // A null dimension becomes an empty string so the key can still be built and compared.
        TileKey key = new TileKey(dimension == null ? "" : dimension, tileCenterX, tileCenterZ, sampleStep);
        // Only as many updates as the shortest array holds are applied; for example, 10 indices, 8
        // colors and 9 heights apply 8.
        int count = Math.min(indices.length, Math.min(colors.length, heights.length));
        if (count <= 0) return;
        for (Map.Entry<UUID, LinkedHashMap<TileKey, MapSnapshot>> stationEntry : TILES.entrySet()) {
            MapSnapshot snapshot = stationEntry.getValue().get(key);
            // Tiles of another size are skipped, because the sample indices assume a width by
            // height grid.
            if (snapshot == null
                    || snapshot.width() != width
                    || snapshot.height() != height
                    || snapshot.colors().length < width * height
                    || snapshot.heights().length < width * height) continue;
            for (int offset = 0; offset < count; offset++) {
                int sampleIndex = indices[offset];
                // Out-of-range indices are ignored one by one instead of ending the whole update.
                if (sampleIndex < 0 || sampleIndex >= width * height) continue;
                // This writes into the cached arrays in place, so the latest snapshot changes too
                // whenever it is this same object.
                snapshot.colors()[sampleIndex] = colors[offset];
                snapshot.heights()[sampleIndex] = heights[offset];
            }
            // A new content revision makes renderers that cache by revision rebuild this tile.
            GroundStationMapClientState.markContentChanged(snapshot);
        }
    }

    public static void clear() {
        // Returns early when both caches are empty, so clearing twice does not bump the
        // invalidation revision again.
        if (LATEST.isEmpty() && TILES.isEmpty()) return;
        CONTENT_REVISIONS.clear();
        LATEST.clear();
        TILES.clear();
        invalidationRevision++;
    }

    public static long invalidationRevision() {
        return invalidationRevision;
    }

    /**
     * Evicts least recently used stations, with their latest snapshots, until 16 remain.
     */
    private static void trimStationCaches() {
        boolean changed = false;
        while (TILES.size() > MAX_CACHED_STATIONS) {
            UUID eldest = TILES.keySet().iterator().next();
            TILES.remove(eldest);
            LATEST.remove(eldest);
            changed = true;
        }
        if (changed) invalidationRevision++;
    }

    public static List<MapSnapshot> tilesForRender(UUID mapId, String dimension, int preferredStep) {
        return tilesForRender(mapId, dimension, preferredStep, true);
    }

    /**
     * Returns the cached tiles of the dimension at the preferred sample step,
     * plus those at the nearest other step (the coarser one on a tie).
     * Finer fallback steps are only considered when allowed.
     */
    public static List<MapSnapshot> tilesForRender(
            UUID mapId, String dimension, int preferredStep, boolean allowFinerFallback) {
        LinkedHashMap<TileKey, MapSnapshot> tiles = TILES.get(mapId);
        if (tiles == null || tiles.isEmpty()) return List.of();

        // Integer.MIN_VALUE marks that no fallback step has been chosen yet.
        int fallbackStep = Integer.MIN_VALUE;
        int fallbackDistance = Integer.MAX_VALUE;
        for (MapSnapshot snapshot : tiles.values()) {
            if (!snapshot.dimension().equals(dimension)
                    || snapshot.sampleStep() == preferredStep
                    || !allowFinerFallback && snapshot.sampleStep() < preferredStep) {
                continue;
            }
            // For example, with preferred step 4 and cached steps 8 and 16, step 8 wins with
            // distance 4.
            int distance = Math.abs(snapshot.sampleStep() - preferredStep);
            if (distance < fallbackDistance
                    || distance == fallbackDistance
                    && (fallbackStep == Integer.MIN_VALUE || snapshot.sampleStep() < fallbackStep)) {
                fallbackStep = snapshot.sampleStep();
                fallbackDistance = distance;
            }
        }

        // Keeps every tile of the dimension at either chosen step; when no fallback was found,
        // only the preferred step matches.
        List<MapSnapshot> result = new java.util.ArrayList<>();
        for (MapSnapshot snapshot : tiles.values()) {
            if (!snapshot.dimension().equals(dimension)
                    || snapshot.sampleStep() != preferredStep && snapshot.sampleStep() != fallbackStep) {
                continue;
            }
            result.add(snapshot);
        }
        // Coarse terrain first, fine terrain last.  The fine tile overlaps
        // the coarse context and therefore remains visible in its own area.
        result.sort(java.util.Comparator.comparingInt(MapSnapshot::sampleStep).reversed());
        return result;
    }

    /**
     * Tries the tile chosen by get at the preferred step. If that has no sample, it uses the
     * cached tile of the dimension with the smallest step that covers the point, and returns
     * Integer.MIN_VALUE when none has a height there.
     */
    public static int heightAt(UUID mapId, String dimension, int worldX, int worldZ, int preferredStep) {
        MapSnapshot preferred = get(mapId, dimension, worldX, worldZ, preferredStep);
        int height = heightAt(preferred, worldX, worldZ);
        if (height != Integer.MIN_VALUE) return height;
        LinkedHashMap<TileKey, MapSnapshot> tiles = TILES.get(mapId);
        if (tiles == null) return Integer.MIN_VALUE;
        MapSnapshot best = null;
        for (MapSnapshot snapshot : tiles.values()) {
            if (snapshot.dimension().equals(dimension)
                    && GroundStationMapTiles.contains(snapshot.centerX(), snapshot.centerZ(), snapshot.sampleStep(), worldX, worldZ)
                    && (best == null || snapshot.sampleStep() < best.sampleStep())) best = snapshot;
        }
        return heightAt(best, worldX, worldZ);
    }

    /**
     * Finds the sample cell from the tile's top-left corner. For center 0, width 64 and step 2,
     * startX is -64, and worldX -63 gives column floor(1/2) = 0. Cells outside the grid, or
     * holding Short.MIN_VALUE, give Integer.MIN_VALUE.
     */
    private static int heightAt(MapSnapshot snapshot, int worldX, int worldZ) {
        if (snapshot == null || snapshot.width() <= 0 || snapshot.height() <= 0) return Integer.MIN_VALUE;
        int startX = snapshot.centerX() - snapshot.width() * snapshot.sampleStep() / 2;
        int startZ = snapshot.centerZ() - snapshot.height() * snapshot.sampleStep() / 2;
        int column = (int) Math.floor((worldX - startX) / (double) snapshot.sampleStep());
        int row = (int) Math.floor((worldZ - startZ) / (double) snapshot.sampleStep());
        if (column < 0 || row < 0 || column >= snapshot.width() || row >= snapshot.height()) return Integer.MIN_VALUE;
        int index = row * snapshot.width() + column;
        return index < snapshot.heights().length && snapshot.heights()[index] != Short.MIN_VALUE
                ? snapshot.heights()[index] : Integer.MIN_VALUE;
    }

    /**
     * Cache key for one tile; equal dimension, center and step mean the same tile.
     */
    private record TileKey(String dimension, int centerX, int centerZ, int sampleStep) {
        private static TileKey of(MapSnapshot snapshot) {
            return new TileKey(snapshot.dimension(), snapshot.centerX(), snapshot.centerZ(), snapshot.sampleStep());
        }
    }

    /**
     * colors and heights hold row-major samples (index row * width + column); Short.MIN_VALUE in
     * heights marks a missing sample.
     */
    public record MapSnapshot(String dimension, int centerX, int centerZ, int sampleStep,
                              int width, int height, int[] colors, short[] heights, boolean complete) {
        /**
         * Zero width and height make heightAt and the texture cache treat it as having no samples.
         */
        private static final MapSnapshot EMPTY = new MapSnapshot("", 0, 0, 1, 0, 0, new int[0], new short[0], false);

        /**
         * Clones both arrays so the copy shares no mutable state with the original.
         */
        public MapSnapshot safeCopy() {
            return new MapSnapshot(dimension, centerX, centerZ, sampleStep,
                    width, height, colors.clone(), heights.clone(), complete);
        }
    }
}
