/*
 * Decides whether an entity near the remote view should be tracked, using vanilla's per-entity
 * range plus a margin for entities that are already tracked.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/** Adds one fixed movement guard to vanilla's per-entity tracking range. */
public final class RemoteViewGenericEntityInterestPolicy {
    public static final double TRACKING_HYSTERESIS_BLOCKS = 32.0D;

    private RemoteViewGenericEntityInterestPolicy() {
    }

    public static double trackingRangeBlocks(int vanillaClientTrackingRangeChunks,
                                             boolean alreadyTracked) {
        double vanillaRange = Math.max(0, vanillaClientTrackingRangeChunks) * 16.0D;
        if (vanillaRange <= 0.0D) {
            return 0.0D;
        }
        // With 8 chunks the range is 128 blocks; an entity starts being tracked inside 128 and
        // stays tracked until beyond 160, so one near the edge does not toggle.
        return vanillaRange + (alreadyTracked ? TRACKING_HYSTERESIS_BLOCKS : 0.0D);
    }

    public static boolean withinHorizontalRange(double viewX,
                                                double viewZ,
                                                double entityX,
                                                double entityZ,
                                                int vanillaClientTrackingRangeChunks,
                                                boolean alreadyTracked) {
        double range = trackingRangeBlocks(vanillaClientTrackingRangeChunks, alreadyTracked);
        if (range <= 0.0D) {
            return false;
        }
        double dx = entityX - viewX;
        double dz = entityZ - viewZ;
        // Only X and Z are compared, squared, so height is ignored.
        return dx * dx + dz * dz <= range * range;
    }
}
