/*
 * Keeps per-thread markers describing what remote-view routing is working on. enterTerrain and
 * leaveTerrain bracket work on one chunk; during that span markTerrainRemoteOnly collects player
 * IDs, which leaveTerrain discards. Entity routing and forced entity tracking are nesting
 * counters, so each enter must be matched by one leave. Queries see only the calling thread's
 * values.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local markers for the terrain chunk or entity work that remote
 * view is currently routing.
 */
public final class RemoteViewRoutingContext {
    private static final ThreadLocal<ChunkPos> TERRAIN_CHUNK = new ThreadLocal<>();
    /**
     * Players marked remote-only for the current terrain chunk; created on first mark.
     */
    private static final ThreadLocal<Set<UUID>> TERRAIN_REMOTE_ONLY = new ThreadLocal<>();
    private static final ThreadLocal<Integer> ENTITY_DEPTH = new ThreadLocal<>();
    private static final ThreadLocal<Integer> FORCED_ENTITY_TRACKING_DEPTH = new ThreadLocal<>();

    private RemoteViewRoutingContext() {}

    public static void enterTerrain(ChunkPos chunkPos) {
        // Replaces any chunk already set; the remote-only set is cleared only by leaveTerrain.
        TERRAIN_CHUNK.set(chunkPos);
    }

    public static void leaveTerrain() {
        // Clears both markers so the thread keeps no terrain state afterward.
        TERRAIN_CHUNK.remove();
        TERRAIN_REMOTE_ONLY.remove();
    }

    @Nullable
    public static ChunkPos terrainChunk() {
        return TERRAIN_CHUNK.get();
    }

    /** Records the player as remote-only for the terrain chunk currently entered. */
    public static void markTerrainRemoteOnly(UUID playerId) {
        Set<UUID> set = TERRAIN_REMOTE_ONLY.get();
        // Marks are dropped when the ID is null or no terrain chunk has been entered.
        if (playerId == null || TERRAIN_CHUNK.get() == null) return;
        if (set == null) {
            set = new HashSet<>();
            TERRAIN_REMOTE_ONLY.set(set);
        }
        set.add(playerId);
    }

    public static boolean isTerrainRemoteOnly(UUID playerId) {
        Set<UUID> set = TERRAIN_REMOTE_ONLY.get();
        return set != null && set.contains(playerId);
    }

    public static void enterEntity() {
        Integer current = ENTITY_DEPTH.get();
        // Counts nesting depth, so two enters need two leaves before routing ends.
        ENTITY_DEPTH.set(current == null ? 1 : current + 1);
    }

    public static void leaveEntity() {
        Integer current = ENTITY_DEPTH.get();
        // A leave without a matching enter is ignored; at zero the value is removed rather than
        // stored.
        if (current == null) return;
        int next = current - 1;
        if (next <= 0) ENTITY_DEPTH.remove();
        else ENTITY_DEPTH.set(next);
    }

    public static boolean isEntityRouting() {
        Integer current = ENTITY_DEPTH.get();
        return current != null && current > 0;
    }

    public static void enterForcedEntityTracking() {
        Integer current = FORCED_ENTITY_TRACKING_DEPTH.get();
        // Nesting counter with the same pairing rule as the entity depth.
        FORCED_ENTITY_TRACKING_DEPTH.set(current == null ? 1 : current + 1);
    }

    public static void leaveForcedEntityTracking() {
        Integer current = FORCED_ENTITY_TRACKING_DEPTH.get();
        if (current == null) return;
        int next = current - 1;
        if (next <= 0) FORCED_ENTITY_TRACKING_DEPTH.remove();
        else FORCED_ENTITY_TRACKING_DEPTH.set(next);
    }

    public static boolean isForcedEntityTracking() {
        Integer current = FORCED_ENTITY_TRACKING_DEPTH.get();
        return current != null && current > 0;
    }
}
