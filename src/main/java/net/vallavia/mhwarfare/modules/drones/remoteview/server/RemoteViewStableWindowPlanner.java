/*
 * Builds the square window of chunks around a center and orders them for loading. Every chunk
 * within radius of the center on both axes is required, and priorityTier marks those near the
 * camera, the lead point or the path between them as critical. The ordered list puts tier 0 chunks
 * first, then tier 1, each sorted by urgency. All remaining chunks follow in rings from the center
 * outward, so each required chunk appears exactly once. Chunk coordinates travel as longs built by
 * pack.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RemoteViewStableWindowPlanner {
    private static final int CAMERA_BUBBLE_RADIUS = 4;
    private static final int INNER_CORRIDOR_RADIUS = 2;
    private static final int OUTER_CORRIDOR_RADIUS = 4;
    private static final int LEAD_BUBBLE_RADIUS = 4;
    private static final int CENTER_BUBBLE_RADIUS = 3;

    private RemoteViewStableWindowPlanner() {
    }

    /**
     * This form makes camera and center coincide, so the camera bubble and the corridor start at
     * the window center.
     */
    public static Plan plan(int centerX, int centerZ, int motionFocusX, int motionFocusZ, int radius) {
        return plan(centerX, centerZ, centerX, centerZ, motionFocusX, motionFocusZ, radius);
    }

    public static Plan plan(
            int centerX,
            int centerZ,
            int cameraX,
            int cameraZ,
            int leadX,
            int leadZ,
            int radius
    ) {
        // Negative radii are treated as 0, which gives a single-chunk window. A radius of 2 gives
        // a 5 by 5 square of 25 chunks.
        int safeRadius = Math.max(0, radius);
        int diameter = safeRadius * 2 + 1;
        int capacity = diameter * diameter;
        Set<Long> required = new HashSet<>(capacity * 2);
        Set<Long> critical = new HashSet<>(Math.min(capacity * 2, 512));
        List<Long> ordered = new ArrayList<>(capacity);
        List<Long> immediate = new ArrayList<>(128);
        List<Long> corridor = new ArrayList<>(384);

        for (int x = centerX - safeRadius; x <= centerX + safeRadius; x++) {
            for (int z = centerZ - safeRadius; z <= centerZ + safeRadius; z++) {
                long packed = pack(x, z);
                required.add(packed);

                int tier = priorityTier(x, z, centerX, centerZ, cameraX, cameraZ, leadX, leadZ);
                // Tiers 0 and 1 are critical, and tier 2 chunks are left for the ring pass.
                if (tier < 2) {
                    critical.add(packed);
                    if (tier == 0) {
                        immediate.add(packed);
                    } else {
                        corridor.add(packed);
                    }
                }
            }
        }

        // Sorts by urgencyScore, breaking ties by squared distance to the lead point.
        Comparator<Long> criticalOrder = Comparator
                .comparingDouble((Long packed) -> urgencyScore(unpackX(packed), unpackZ(packed), centerX, centerZ, cameraX, cameraZ, leadX, leadZ))
                .thenComparingInt(packed -> distanceSquared(unpackX(packed), unpackZ(packed), leadX, leadZ));
        immediate.sort(criticalOrder);
        corridor.sort(criticalOrder);

        ordered.addAll(immediate);
        ordered.addAll(corridor);
        // The rings must run after the critical lists are filled, because appendBackground skips
        // every chunk already in critical.
        appendBackgroundByRings(ordered, critical, centerX, centerZ, safeRadius);
        return new Plan(required, critical, ordered);
    }

    private static void appendBackgroundByRings(
            List<Long> ordered,
            Set<Long> critical,
            int centerX,
            int centerZ,
            int radius
    ) {
        // Ring 0 is the center chunk itself.
        appendBackground(ordered, critical, centerX, centerZ);
        for (int ring = 1; ring <= radius; ring++) {
            int minimumX = centerX - ring;
            int maximumX = centerX + ring;
            int minimumZ = centerZ - ring;
            int maximumZ = centerZ + ring;

            // Top and bottom rows take every x, corners included, while the side columns exclude
            // both ends. Ring k therefore visits 8k chunks once each; ring 1 gives 3 + 3 + 1 + 1 =
            // 8.
            for (int x = minimumX; x <= maximumX; x++) {
                appendBackground(ordered, critical, x, minimumZ);
                appendBackground(ordered, critical, x, maximumZ);
            }
            for (int z = minimumZ + 1; z < maximumZ; z++) {
                appendBackground(ordered, critical, minimumX, z);
                appendBackground(ordered, critical, maximumX, z);
            }
        }
    }

    private static void appendBackground(List<Long> ordered, Set<Long> critical, int x, int z) {
        long packed = pack(x, z);
        if (!critical.contains(packed)) {
            ordered.add(packed);
        }
    }

    public static int priorityTier(int chunkX, int chunkZ, int centerX, int centerZ, int motionFocusX, int motionFocusZ) {
        return priorityTier(chunkX, chunkZ, centerX, centerZ, centerX, centerZ, motionFocusX, motionFocusZ);
    }

    public static int priorityTier(
            int chunkX,
            int chunkZ,
            int centerX,
            int centerZ,
            int cameraX,
            int cameraZ,
            int leadX,
            int leadZ
    ) {
        // Tier 0 covers chunks within 4 of the camera on both axes or within Euclidean distance 2
        // of the camera-to-lead segment. With camera (0,0) and lead (10,0), chunk (6,2) is exactly
        // 2 from the segment, so it is tier 0.
        if (withinRadius(chunkX, chunkZ, cameraX, cameraZ, CAMERA_BUBBLE_RADIUS)
                || distanceToSegmentSquared(chunkX, chunkZ, cameraX, cameraZ, leadX, leadZ)
                <= INNER_CORRIDOR_RADIUS * INNER_CORRIDOR_RADIUS) {
            return 0;
        }

        // Tier 1 covers the lead square of radius 4, the center square of radius 3, or chunks
        // within distance 4 of the segment. In the same example, chunk (6,3) misses tier 0
        // (distance squared 9) but lies within 4 of lead (10,0) on both axes, so it is tier 1.
        if (withinRadius(chunkX, chunkZ, leadX, leadZ, LEAD_BUBBLE_RADIUS)
                || withinRadius(chunkX, chunkZ, centerX, centerZ, CENTER_BUBBLE_RADIUS)
                || distanceToSegmentSquared(chunkX, chunkZ, cameraX, cameraZ, leadX, leadZ)
                <= OUTER_CORRIDOR_RADIUS * OUTER_CORRIDOR_RADIUS) {
            return 1;
        }
        return 2;
    }

    public static long pack(int x, int z) {
        // x fills the low 32 bits and z the high 32. Masking stops a negative x from
        // sign-extending over z; for example, pack(-1, 2) has low word 0xFFFFFFFF and high word 2.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static int unpackX(long packed) {
        return (int) packed;
    }

    public static int unpackZ(long packed) {
        // The signed shift restores negative z values.
        return (int) (packed >> 32);
    }

    private static double urgencyScore(
            int chunkX,
            int chunkZ,
            int centerX,
            int centerZ,
            int cameraX,
            int cameraZ,
            int leadX,
            int leadZ
    ) {
        // Tier 0 is ranked by distance to the camera and tier 1 by distance to whichever of camera
        // or lead is nearer. Any other chunk is ranked by distance to the center.
        int tier = priorityTier(chunkX, chunkZ, centerX, centerZ, cameraX, cameraZ, leadX, leadZ);
        if (tier == 0) {
            return distanceSquared(chunkX, chunkZ, cameraX, cameraZ);
        }
        if (tier == 1) {
            return Math.min(
                    distanceSquared(chunkX, chunkZ, cameraX, cameraZ),
                    distanceSquared(chunkX, chunkZ, leadX, leadZ)
            );
        }
        return distanceSquared(chunkX, chunkZ, centerX, centerZ);
    }

    private static boolean withinRadius(int x, int z, int focusX, int focusZ, int radius) {
        // A square test on each axis, not a circle.
        return Math.abs(x - focusX) <= radius && Math.abs(z - focusZ) <= radius;
    }

    private static double distanceToSegmentSquared(
            int pointX,
            int pointZ,
            int startX,
            int startZ,
            int endX,
            int endZ
    ) {
        double segmentX = endX - startX;
        double segmentZ = endZ - startZ;
        double segmentLengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // When camera and lead share a chunk the segment has no length, so the distance to that
        // point is used instead of dividing by zero.
        if (segmentLengthSquared <= 1.0E-9D) {
            return distanceSquared(pointX, pointZ, startX, startZ);
        }

        double projection = ((pointX - startX) * segmentX + (pointZ - startZ) * segmentZ) / segmentLengthSquared;
        // Clamping the projection to [0, 1] measures to the nearest endpoint for points beyond
        // either end of the segment.
        projection = Math.max(0.0D, Math.min(1.0D, projection));
        double closestX = startX + segmentX * projection;
        double closestZ = startZ + segmentZ * projection;
        double deltaX = pointX - closestX;
        double deltaZ = pointZ - closestZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private static int distanceSquared(int firstX, int firstZ, int secondX, int secondZ) {
        int deltaX = firstX - secondX;
        int deltaZ = firstZ - secondZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * requiredChunks is the full square and criticalChunks its tier 0 and tier 1 subset.
     * orderedChunks holds every required chunk in load order.
     */
    public record Plan(
            Set<Long> requiredChunks,
            Set<Long> criticalChunks,
            List<Long> orderedChunks
    ) {
    }
}
