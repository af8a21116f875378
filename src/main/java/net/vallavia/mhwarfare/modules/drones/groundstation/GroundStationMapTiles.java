/*
 * Defines the map tile grid: each tile holds 128 by 64 samples, so its world span is that count
 * times the sample step. World coordinates map to tile indices and centers, and a center is the
 * handle from which start and contains recover a tile's extent.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapTiles {
    public static final int TILE_SAMPLES_X = 128;
    public static final int TILE_SAMPLES_Z = 64;
    /**
     * How many tiles outward from the rectangle the prefetch planner places its ring or strips.
     */
    public static final int PREFETCH_RING = 1;

    private GroundStationMapTiles() {
    }

    public static int spanX(int sampleStep) {
        return TILE_SAMPLES_X * safeStep(sampleStep);
    }

    public static int spanZ(int sampleStep) {
        return TILE_SAMPLES_Z * safeStep(sampleStep);
    }

    /**
     * floorDiv keeps negative coordinates in the correct tile: at step 1, worldX -1 gives index
     * -1, not 0.
     */
    public static int tileIndexX(int worldX, int sampleStep) {
        return Math.floorDiv(worldX, spanX(sampleStep));
    }

    public static int tileIndexZ(int worldZ, int sampleStep) {
        return Math.floorDiv(worldZ, spanZ(sampleStep));
    }

    public static int tileCenterX(int worldX, int sampleStep) {
        return tileCenterXForIndex(tileIndexX(worldX, sampleStep), sampleStep);
    }

    public static int tileCenterZ(int worldZ, int sampleStep) {
        return tileCenterZForIndex(tileIndexZ(worldZ, sampleStep), sampleStep);
    }

    /**
     * Index 0 at step 2 spans x 0 to 255 with center 128; spans are always even, so tileStartX of
     * that center gives back index times span exactly.
     */
    public static int tileCenterXForIndex(int tileIndex, int sampleStep) {
        int span = spanX(sampleStep);
        return tileIndex * span + span / 2;
    }

    public static int tileCenterZForIndex(int tileIndex, int sampleStep) {
        int span = spanZ(sampleStep);
        return tileIndex * span + span / 2;
    }

    public static int tileStartX(int tileCenterX, int sampleStep) {
        return tileCenterX - spanX(sampleStep) / 2;
    }

    public static int tileStartZ(int tileCenterZ, int sampleStep) {
        return tileCenterZ - spanZ(sampleStep) / 2;
    }

    /**
     * Half-open on both axes, so a point on the far edge belongs to the neighbouring tile.
     */
    public static boolean contains(int tileCenterX, int tileCenterZ, int sampleStep, int worldX, int worldZ) {
        int startX = tileStartX(tileCenterX, sampleStep);
        int startZ = tileStartZ(tileCenterZ, sampleStep);
        return worldX >= startX
                && worldX < startX + spanX(sampleStep)
                && worldZ >= startZ
                && worldZ < startZ + spanZ(sampleStep);
    }

    /**
     * Steps below 1 count as 1 so spans never reach zero, which would make floorDiv throw, or go
     * negative.
     */
    private static int safeStep(int sampleStep) {
        return Math.max(1, sampleStep);
    }
}
