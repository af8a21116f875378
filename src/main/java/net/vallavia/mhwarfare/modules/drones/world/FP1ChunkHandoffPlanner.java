/*
 * Picks the chunks an FP-1 needs kept loaded around its position. localGuard returns the current
 * chunk plus the neighbours across any edge within six blocks, with non-finite coordinates treated
 * as zero. boundedWindow merges the current guard, the previous guard and a predictive ticking set
 * into one ordered set without duplicates.
 */
package net.vallavia.mhwarfare.modules.drones.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chunk guard around an FP-1's current chunk: when the position lies within
 * {@link #EDGE_GUARD_BLOCKS} of a chunk edge, the neighbouring chunks across that edge (and the
 * diagonal one at a corner) are included as well.
 */
public final class FP1ChunkHandoffPlanner {
    static final double CHUNK_SIZE = 16.0;
    static final double EDGE_GUARD_BLOCKS = 6.0;

    private FP1ChunkHandoffPlanner() {}

    public static List<DronePhysicalCorridorPlanner.Chunk> localGuard(
        final double blockX,
        final double blockZ
    ) {
        final double safeX = finiteOrZero(blockX);
        final double safeZ = finiteOrZero(blockZ);
        final DronePhysicalCorridorPlanner.Chunk current = DronePhysicalCorridorPlanner.chunkContaining(safeX, safeZ);
        // The offset within the chunk is always in [0, 16) because chunkContaining floors; for
        // example x = -3.5 lies in chunk -1, giving localX 12.5, which is past 10, so the east
        // neighbour (chunk 0) is added.
        final double localX = safeX - current.x() * CHUNK_SIZE;
        final double localZ = safeZ - current.z() * CHUNK_SIZE;
        final boolean west = localX < EDGE_GUARD_BLOCKS;
        final boolean east = localX > CHUNK_SIZE - EDGE_GUARD_BLOCKS;
        final boolean north = localZ < EDGE_GUARD_BLOCKS;
        final boolean south = localZ > CHUNK_SIZE - EDGE_GUARD_BLOCKS;
        final LinkedHashSet<DronePhysicalCorridorPlanner.Chunk> out = new LinkedHashSet<>();
        out.add(current);
        // West and east can never both hold, since below 6 and above 10 do not overlap; the same
        // goes for north and south.
        final int xOffset = west ? -1 : (east ? 1 : 0);
        final int zOffset = north ? -1 : (south ? 1 : 0);
        if (xOffset != 0) {
            out.add(new DronePhysicalCorridorPlanner.Chunk(current.x() + xOffset, current.z()));
        }
        if (zOffset != 0) {
            out.add(new DronePhysicalCorridorPlanner.Chunk(current.x(), current.z() + zOffset));
        }
        // The diagonal is added only at a corner, so the guard holds at most four chunks, in the
        // order current, x neighbour, z neighbour, diagonal.
        if (xOffset != 0 && zOffset != 0) {
            out.add(new DronePhysicalCorridorPlanner.Chunk(current.x() + xOffset, current.z() + zOffset));
        }
        return Collections.unmodifiableList(new ArrayList<>(out));
    }

    public static Set<DronePhysicalCorridorPlanner.Chunk> boundedWindow(
        final List<DronePhysicalCorridorPlanner.Chunk> currentGuard,
        final List<DronePhysicalCorridorPlanner.Chunk> previousGuard,
        final Set<DronePhysicalCorridorPlanner.Chunk> predictiveTicking
    ) {
        // Null arguments are skipped, and chunks shared between the inputs appear once, at their
        // first position.
        final LinkedHashSet<DronePhysicalCorridorPlanner.Chunk> out = new LinkedHashSet<>();
        if (currentGuard != null) {
            out.addAll(currentGuard);
        }
        if (previousGuard != null) {
            out.addAll(previousGuard);
        }
        if (predictiveTicking != null) {
            out.addAll(predictiveTicking);
        }
        return Collections.unmodifiableSet(out);
    }

    private static double finiteOrZero(final double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
