/*
 * Keeps a bounded, persisted cache of ground-station map tiles, each a grid of colors and heights
 * keyed by dimension, center and sample step. Producers store tiles with put. Readers either fetch
 * an exact tile, seed a larger target grid from any tiles whose samples land on its lattice, or
 * sample one world point. All tiles live in one access-ordered map that acts as an LRU: lookups
 * refresh entries, and trimToBudget evicts the least recently used ones beyond the cap. Saving
 * writes the tiles in that access order with a format version; loading rejects unknown versions
 * and migrates the two older ones.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapCacheCodec;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapLod;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapTiles;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

public final class GroundStationMapCacheSavedData extends SavedData {
    private static final String DATA_NAME = "mhwarfare_ground_station_map_tiles_v1";
    /**
     * Only this version and the legacy versions 2 and 3 are read back; any other stored version
     * yields an empty cache.
     */
    private static final int CACHE_FORMAT_VERSION = 4;
    /**
     * Cap on the tiles held in memory and written to disk; put and load evict anything past it.
     */
    private static final int MAX_PERSISTED_TILES = 192;

    private static final String VERSION_TAG = "Version";
    private static final String TILES_TAG = "Tiles";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String CENTER_X_TAG = "CenterX";
    private static final String CENTER_Z_TAG = "CenterZ";
    private static final String STEP_TAG = "Step";
    private static final String WIDTH_TAG = "Width";
    private static final String HEIGHT_TAG = "Height";
    private static final String COLORS_TAG = "Colors";
    private static final String HEIGHTS_TAG = "HeightsPacked";

    /**
     * The access-order flag (third argument true) makes iteration run from least to most recently
     * used, so the first key is the eviction candidate and every get is an LRU touch. A get on
     * this map therefore changes its order and must not run while the map is being iterated.
     */
    private final LinkedHashMap<TileKey, CachedTile> tiles = new LinkedHashMap<>(64, 0.75f, true);

    /**
     * The store is fetched from a level obtained through the server rather than from the given
     * level itself. One store therefore holds tiles for every dimension, and the dimension string
     * in each key tells them apart.
     */
    public static GroundStationMapCacheSavedData get(ServerLevel level) {
        ServerLevel storageLevel = level.m_7654_().m_129783_();
        return storageLevel.m_8895_().m_164861_(
                GroundStationMapCacheSavedData::load,
                GroundStationMapCacheSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Versions 2 and 3 are read but their step-4 tiles are skipped, and the data is then marked
     * dirty so the next save rewrites it as version 4. Tiles that fail validation are skipped.
     * Trimming after each insert keeps the budget, so if a file holds more than 192 tiles the
     * earliest listed ones are evicted, which matches the least-recent-first order they were saved
     * in.
     */
    public static GroundStationMapCacheSavedData load(CompoundTag tag) {
        GroundStationMapCacheSavedData data = new GroundStationMapCacheSavedData();
        int version = tag.m_128451_(VERSION_TAG);
        boolean legacyRegionalCache = version == 2 || version == 3;
        if (!legacyRegionalCache && version != CACHE_FORMAT_VERSION) {
            return data;
        }

        // Only compound entries are read, 10 being the NBT compound type id.
        ListTag list = tag.m_128437_(TILES_TAG, 10);
        for (int i = 0; i < list.size(); i++) {
            CachedTile tile = CachedTile.load(list.m_128728_(i));
            if (tile == null || (legacyRegionalCache && tile.key().sampleStep() == 4)) {
                continue;
            }
            data.tiles.put(tile.key(), tile);
            data.trimToBudget();
        }
        if (legacyRegionalCache) {
            data.m_77762_();
        }
        return data;
    }

    /**
     * Iterating values() walks the access order without touching it, so the saved list runs from
     * least to most recently used and load rebuilds the same LRU order.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(VERSION_TAG, CACHE_FORMAT_VERSION);
        ListTag list = new ListTag();
        for (CachedTile tile : tiles.values()) {
            list.add(tile.save());
        }
        tag.m_128365_(TILES_TAG, list);
        return tag;
    }

    /**
     * The lookup counts as an access and refreshes the tile's LRU position. A null dimension is
     * looked up as an empty string. The returned tile has cloned arrays, so callers cannot change
     * the stored samples; null means no tile has that exact key.
     */
    public CachedTile get(String dimension, int centerX, int centerZ, int sampleStep) {
        CachedTile tile = tiles.get(new TileKey(safeDimension(dimension), centerX, centerZ, sampleStep));
        return tile == null ? null : tile.safeCopy();
    }

    /**
     * Fills still-empty cells of the target grid from cached tiles whose sample step divides the
     * target step, so their samples lie on the target lattice. A step-4 target only reuses step-4
     * tiles. Returns the number of seeded cells.
     */
    public int seedCompatibleSamples(
            String dimension, int centerX, int centerZ, int targetStep,
            int width, int height, int[] colors, short[] heights, boolean[] seededFinalColors
    ) {
        // Cells are seeded only where heights holds Short.MIN_VALUE, so the caller must mark every
        // unfilled cell that way beforehand; cells already filled are kept. Non-positive sizes,
        // null arrays or arrays shorter than width*height return 0 and write nothing.
        int cellCount = Math.max(0, width) * Math.max(0, height);
        if (width <= 0 || height <= 0 || colors == null || heights == null
                || seededFinalColors == null || colors.length < cellCount
                || heights.length < cellCount || seededFinalColors.length < cellCount) {
            return 0;
        }
        String normalizedDimension = safeDimension(dimension);
        int normalizedTargetStep = GroundStationMapLod.canonicalize(targetStep);
        // The target grid spans width*step blocks centered on centerX. For example, width 64, step
        // 6 and centerX 1000 give minX 1000-192 = 808 and an exclusive maxX of 1192. Tiles use the
        // same centered layout below.
        int targetMinX = centerX - width * normalizedTargetStep / 2;
        int targetMinZ = centerZ - height * normalizedTargetStep / 2;
        int targetMaxX = targetMinX + width * normalizedTargetStep;
        int targetMaxZ = targetMinZ + height * normalizedTargetStep;
        int seeded = 0;
        // Finest steps are tried first. Later tiles skip cells that are already seeded, so finer
        // cached samples win over coarser ones.
        int[] nestedSteps = {1, 2, 4, 6};
        LinkedHashSet<TileKey> touchedTiles = new LinkedHashSet<>();
        for (int sourceStep : nestedSteps) {
            // A source step qualifies only if it divides the target step, so every target cell can
            // land on a source sample. For example, target 6 takes steps 1, 2 and 6 but not 4. A
            // step-4 target accepts only step-4 tiles, even though 1 and 2 divide it.
            if (normalizedTargetStep == 4 && sourceStep != 4 || sourceStep > normalizedTargetStep
                    || normalizedTargetStep % sourceStep != 0) {
                continue;
            }
            // Scanning values() leaves the LRU order unchanged. Touched keys are collected and
            // refreshed after the loops, because an access-ordered get during this iteration would
            // break it.
            for (CachedTile tile : tiles.values()) {
                if (tile.sampleStep() != sourceStep
                        || !tile.dimension().equals(normalizedDimension)) {
                    continue;
                }
                int tileMinX = tile.centerX() - tile.width() * sourceStep / 2;
                int tileMinZ = tile.centerZ() - tile.height() * sourceStep / 2;
                int tileMaxX = tileMinX + tile.width() * sourceStep;
                int tileMaxZ = tileMinZ + tile.height() * sourceStep;
                int intersectionMinX = Math.max(targetMinX, tileMinX);
                int intersectionMinZ = Math.max(targetMinZ, tileMinZ);
                int intersectionMaxX = Math.min(targetMaxX, tileMaxX);
                int intersectionMaxZ = Math.min(targetMaxZ, tileMaxZ);
                if (intersectionMinX >= intersectionMaxX || intersectionMinZ >= intersectionMaxZ) {
                    continue;
                }
                // firstX rounds the intersection start up to the next target cell, and lastX
                // rounds the exclusive end down. For example, targetMinX 808, step 6 and an
                // intersection of 820 to 900 give firstX floorDiv(17, 6) = 2 (world 820) and lastX
                // floorDiv(91, 6) = 15 (world 898). Clamping keeps the indexes inside the grid.
                int firstX = Mth.m_14045_(Math.floorDiv(
                        intersectionMinX - targetMinX + normalizedTargetStep - 1,
                        normalizedTargetStep
                ), 0, width - 1);
                int lastX = Mth.m_14045_(Math.floorDiv(
                        intersectionMaxX - 1 - targetMinX, normalizedTargetStep
                ), 0, width - 1);
                int firstZ = Mth.m_14045_(Math.floorDiv(
                        intersectionMinZ - targetMinZ + normalizedTargetStep - 1,
                        normalizedTargetStep
                ), 0, height - 1);
                int lastZ = Mth.m_14045_(Math.floorDiv(
                        intersectionMaxZ - 1 - targetMinZ, normalizedTargetStep
                ), 0, height - 1);
                boolean seededFromTile = false;
                for (int z = firstZ; z <= lastZ; z++) {
                    int worldZ = targetMinZ + z * normalizedTargetStep;
                    int tileLocalZ = worldZ - tileMinZ;
                    // A target row is used only if its world Z falls exactly on one of this tile's
                    // sample rows.
                    if (tileLocalZ < 0 || Math.floorMod(tileLocalZ, sourceStep) != 0) {
                        continue;
                    }
                    int tileZ = tileLocalZ / sourceStep;
                    if (tileZ < 0 || tileZ >= tile.height()) {
                        continue;
                    }
                    for (int x = firstX; x <= lastX; x++) {
                        int cellIndex = z * width + x;
                        // Cells already seeded by an earlier, finer tile, or filled by the caller,
                        // are not overwritten.
                        if (heights[cellIndex] != Short.MIN_VALUE) {
                            continue;
                        }
                        int worldX = targetMinX + x * normalizedTargetStep;
                        int tileLocalX = worldX - tileMinX;
                        if (tileLocalX < 0 || Math.floorMod(tileLocalX, sourceStep) != 0) {
                            continue;
                        }
                        int tileX = tileLocalX / sourceStep;
                        if (tileX < 0 || tileX >= tile.width()) {
                            continue;
                        }
                        int sampleIndex = tileZ * tile.width() + tileX;
                        // Negative colors and Short.MIN_VALUE heights mark samples the tile never
                        // filled, so these cells stay open for other tiles.
                        if (sampleIndex < 0 || sampleIndex >= tile.colors().length
                                || sampleIndex >= tile.heights().length
                                || tile.colors()[sampleIndex] < 0
                                || tile.heights()[sampleIndex] == Short.MIN_VALUE) {
                            continue;
                        }
                        int cachedColor = tile.colors()[sampleIndex];
                        colors[cellIndex] = cachedColor;
                        heights[cellIndex] = tile.heights()[sampleIndex];
                        seededFinalColors[cellIndex] = true;
                        seeded++;
                        seededFromTile = true;
                    }
                }
                if (seededFromTile) {
                    touchedTiles.add(tile.key());
                }
            }
        }
        // Successful reuse refreshes only its source tiles in the persistent bounded LRU.
        for (TileKey key : touchedTiles) {
            // Each get moves the key to the most recent end, keeping it away from the next trim.
            tiles.get(key);
        }
        return seeded;
    }

    /**
     * Looks up one world point, trying compatible source steps from finest to coarsest under the
     * same divisibility rule as seedCompatibleSamples, and returns the first filled sample or
     * null. At each step only the tile whose center GroundStationMapTiles computes for the point
     * is checked. That lookup refreshes the tile's LRU position even when the point then misses.
     */
    public CachedSample sampleCompatible(
            String dimension, int worldX, int worldZ, int targetStep) {
        String normalizedDimension = safeDimension(dimension);
        int normalizedTargetStep = GroundStationMapLod.canonicalize(targetStep);
        for (int sourceStep : new int[] {1, 2, 4, 6}) {
            if (normalizedTargetStep == 4 && sourceStep != 4 || sourceStep > normalizedTargetStep
                    || normalizedTargetStep % sourceStep != 0) {
                continue;
            }
            int sourceCenterX = GroundStationMapTiles.tileCenterX(worldX, sourceStep);
            int sourceCenterZ = GroundStationMapTiles.tileCenterZ(worldZ, sourceStep);
            CachedTile tile = tiles.get(new TileKey(
                    normalizedDimension, sourceCenterX, sourceCenterZ, sourceStep));
            if (tile == null) {
                continue;
            }
            int minX = tile.centerX() - tile.width() * sourceStep / 2;
            int minZ = tile.centerZ() - tile.height() * sourceStep / 2;
            int localX = worldX - minX;
            int localZ = worldZ - minZ;
            // The point must sit exactly on one of the tile's samples; an off-lattice or outside
            // point falls through to the next step.
            if (localX < 0 || localZ < 0 || Math.floorMod(localX, sourceStep) != 0
                    || Math.floorMod(localZ, sourceStep) != 0) {
                continue;
            }
            int sampleX = localX / sourceStep;
            int sampleZ = localZ / sourceStep;
            if (sampleX < 0 || sampleZ < 0 || sampleX >= tile.width()
                    || sampleZ >= tile.height()) {
                continue;
            }
            int index = sampleZ * tile.width() + sampleX;
            if (index < 0 || index >= tile.colors().length || index >= tile.heights().length
                    || tile.colors()[index] < 0
                    || tile.heights()[index] == Short.MIN_VALUE) {
                continue;
            }
            return new CachedSample(
                    tile.colors()[index], tile.heights()[index], sourceStep);
        }
        return null;
    }

    public void put(String dimension, int centerX, int centerZ, int sampleStep, int width, int height, int[] colors, short[] heights) {
        // Width is clamped to 0..128 and height to 0..64, the same limits CachedTile.load accepts.
        // Only the first width*height entries of each array are copied, so the caller may reuse
        // its arrays afterwards.
        int safeWidth = Mth.m_14045_(width, 0, 128);
        int safeHeight = Mth.m_14045_(height, 0, 64);
        int sampleCount = safeWidth * safeHeight;
        if (sampleCount <= 0 || colors == null || heights == null || colors.length < sampleCount || heights.length < sampleCount) {
            return;
        }

        // The step is clamped to 1..6, so an out-of-range step is stored under the nearest bound
        // instead of being rejected.
        TileKey key = new TileKey(safeDimension(dimension), centerX, centerZ, Mth.m_14045_(sampleStep, 1, 6));
        CachedTile nextTile = new CachedTile(
                key.dimension(),
                key.centerX(),
                key.centerZ(),
                key.sampleStep(),
                safeWidth,
                safeHeight,
                copyPrefix(colors, sampleCount),
                copyPrefix(heights, sampleCount)
        );
        // Replacing an existing key also moves it to the most recent end.
        CachedTile previous = tiles.put(key, nextTile);
        boolean trimmed = trimToBudget();
        // An eviction alone also changes what would be saved, so it marks the data dirty as well.
        if (!nextTile.equals(previous) || trimmed) {
            this.m_77762_();
        }
    }

    public int size() {
        return tiles.size();
    }

    /**
     * Only the exact key is removed; tiles with other steps or centers covering the same area
     * stay. The data is marked dirty only when something was removed.
     */
    public boolean invalidate(String dimension, int centerX, int centerZ, int sampleStep) {
        CachedTile removed = tiles.remove(new TileKey(
                safeDimension(dimension), centerX, centerZ, sampleStep));
        if (removed != null) {
            this.m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Removes least recently used entries until at most MAX_PERSISTED_TILES remain, and reports
     * whether any were evicted.
     */
    private boolean trimToBudget() {
        boolean changed = false;
        while (tiles.size() > MAX_PERSISTED_TILES) {
            TileKey eldestKey = tiles.keySet().iterator().next();
            tiles.remove(eldestKey);
            changed = true;
        }
        return changed;
    }

    /**
     * A null dimension becomes an empty string so keys never hold null. A tile stored that way is
     * dropped on the next load, which rejects an empty dimension.
     */
    private static String safeDimension(String dimension) {
        return dimension == null ? "" : dimension;
    }

    private static int[] copyPrefix(int[] source, int length) {
        int[] copy = new int[length];
        System.arraycopy(source, 0, copy, 0, length);
        return copy;
    }

    private static short[] copyPrefix(short[] source, int length) {
        short[] copy = new short[length];
        System.arraycopy(source, 0, copy, 0, length);
        return copy;
    }

    /**
     * Identity of a tile. Width and height are not part of it, so a put with a new size replaces
     * the tile at the same key.
     */
    private record TileKey(String dimension, int centerX, int centerZ, int sampleStep) {
    }

    /** A single cached color and height sample, with the step of the tile it came from. */
    public record CachedSample(int color, short height, int sampleStep) {
    }

    /**
     * Samples are stored row-major at index z*width + x, and the colors and heights arrays each
     * have width*height entries.
     */
    public record CachedTile(String dimension, int centerX, int centerZ, int sampleStep, int width, int height, int[] colors, short[] heights) {
        private TileKey key() {
            return new TileKey(dimension, centerX, centerZ, sampleStep);
        }

        private CachedTile safeCopy() {
            return new CachedTile(
                    dimension,
                    centerX,
                    centerZ,
                    sampleStep,
                    width,
                    height,
                    colors.clone(),
                    heights.clone()
            );
        }

        /**
         * Heights go through GroundStationMapCacheCodec.packShorts before being stored as an int
         * array, and load reverses this with unpackShorts.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(DIMENSION_TAG, dimension);
            tag.m_128405_(CENTER_X_TAG, centerX);
            tag.m_128405_(CENTER_Z_TAG, centerZ);
            tag.m_128405_(STEP_TAG, sampleStep);
            tag.m_128405_(WIDTH_TAG, width);
            tag.m_128405_(HEIGHT_TAG, height);
            tag.m_128385_(COLORS_TAG, colors);
            tag.m_128385_(HEIGHTS_TAG, GroundStationMapCacheCodec.packShorts(heights));
            return tag;
        }

        /**
         * Returns null for an empty dimension, a step outside 1..6, a size beyond 128x64, a color
         * count other than width*height, or too few packed height ints; the caller skips such
         * entries.
         */
        private static CachedTile load(CompoundTag tag) {
            String dimension = GroundStationMapCacheSavedData.safeDimension(tag.m_128461_(DIMENSION_TAG));
            int step = tag.m_128451_(STEP_TAG);
            int width = tag.m_128451_(WIDTH_TAG);
            int height = tag.m_128451_(HEIGHT_TAG);
            if (dimension.isEmpty()
                    || step < 1 || step > 6
                    || width <= 0 || width > 128
                    || height <= 0 || height > 64) {
                return null;
            }

            int sampleCount = width * height;
            int[] colors = tag.m_128465_(COLORS_TAG);
            int[] packedHeights = tag.m_128465_(HEIGHTS_TAG);
            // The packed heights need at least (sampleCount + 1) / 2 ints, so a full 128x64 tile
            // with 8192 samples needs 4096.
            if (colors.length != sampleCount
                    || packedHeights.length < (sampleCount + 1) / 2) {
                return null;
            }
            short[] heights = GroundStationMapCacheCodec.unpackShorts(
                    packedHeights, sampleCount
            );
            return new CachedTile(dimension, tag.m_128451_(CENTER_X_TAG), tag.m_128451_(CENTER_Z_TAG), step, width, height, colors, heights);
        }
    }
}
