/*
 * Supports partial terrain redraws for a sample grid centred on a tile. One method works out which
 * sample point a world column is, and the other widens a set of changed samples to the neighbours
 * that must be redrawn with them. Both use row-major indices, row * columns + column, and keep no
 * state.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class GroundStationTerrainRefreshPlanner {
    private GroundStationTerrainRefreshPlanner() {}

    /**
     * Maps a world column to its row-major index in a tile's sample grid, or -1
     * when the column lies outside the grid or between sample points.
     */
    public static int sampleIndexForWorldColumn(
        int tileCenterX,
        int tileCenterZ,
        int spacing,
        int columns,
        int rows,
        int worldX,
        int worldZ) {
        if (columns <= 0 || rows <= 0) {
            return -1;
        }
        // Spacing below 1 is treated as 1, so every column inside the grid then counts as a sample
        // point.
        int safeSpacing = Math.max(1, spacing);
        int gridStartX = tileCenterX - ((columns * safeSpacing) / 2);
        int gridStartZ = tileCenterZ - ((rows * safeSpacing) / 2);
        int deltaX = worldX - gridStartX;
        int deltaZ = worldZ - gridStartZ;
        if (deltaX < 0 || deltaZ < 0 || Math.floorMod(deltaX, safeSpacing) != 0
            || Math.floorMod(deltaZ, safeSpacing) != 0) {
            return -1;
        }
        // For example, centre 0, spacing 4 and 8 columns start at -16. worldX -12 has a delta of 4
        // and is column 1, while worldX -11 fails the floorMod check.
        int column = deltaX / safeSpacing;
        int row = deltaZ / safeSpacing;
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return -1;
        }
        return row * columns + column;
    }

    /**
     * Returns changed samples plus their lower/right shading dependents, without
     * duplicates, in the order they are first encountered.
     */
    public static int[] expandShadingDependents(Collection<Integer> dirtySamples, int columns, int rows) {
        if (dirtySamples == null || dirtySamples.isEmpty() || columns <= 0 || rows <= 0) {
            return new int[0];
        }

        // Null entries and indices outside 0..sampleCount-1 are skipped, so invalid input yields
        // an empty array instead of an exception.
        int sampleCount = columns * rows;
        LinkedHashSet<Integer> indices = new LinkedHashSet<>();
        for (Integer sampleIndex : dirtySamples) {
            if (sampleIndex == null || sampleIndex < 0 || sampleIndex >= sampleCount) {
                continue;
            }
            int index = sampleIndex;
            indices.add(index);
            // For example, with 3 columns and 2 rows, dirty index 2 sits in the last column, so it
            // adds only 2 and the sample below it, 5.
            int row = index / columns;
            int column = index % columns;
            if (column + 1 < columns) {
                indices.add(index + 1);
            }
            if (row + 1 < rows) {
                indices.add(index + columns);
            }
        }
        int[] result = new int[indices.size()];
        int position = 0;
        for (int index : indices) {
            result[position++] = index;
        }
        return result;
    }
}
