/*
 * Supplies surface heights for radar rays without forcing chunk loads. height() reads loaded
 * chunks directly. For an unloaded chunk it checks an access-ordered cache, and on a miss it
 * starts a bounded asynchronous read of the saved chunk tag, returning Integer.MIN_VALUE until a
 * later call finds the cached result. beginTick must run each tick to refill the read allowance,
 * invalidate and retainUnloaded keep the cache in step with chunk changes, and close makes late
 * completions drop their results.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

final class RadarTerrain implements RadarRay.Terrain {
    private static final int CACHE_LIMIT = 2_048;
    private static final int MAX_IN_FLIGHT = 8;
    private static final int READS_PER_TICK = 4;
    private final ServerLevel level;
    /**
     * The third constructor argument, true, orders entries by access, so the first key is the
     * least recently used one and is the one eviction removes.
     */
    private final LinkedHashMap<Long, Heights> cache = new LinkedHashMap<>(128, .75F, true);
    private record Heights(int[] values, long expires) {}
    /**
     * Identity token for one in-flight read. A completion applies its result only when its own
     * token is still the pending entry and valid is still true.
     */
    private static final class Request { boolean valid = true; }
    private final Map<Long, Request> pending = new HashMap<>();
    private int admissions;
    private boolean closed;

    RadarTerrain(ServerLevel level) { this.level = level; }
    void beginTick() { admissions = READS_PER_TICK; }

    @Override
    public int height(int x, int z) {
        LevelChunk loaded = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (loaded != null) {
            // This path does not touch the cache, and its +1 matches the values stored by
            // retainUnloaded.
            return loaded.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        }
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        Heights entry = cache.get(key);
        if (entry != null && entry.expires > level.m_46467_()) {
            // A null array marks a failed or non-full read and answers Integer.MIN_VALUE until it
            // expires. Otherwise the index is row-major: x=37, z=-5 gives 11*16+5 = 181.
            return entry.values == null ? Integer.MIN_VALUE : entry.values[(z & 15) * 16 + (x & 15)];
        }
        // Unloaded chunk: read its saved heightmap asynchronously, bounded per tick and in flight
        if (!closed && admissions > 0 && pending.size() < MAX_IN_FLIGHT && !pending.containsKey(key)) {
            // At most READS_PER_TICK requests start between beginTick calls, and no more than
            // MAX_IN_FLIGHT are outstanding at once.
            --admissions;
            final Request token = new Request();
            pending.put(key, token);
            level.m_7726_().f_8325_.m_223454_(new ChunkPos(key))
                    .whenComplete((optional, failure) -> level.m_7654_().execute(() -> {
                        // Comparing against the stored token drops completions whose request was
                        // replaced or cleared by close. An invalidated token still frees its
                        // pending slot, but its result is not cached.
                        if (closed || pending.get(key) != token) return;
                        pending.remove(key);
                        if (!token.valid) return;
                        int[] heights = null;
                        if (failure == null && optional != null && optional.isPresent()) {
                            CompoundTag root = optional.get();
                            CompoundTag maps = root.m_128469_("Heightmaps");
                            // Only a Status of full, with or without the minecraft: prefix, yields
                            // heights; any other status is cached as a null miss.
                            if (root.m_128461_("Status").equals("minecraft:full")
                                    || root.m_128461_("Status").equals("full")) {
                                // 12 = long array tag type
                                String field = maps.m_128425_("MOTION_BLOCKING_NO_LEAVES", 12)
                                        ? "MOTION_BLOCKING_NO_LEAVES" : "WORLD_SURFACE";
                                heights = RadarMath.decodeHeights(maps.m_128467_(field),
                                        level.m_141937_(), level.m_141928_());
                            }
                        }
                        // Misses expire 200 after the current m_46467_ value and successful reads
                        // 1,200 after it, so failures are retried sooner.
                        cache.put(key, new Heights(heights, level.m_46467_()
                                + (heights == null ? 200 : 1_200)));
                        while (cache.size() > CACHE_LIMIT) {
                            cache.remove(cache.keySet().iterator().next());
                        }
                    }));
            return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    void invalidate(long chunk) {
        cache.remove(chunk);
        Request request = pending.get(chunk);
        if (request != null) request.valid = false;
    }
    void retainUnloaded(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        // Invalidating first marks any in-flight read for this chunk invalid, so its completion
        // cannot overwrite the snapshot taken here.
        invalidate(key);
        int[] values = new int[256];
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                values[z * 16 + x] = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
            }
        }
        cache.put(key, new Heights(values, level.m_46467_() + 1_200L));
        while (cache.size() > CACHE_LIMIT) cache.remove(cache.keySet().iterator().next());
    }
    void close() { closed = true; cache.clear(); pending.clear(); }
}
