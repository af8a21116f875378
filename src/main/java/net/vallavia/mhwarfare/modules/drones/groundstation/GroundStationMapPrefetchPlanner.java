/*
 * Lists tiles just outside a visible tile rectangle to fetch ahead of need, shaped by sampling
 * step: a full ring with corners at step 1 or below, edge strips without corners at step 2, and
 * one strip on the side of movement at coarser steps. plan normalises bounds and direction, fills
 * a list through one of three builders, then sorts by priority and returns an unmodifiable copy. A
 * coarse step with zero direction yields an empty list.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GroundStationMapPrefetchPlanner {
    private GroundStationMapPrefetchPlanner() {
    }

    public static List<TileIndex> plan(
            int minTileX,
            int maxTileX,
            int minTileZ,
            int maxTileZ,
            int sampleStep,
            int directionX,
            int directionZ) {
        // Bounds may arrive in either order; swapping keeps the builder loops from running zero
        // times when min exceeds max.
        int safeMinX = Math.min(minTileX, maxTileX);
        int safeMaxX = Math.max(minTileX, maxTileX);
        int safeMinZ = Math.min(minTileZ, maxTileZ);
        int safeMaxZ = Math.max(minTileZ, maxTileZ);
        // Only the sign of movement is kept, so (5, -3) becomes (1, -1) and speed does not skew
        // priorities.
        int dx = Integer.compare(directionX, 0);
        int dz = Integer.compare(directionZ, 0);
        List<TileIndex> result = new ArrayList<>();

        if (sampleStep <= 1) {
            addFullHalo(result, safeMinX, safeMaxX, safeMinZ, safeMaxZ);
        } else if (sampleStep <= 2) {
            addCardinalHalo(result, safeMinX, safeMaxX, safeMinZ, safeMaxZ);
        } else if (dx != 0 || dz != 0) {
            addDirectionalStrip(result, safeMinX, safeMaxX, safeMinZ, safeMaxZ, dx, dz);
        }

        double centerX = (safeMinX + safeMaxX) * 0.5D;
        double centerZ = (safeMinZ + safeMaxZ) * 0.5D;
        // Example with center (0,0) and direction (1,0): tile (2,0) scores 4 - 4 = 0 and tile
        // (-2,0) scores 4, so the forward tile sorts first; List.sort is stable, so ties keep
        // builder order.
        result.sort(Comparator.comparingDouble(tile -> priority(tile, centerX, centerZ, dx, dz)));
        return List.copyOf(result);
    }

    // Lower is fetched first: near the center, favouring tiles ahead of the movement direction
    private static double priority(
            TileIndex tile,
            double centerX,
            double centerZ,
            int directionX,
            int directionZ) {
        double x = tile.x() - centerX;
        double z = tile.z() - centerZ;
        double distance = x * x + z * z;
        double forward = x * directionX + z * directionZ;
        // Tiles behind the movement get no penalty, only no bonus, because negative forward values
        // clamp to zero.
        return distance - Math.max(0.0D, forward) * 2.0D;
    }

    /**
     * Adds every tile in the ring-wide band around the rectangle, corners included, skipping the
     * rectangle itself; with ring 1 a 3x2 rectangle gives 5*4 - 6 = 14 tiles.
     */
    private static void addFullHalo(List<TileIndex> out, int minX, int maxX, int minZ, int maxZ) {
        int ring = GroundStationMapTiles.PREFETCH_RING;
        int outerMinX = minX - ring;
        int outerMaxX = maxX + ring;
        int outerMinZ = minZ - ring;
        int outerMaxZ = maxZ + ring;
        for (int x = outerMinX; x <= outerMaxX; x++) {
            for (int z = outerMinZ; z <= outerMaxZ; z++) {
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    out.add(new TileIndex(x, z));
                }
            }
        }
    }

    /**
     * Adds one row above and below and one column left and right at distance ring, spanning only
     * the rectangle's width or height, so corners are left out; a 3x2 rectangle gives 2*3 + 2*2 =
     * 10 tiles.
     */
    private static void addCardinalHalo(List<TileIndex> out, int minX, int maxX, int minZ, int maxZ) {
        int ring = GroundStationMapTiles.PREFETCH_RING;
        int left = minX - ring;
        int right = maxX + ring;
        int top = minZ - ring;
        int bottom = maxZ + ring;
        for (int x = minX; x <= maxX; x++) {
            out.add(new TileIndex(x, top));
            out.add(new TileIndex(x, bottom));
        }
        for (int z = minZ; z <= maxZ; z++) {
            out.add(new TileIndex(left, z));
            out.add(new TileIndex(right, z));
        }
    }

    private static void addDirectionalStrip(
            List<TileIndex> out,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int directionX,
            int directionZ) {
        int ring = GroundStationMapTiles.PREFETCH_RING;
        // The X axis wins ties, so a diagonal direction (1,1) adds only the column at maxX + ring.
        if (Math.abs(directionX) >= Math.abs(directionZ) && directionX != 0) {
            int x = directionX > 0 ? maxX + ring : minX - ring;
            for (int z = minZ; z <= maxZ; z++) {
                out.add(new TileIndex(x, z));
            }
            return;
        }

        if (directionZ != 0) {
            int z = directionZ > 0 ? maxZ + ring : minZ - ring;
            for (int x = minX; x <= maxX; x++) {
                out.add(new TileIndex(x, z));
            }
        }
    }

    /**
     * Being a record, two tiles with equal coordinates compare equal.
     */
    public record TileIndex(int x, int z) {
    }
}
