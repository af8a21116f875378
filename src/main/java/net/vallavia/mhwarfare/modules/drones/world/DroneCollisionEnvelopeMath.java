/*
 * Works out which chunks a horizontal drone footprint covers as it moves. The single-step method
 * stretches the box along the movement, pads it, and floors its edges to chunk coordinates. The
 * projection method repeats this for successive ticks by shifting the box each tick. Non-finite
 * inputs become zero, so every range is built from finite numbers.
 */
package net.vallavia.mhwarfare.modules.drones.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure geometry for the chunks touched by a drone footprint over one or more future movement ticks.
 */
public final class DroneCollisionEnvelopeMath {
    /** Horizontal margin added around drone footprints. */
    public static final double DEFAULT_INFLATION_BLOCKS = 1.0;

    private DroneCollisionEnvelopeMath() {
    }

    /**
     * Returns the inclusive chunk bounds swept by a footprint translating by the supplied horizontal
     * movement components and inflated by {@code inflationBlocks}.
     */
    public static ChunkRange sweptChunkRange(
        double minimumX,
        double minimumZ,
        double maximumX,
        double maximumZ,
        double movementX,
        double movementZ,
        double inflationBlocks
    ) {
        // The min and max calls allow corners to be passed in either order, and NaN or infinite
        // values become zero.
        double safeMinimumX = finiteOrZero(Math.min(minimumX, maximumX));
        double safeMaximumX = finiteOrZero(Math.max(minimumX, maximumX));
        double safeMinimumZ = finiteOrZero(Math.min(minimumZ, maximumZ));
        double safeMaximumZ = finiteOrZero(Math.max(minimumZ, maximumZ));
        double safeMovementX = finiteOrZero(movementX);
        double safeMovementZ = finiteOrZero(movementZ);
        double inflation = Math.max(0.0, finiteOrZero(inflationBlocks));

        // Only the side the movement leads toward is stretched. For example, x from 0 to 1 moving
        // by -20 becomes -20 to 1.
        if (safeMovementX < 0.0) {
            safeMinimumX += safeMovementX;
        } else {
            safeMaximumX += safeMovementX;
        }
        if (safeMovementZ < 0.0) {
            safeMinimumZ += safeMovementZ;
        } else {
            safeMaximumZ += safeMovementZ;
        }

        // Continuing the example with inflation 1 gives -21 to 2, which floors to chunks -2 to 0.
        safeMinimumX -= inflation;
        safeMaximumX += inflation;
        safeMinimumZ -= inflation;
        safeMaximumZ += inflation;

        return new ChunkRange(
            floorToChunk(safeMinimumX),
            floorToChunk(safeMaximumX),
            floorToChunk(safeMinimumZ),
            floorToChunk(safeMaximumZ)
        );
    }

    /**
     * Projects {@link #sweptChunkRange} across ticks 0 to N-1, beginning with the current state at
     * index 0. N is clamped to 1–64.
     */
    public static List<ChunkRange> projectedSweptChunkRanges(
        double minimumX,
        double minimumZ,
        double maximumX,
        double maximumZ,
        double movementXPerTick,
        double movementZPerTick,
        double inflationBlocks,
        int tickStepsInclusive
    ) {
        // Tick 0 is the current position. Each later range is shifted by per-tick movement times
        // the tick and still swept by one tick's movement.
        int steps = Math.max(1, Math.min(64, tickStepsInclusive));
        double safeMovementX = finiteOrZero(movementXPerTick);
        double safeMovementZ = finiteOrZero(movementZPerTick);
        List<ChunkRange> ranges = new ArrayList<>(steps);

        for (int tick = 0; tick < steps; tick++) {
            double offsetX = safeMovementX * tick;
            double offsetZ = safeMovementZ * tick;
            ranges.add(sweptChunkRange(
                minimumX + offsetX,
                minimumZ + offsetZ,
                maximumX + offsetX,
                maximumZ + offsetZ,
                safeMovementX,
                safeMovementZ,
                inflationBlocks
            ));
        }

        // Callers receive a read-only list.
        return Collections.unmodifiableList(ranges);
    }

    private static int floorToChunk(double coordinate) {
        // The arithmetic shift floors negatives correctly: block -1 falls in chunk -1, not chunk
        // 0. Very large coordinates saturate at the int limits through the cast.
        return ((int) Math.floor(coordinate)) >> 4;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * Chunk bounds that are inclusive on both ends.
     */
    public record ChunkRange(int minimumChunkX, int maximumChunkX, int minimumChunkZ, int maximumChunkZ) {
        /**
         * Long arithmetic avoids overflow. An inverted range such as 0 to -1 has width 0 and so
         * counts 0 chunks. The result is capped at Integer.MAX_VALUE.
         */
        public int chunkCount() {
            long width = (long) maximumChunkX - minimumChunkX + 1L;
            long depth = (long) maximumChunkZ - minimumChunkZ + 1L;
            long count = Math.max(0L, width) * Math.max(0L, depth);
            return (int) Math.min(Integer.MAX_VALUE, count);
        }

        public boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minimumChunkX
                && chunkX <= maximumChunkX
                && chunkZ >= minimumChunkZ
                && chunkZ <= maximumChunkZ;
        }
    }
}
