/*
 * Splits a square chunk window of the given radius around a center into two priority bands,
 * camera-critical and predictive, for streaming order. plan scans a rectangle that covers the
 * center, camera and lead chunks plus a margin, clipped to the window. It classifies each chunk
 * with the coordinate form of priorityClass, then sorts each band into a deterministic
 * nearest-first order. The packed-key form of priorityClass later answers lookups against the
 * returned bands in constant time. Anything outside both bands counts as background.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RemoteViewStreamingSlaPlanner {
    /**
     * A chunk is camera-critical when its Chebyshev distance from the camera chunk is at most
     * this, which is a 5 by 5 square of 25 chunks.
     */
    public static final int CAMERA_CRITICAL_RADIUS = 2;
    private static final int PRIORITY_EXPANSION_RADIUS = 4;

    private RemoteViewStreamingSlaPlanner() {
    }

    public enum PriorityClass {
        CAMERA_CRITICAL,
        PREDICTIVE,
        BACKGROUND
    }

    /**
     * Each band comes as an ordered list for iteration and as a set for membership tests. plan
     * fills both from the same additions, so each list and its set hold the same keys.
     */
    public record PriorityBands(List<Long> cameraCriticalChunks,
            Set<Long> cameraCriticalSet,
            List<Long> predictiveChunks,
            Set<Long> predictiveSet) {
        /**
         * plan sends every chunk to at most one band, so the two sets are disjoint there and this
         * sum counts no chunk twice.
         */
        public int priorityChunkCount() {
            return cameraCriticalSet.size() + predictiveSet.size();
        }
    }

    /**
     * Produces the camera-critical and predictive priority bands for a chunk window.
     * The scanned rectangle spans the center, camera and lead points plus a margin,
     * clamped to the window; each band is sorted nearest-first.
     */
    public static PriorityBands plan(int centerX, int centerZ, int cameraX, int cameraZ, int leadX, int leadZ, int radius) {
        // A negative radius collapses the window to the center chunk alone.
        int safeRadius = Math.max(0, radius);
        int minimumWindowX = centerX - safeRadius;
        int maximumWindowX = centerX + safeRadius;
        int minimumWindowZ = centerZ - safeRadius;
        int maximumWindowZ = centerZ + safeRadius;
        // Example: center (0,0), camera (3,1), lead (6,2), radius 8 gives X from max(-8, 0-4) = -4
        // to min(8, 6+4) = 8 and Z from -4 to 6. The center always lies inside, so the rectangle
        // is never empty.
        int minimumPriorityX = Math.max(minimumWindowX,
                Math.min(Math.min(cameraX, leadX), centerX) - PRIORITY_EXPANSION_RADIUS);
        int maximumPriorityX = Math.min(maximumWindowX,
                Math.max(Math.max(cameraX, leadX), centerX) + PRIORITY_EXPANSION_RADIUS);
        int minimumPriorityZ = Math.max(minimumWindowZ,
                Math.min(Math.min(cameraZ, leadZ), centerZ) - PRIORITY_EXPANSION_RADIUS);
        int maximumPriorityZ = Math.min(maximumWindowZ,
                Math.max(Math.max(cameraZ, leadZ), centerZ) + PRIORITY_EXPANSION_RADIUS);

        // The capacity of 25 matches the 5 by 5 camera-critical square.
        List<Long> cameraCritical = new ArrayList<>(25);
        Set<Long> cameraCriticalSet = new HashSet<>(64);
        List<Long> predictive = new ArrayList<>(256);
        Set<Long> predictiveSet = new HashSet<>(512);
        for (int x = minimumPriorityX; x <= maximumPriorityX; x++) {
            for (int z = minimumPriorityZ; z <= maximumPriorityZ; z++) {
                long packed = RemoteViewStableWindowPlanner.pack(x, z);
                PriorityClass priorityClass = priorityClass(x, z, centerX, centerZ, cameraX, cameraZ, leadX, leadZ);
                if (priorityClass == PriorityClass.CAMERA_CRITICAL) {
                    cameraCriticalSet.add(packed);
                    cameraCritical.add(packed);
                } else if (priorityClass == PriorityClass.PREDICTIVE) {
                    predictiveSet.add(packed);
                    predictive.add(packed);
                }
            }
        }
        // Camera-critical chunks are ordered by squared distance to the camera, and ties are
        // broken by the packed key so that equal plans always sort the same way.
        cameraCritical.sort(Comparator
                .comparingInt((Long packed) -> distanceSquared(
                        RemoteViewStableWindowPlanner.unpackX(packed),
                        RemoteViewStableWindowPlanner.unpackZ(packed),
                        cameraX,
                        cameraZ))
                .thenComparingLong(Long::longValue));
        // Predictive chunks are ordered first by closeness to the camera-to-lead segment, then by
        // distance to the camera, then by packed key.
        predictive.sort(Comparator
                .comparingDouble((Long packed) -> distanceToSegmentSquared(
                        RemoteViewStableWindowPlanner.unpackX(packed),
                        RemoteViewStableWindowPlanner.unpackZ(packed),
                        cameraX,
                        cameraZ,
                        leadX,
                        leadZ))
                .thenComparingInt(packed -> distanceSquared(
                        RemoteViewStableWindowPlanner.unpackX(packed),
                        RemoteViewStableWindowPlanner.unpackZ(packed),
                        cameraX,
                        cameraZ))
                .thenComparingLong(Long::longValue));
        return new PriorityBands(
                List.copyOf(cameraCritical),
                Set.copyOf(cameraCriticalSet),
                List.copyOf(predictive),
                Set.copyOf(predictiveSet));
    }

    public static PriorityClass priorityClass(int chunkX,
            int chunkZ,
            int centerX,
            int centerZ,
            int cameraX,
            int cameraZ,
            int leadX,
            int leadZ) {
        // The camera test runs first, so a chunk near the camera is never also classed as
        // predictive.
        if (Math.abs(chunkX - cameraX) <= CAMERA_CRITICAL_RADIUS
                && Math.abs(chunkZ - cameraZ) <= CAMERA_CRITICAL_RADIUS) {
            return PriorityClass.CAMERA_CRITICAL;
        }
        // Any tier below 2 from priorityTier counts as predictive, and everything else is
        // background.
        if (RemoteViewStableWindowPlanner.priorityTier(
                chunkX, chunkZ, centerX, centerZ, cameraX, cameraZ, leadX, leadZ) < 2) {
            return PriorityClass.PREDICTIVE;
        }
        return PriorityClass.BACKGROUND;
    }

    public static PriorityClass priorityClass(long packed, PriorityBands bands) {
        // Having no bands means no chunk is prioritised.
        if (bands == null) {
            return PriorityClass.BACKGROUND;
        }
        if (bands.cameraCriticalSet().contains(packed)) {
            return PriorityClass.CAMERA_CRITICAL;
        }
        if (bands.predictiveSet().contains(packed)) {
            return PriorityClass.PREDICTIVE;
        }
        return PriorityClass.BACKGROUND;
    }

    private static int distanceSquared(int firstX, int firstZ, int secondX, int secondZ) {
        int deltaX = firstX - secondX;
        int deltaZ = firstZ - secondZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private static double distanceToSegmentSquared(int pointX,
            int pointZ,
            int startX,
            int startZ,
            int endX,
            int endZ) {
        double segmentX = endX - startX;
        double segmentZ = endZ - startZ;
        double segmentLengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // Integer endpoints give a length of exactly 0 when camera and lead coincide. The distance
        // then falls back to the distance from that single point, which avoids dividing by zero.
        if (segmentLengthSquared <= 1.0E-9) {
            return distanceSquared(pointX, pointZ, startX, startZ);
        }
        // Projection is clamped to 0..1 to stay on the segment. For example, point (6,1) on
        // segment (0,0)-(4,0) gives 24/16 = 1.5, which is clamped to 1, so the closest point is
        // (4,0) and the distance squared is 5.
        double projection = ((pointX - startX) * segmentX + (pointZ - startZ) * segmentZ)
                / segmentLengthSquared;
        projection = Math.max(0.0D, Math.min(1.0D, projection));
        double closestX = startX + segmentX * projection;
        double closestZ = startZ + segmentZ * projection;
        double deltaX = pointX - closestX;
        double deltaZ = pointZ - closestZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }
}
