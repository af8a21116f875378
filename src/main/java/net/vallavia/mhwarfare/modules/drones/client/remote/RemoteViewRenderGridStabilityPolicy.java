/*
 * Decides whether the render origin stays on the previous chunk or moves to the camera chunk.
 * Without a previous origin, without fast motion, or with no cache guard, it follows the camera.
 * Otherwise it holds the previous origin while the camera is within min(2, guard) chunks and the
 * resident centre within guard chunks, both measured by Chebyshev distance.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionPriorityPolicy;

/**
 * Selects the renderer's floating origin. A short recenter hold is allowed only at high
 * speed while both the camera and the resident window stay near the previous origin.
 */
public final class RemoteViewRenderGridStabilityPolicy {
    /** Fast-motion speed gate in blocks per tick. */
    public static final double HIGH_SPEED_BLOCKS_PER_TICK = 2.0D;

    /** Largest camera offset, in chunks, for which the previous origin is held. */
    public static final int MAX_HELD_CAMERA_CHUNKS = 2;

    private RemoteViewRenderGridStabilityPolicy() {
    }

    public static Origin select(
        Origin previous,
        int cameraChunkX,
        int cameraChunkZ,
        int residentCenterChunkX,
        int residentCenterChunkZ,
        int cacheGuard,
        double flightSpeedBlocksPerTick
    ) {
        int guard = Math.max(0, cacheGuard);
        boolean highSpeed = RemoteViewMotionPriorityPolicy.isFastMotion(flightSpeedBlocksPerTick);
        // A guard of zero or less disables holding entirely.
        if (previous == null || !highSpeed || guard <= 0) {
            return cameraOrigin(previous, cameraChunkX, cameraChunkZ);
        }

        // Example: previous (10, 10), camera (12, 11), resident (11, 10), guard 3: camera offset 2
        // ≤ 2 and resident offset 1 ≤ 3, so (10, 10) is held with cameraOffsetChunks 2.
        int maximumCameraOffset = Math.min(MAX_HELD_CAMERA_CHUNKS, guard);
        int cameraOffset = chebyshevDistance(
            previous.chunkX,
            previous.chunkZ,
            cameraChunkX,
            cameraChunkZ
        );
        int residentOffset = chebyshevDistance(
            previous.chunkX,
            previous.chunkZ,
            residentCenterChunkX,
            residentCenterChunkZ
        );
        if (cameraOffset > maximumCameraOffset || residentOffset > guard) {
            return cameraOrigin(previous, cameraChunkX, cameraChunkZ);
        }
        // held is true only when the camera has left the origin chunk; recentered stays false
        // because the origin did not move.
        return new Origin(
            previous.chunkX,
            previous.chunkZ,
            cameraOffset > 0,
            false,
            cameraOffset
        );
    }

    public static double chunkCenterBlock(int chunk) {
        // Block coordinate of a chunk's middle; chunk -1 gives -8.
        return chunk * 16.0D + 8.0D;
    }

    private static Origin cameraOrigin(Origin previous, int cameraChunkX, int cameraChunkZ) {
        // recentered reports a move away from a previous origin, so a first selection is never a
        // recenter.
        boolean recentered = previous != null
            && (previous.chunkX != cameraChunkX || previous.chunkZ != cameraChunkZ);
        return new Origin(cameraChunkX, cameraChunkZ, false, recentered, 0);
    }

    private static int chebyshevDistance(int firstX, int firstZ, int secondX, int secondZ) {
        return Math.max(Math.abs(firstX - secondX), Math.abs(firstZ - secondZ));
    }

    public record Origin(
        int chunkX,
        int chunkZ,
        boolean held,
        boolean recentered,
        int cameraOffsetChunks
    ) {
    }
}
