/*
 * Picks how many world blocks each map sample covers from zoom and viewport size, and snaps any
 * requested step to one of the four supported values 1, 2, 4 and 6.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapLod {
    public static final int DETAIL_STEP = 1;
    public static final int DEFAULT_STEP = 2;
    public static final int REGIONAL_STEP = 4;
    public static final int FAR_STEP = 6;

    private GroundStationMapLod() {
    }

    /**
     * Visible span is viewport pixels divided by zoom, rounded up; e.g. 512 px at zoom 0.5 is 1024
     * blocks, giving DEFAULT_STEP. Zoom is floored at 0.01 so zero or negative zoom cannot divide
     * by zero.
     */
    public static int stepForViewport(double zoom, int viewportPixels) {
        double safeZoom = Math.max(0.01D, zoom);
        int visibleWorldSpan = (int) Math.ceil(viewportPixels / safeZoom);

        if (visibleWorldSpan <= 768) {
            return DETAIL_STEP;
        }

        if (visibleWorldSpan <= 1536) {
            return DEFAULT_STEP;
        }

        if (visibleWorldSpan <= 3072) {
            return REGIONAL_STEP;
        }

        return FAR_STEP;
    }

    /**
     * Rounds up to the next supported step, so 3 becomes 4 and anything above 4 becomes 6; zero
     * and negatives become 1.
     */
    public static int canonicalize(int requestedStep) {
        if (requestedStep <= DETAIL_STEP) {
            return DETAIL_STEP;
        }

        if (requestedStep <= DEFAULT_STEP) {
            return DEFAULT_STEP;
        }

        if (requestedStep <= REGIONAL_STEP) {
            return REGIONAL_STEP;
        }

        return FAR_STEP;
    }
}
