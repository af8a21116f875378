/*
 * Plans where remote-view terrain should stream for a viewer moving fast. For each tick,
 * State.update reduces the camera position and velocity to a streaming center chunk, a camera
 * chunk and a lead focus chunk. It looks ahead by the longer of two spans: a look-ahead that grows
 * with speed, and the time needed to brake to rest. That lead is capped so it stays inside the
 * chunk radius minus the reserved rings. The smoothed lead carries over between calls and moves
 * only a bounded distance per call. The center uses a deadband so it does not flicker at chunk
 * borders, while the lead focus uses the unsmoothed lead clamped near the center.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/**
 * Predicts where fast-moving remote-view terrain must stream without
 * letting projected velocity become a stray priority focus or rubber-band
 * the streaming center.
 */
public final class RemoteViewHighSpeedPlanner {
    /**
     * Look-ahead at rest, in seconds; predictionSeconds never returns less than this.
     */
    static final double MIN_LOOK_AHEAD_SECONDS = 1.5;
    /**
     * Look-ahead at or above the reference speed, in seconds.
     */
    static final double MAX_LOOK_AHEAD_SECONDS = 2.75;
    /**
     * Speed at which the look-ahead reaches its maximum, which is 4.25 blocks per tick.
     */
    static final double REFERENCE_HIGH_SPEED_BLOCKS_PER_TICK = 255.0 / 60.0;
    /**
     * Deceleration used for braking distance. At 4.25 blocks per tick this gives 4.25²/0.04 ≈
     * 451.6 blocks, or about 106 ticks, which outweighs the 55-tick look-ahead.
     */
    static final double MIN_CONTROLLED_DECELERATION_PER_TICK = 0.02;
    /**
     * Rings kept free at the edge of the radius; with radius 12 the lead may be at most (12-6)*16
     * = 96 blocks.
     */
    static final int PREDICTIVE_EDGE_RESERVE_RINGS = 6;
    static final int CAMERA_SAFETY_RINGS = 6;
    /** Largest change of the smoothed lead per tick during ordinary motion. */
    static final double NORMAL_LEAD_CHANGE_BLOCKS_PER_TICK = 4.0;
    /** Largest change of the smoothed lead per tick when the direction reverses. */
    static final double REVERSAL_LEAD_CHANGE_BLOCKS_PER_TICK = 24.0;
    /**
     * Distance from the previous center chunk's middle that the stream position must exceed before
     * the center steps one chunk on that axis.
     */
    static final double CENTER_HYSTERESIS_BLOCKS = 12.0;
    /**
     * Jumps of more than this many chunks on either axis replace the center at once instead of
     * stepping.
     */
    static final int CENTER_SNAP_DISTANCE_CHUNKS = 4;

    private static final double TICKS_PER_SECOND = 20.0;
    private static final double CHUNK_SIZE = 16.0;
    /**
     * Chunks kept free between the clamped lead focus and the edge of the
     * streaming radius around the center.
     */
    private static final int PRIORITY_EDGE_GUARD_CHUNKS = 2;

    private RemoteViewHighSpeedPlanner() {}

    /**
     * Horizontal offset in blocks from the camera position.
     */
    public record Lead(double x, double z) {
        public static final Lead ZERO = new Lead(0.0, 0.0);
    }

    public record Chunk(int x, int z) {}

    /**
     * Result of one State.update: the chunks to prioritize plus the values they were derived from.
     */
    public record Target(
            Chunk center,
            Chunk cameraFocus,
            Chunk leadFocus,
            Lead smoothedLead,
            Lead targetLead,
            double speedBlocksPerTick,
            double horizonSeconds,
            double brakingDistanceBlocks
    ) {}

    /** Linearly tune the look-ahead from cruise to the reference high speed. */
    public static double predictionSeconds(double speedBlocksPerTick) {
        // NaN, infinite and negative speeds count as zero and so give the minimum look-ahead.
        double safeSpeed = Double.isFinite(speedBlocksPerTick)
                ? Math.max(0.0, speedBlocksPerTick)
                : 0.0;
        // At 2.125 blocks per tick the fraction is 0.5, giving 1.5 + 1.25*0.5 = 2.125 seconds;
        // faster speeds stay at 2.75.
        double speedFraction = Math.min(1.0, safeSpeed / REFERENCE_HIGH_SPEED_BLOCKS_PER_TICK);
        return MIN_LOOK_AHEAD_SECONDS
                + (MAX_LOOK_AHEAD_SECONDS - MIN_LOOK_AHEAD_SECONDS) * speedFraction;
    }

    /**
     * The largest lead that still leaves the reserved edge rings inside
     * the chunk radius.
     */
    public static double maximumLeadBlocks(int radius) {
        // A radius of 6 or less gives 0, which makes targetLead return Lead.ZERO.
        return Math.max(0,
                Math.max(0, radius) - PREDICTIVE_EDGE_RESERVE_RINGS)
                * CHUNK_SIZE;
    }

    /** Constant-deceleration stopping distance from current speed to rest. */
    public static double brakingDistanceBlocks(
            double speedBlocksPerTick,
            double controlledDecelerationBlocksPerTickSquared
    ) {
        // Zero, negative or non-finite inputs mean no braking distance.
        if (!Double.isFinite(speedBlocksPerTick)
                || !Double.isFinite(controlledDecelerationBlocksPerTickSquared)
                || speedBlocksPerTick <= 0.0
                || controlledDecelerationBlocksPerTickSquared <= 0.0) {
            return 0.0;
        }
        // v²/(2a): at speed 1 and deceleration 0.02 this gives 25 blocks.
        return speedBlocksPerTick * speedBlocksPerTick
                / (2.0 * controlledDecelerationBlocksPerTickSquared);
    }

    /**
     * Builds a predictive lead along the velocity over the given horizon,
     * scaled down so its length never exceeds maximumLeadBlocks.
     */
    public static Lead targetLead(
            double velocityXBlocksPerTick,
            double velocityZBlocksPerTick,
            double horizonTicks,
            double maximumLeadBlocks
    ) {
        // Any invalid input, or a non-positive horizon or maximum, yields no lead.
        if (!Double.isFinite(velocityXBlocksPerTick)
                || !Double.isFinite(velocityZBlocksPerTick)
                || !Double.isFinite(horizonTicks)
                || !Double.isFinite(maximumLeadBlocks)
                || horizonTicks <= 0.0
                || maximumLeadBlocks <= 0.0) {
            return Lead.ZERO;
        }

        // The lead is the distance travelled at constant velocity over the horizon.
        double leadX = velocityXBlocksPerTick * horizonTicks;
        double leadZ = velocityZBlocksPerTick * horizonTicks;
        double lengthSquared = leadX * leadX + leadZ * leadZ;
        double maximumSquared = maximumLeadBlocks * maximumLeadBlocks;
        // Comparing squared lengths avoids a square root unless scaling is needed. For velocity
        // (3,4) over 20 ticks the lead is (60,80) with length 100; a maximum of 64 scales it by
        // 0.64 to (38.4,51.2), keeping the direction.
        if (lengthSquared > maximumSquared) {
            double scale = maximumLeadBlocks / Math.sqrt(lengthSquared);
            leadX *= scale;
            leadZ *= scale;
        }
        return new Lead(leadX, leadZ);
    }

    /** Moves from current toward target by at most maximumChange in total distance. */
    public static Lead approach(Lead current, Lead target, double maximumChange) {
        // A null lead is treated as the origin.
        Lead safeCurrent = current == null ? Lead.ZERO : current;
        Lead safeTarget = target == null ? Lead.ZERO : target;
        // A non-positive or non-finite step leaves the current lead unchanged.
        if (!Double.isFinite(maximumChange) || maximumChange <= 0.0) {
            return safeCurrent;
        }

        double deltaX = safeTarget.x - safeCurrent.x;
        double deltaZ = safeTarget.z - safeCurrent.z;
        double deltaSquared = deltaX * deltaX + deltaZ * deltaZ;
        double maximumSquared = maximumChange * maximumChange;
        // Only the step length is capped, so the result stays on the straight line toward the
        // target.
        if (deltaSquared > maximumSquared) {
            double scale = maximumChange / Math.sqrt(deltaSquared);
            deltaX *= scale;
            deltaZ *= scale;
        }
        return new Lead(safeCurrent.x + deltaX, safeCurrent.z + deltaZ);
    }

    /**
     * Applies center deadband and a bounded teleport snap. Small local
     * movement advances one chunk only after it clearly crosses into a
     * neighboring chunk; movement larger than teleportSnapChunks replaces
     * the center at once.
     */
    public static Chunk stabilize(
            Chunk previous,
            double streamCenterX,
            double streamCenterZ,
            double hysteresisBlocks,
            int teleportSnapChunks
    ) {
        Chunk desired = chunkContaining(streamCenterX, streamCenterZ);
        // With no previous center, the camera's own chunk is adopted.
        if (previous == null) {
            return desired;
        }

        int dx = Math.abs(desired.x - previous.x);
        int dz = Math.abs(desired.z - previous.z);
        // The check is per axis, so a jump of 5 chunks on X alone is enough to snap.
        if (dx > teleportSnapChunks || dz > teleportSnapChunks) {
            return desired;
        }

        // Never less than half a chunk, so the center cannot advance before the position actually
        // leaves the previous chunk.
        double threshold = Math.max(8.0, hysteresisBlocks);
        int resolvedX = previous.x;
        int resolvedZ = previous.z;
        // Block coordinates of the middle of the previous center chunk.
        double centerX = resolvedX * CHUNK_SIZE + CHUNK_SIZE * 0.5;
        double centerZ = resolvedZ * CHUNK_SIZE + CHUNK_SIZE * 0.5;
        double offsetX = streamCenterX - centerX;
        double offsetZ = streamCenterZ - centerZ;
        // Each axis moves at most one chunk per call. With previous x=0 (middle at 8) and stream X
        // 21, the offset is 13 > 12, so x becomes 1; at X 20 the offset is exactly 12 and the
        // center stays.
        if (offsetX > threshold) {
            resolvedX++;
        } else if (offsetX < -threshold) {
            resolvedX--;
        }
        if (offsetZ > threshold) {
            resolvedZ++;
        } else if (offsetZ < -threshold) {
            resolvedZ--;
        }
        // Returns the same instance when nothing moved.
        return resolvedX == previous.x && resolvedZ == previous.z
                ? previous
                : new Chunk(resolvedX, resolvedZ);
    }

    public static Chunk chunkContaining(double blockX, double blockZ) {
        // Floors first so negative coordinates map correctly: -0.5 floors to -1, and -1 >> 4 is
        // chunk -1.
        return new Chunk(floorToInt(blockX) >> 4, floorToInt(blockZ) >> 4);
    }

    /**
     * Keeps the focus inside a square of radius-2 chunks around the center; radius 8 allows an
     * offset of at most 6 per axis.
     */
    private static Chunk clampPriorityFocus(Chunk desired, Chunk center, int radius) {
        int usableRadius = Math.max(0, radius - PRIORITY_EDGE_GUARD_CHUNKS);
        return new Chunk(
                clamp(desired.x, center.x - usableRadius, center.x + usableRadius),
                clamp(desired.z, center.z - usableRadius, center.z + usableRadius)
        );
    }

    /**
     * A reversal means both leads are at least one block long and their dot product is negative,
     * that is, they point more than 90° apart.
     */
    private static boolean isDirectionReversal(Lead currentLead, Lead targetLead) {
        double currentLength = currentLead.x * currentLead.x
                + currentLead.z * currentLead.z;
        double targetLength = targetLead.x * targetLead.x
                + targetLead.z * targetLead.z;
        // Very short leads are never treated as reversals, so jitter near rest uses the normal
        // step limit.
        if (currentLength < 1.0 || targetLength < 1.0) {
            return false;
        }
        return currentLead.x * targetLead.x
                + currentLead.z * targetLead.z < 0.0;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static int floorToInt(double value) {
        // The cast truncates toward zero, so negative fractions need one subtracted: -2.3
        // truncates to -2 and ends as -3.
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Per-viewer predictor state. It has no internal synchronization.
     */
    public static final class State {
        /**
         * Persists between updates and moves at most one step limit per call after the first.
         */
        private Lead smoothedLead = Lead.ZERO;
        /**
         * Null until the first update.
         */
        private Chunk stableCenter;
        /**
         * False until the first update, which adopts the raw lead directly with no smoothing.
         */
        private boolean initialized;

        public Target update(
                double cameraX,
                double cameraZ,
                double velocityXBlocksPerTick,
                double velocityZBlocksPerTick,
                int radius
        ) {
            // Non-finite camera or velocity values are replaced by 0 rather than rejected.
            double safeCameraX = finiteOrZero(cameraX);
            double safeCameraZ = finiteOrZero(cameraZ);
            double safeVelocityX = finiteOrZero(velocityXBlocksPerTick);
            double safeVelocityZ = finiteOrZero(velocityZBlocksPerTick);
            int safeRadius = Math.max(0, radius);
            double speed = Math.hypot(safeVelocityX, safeVelocityZ);
            double horizonSeconds = predictionSeconds(speed);
            double maximumLead = maximumLeadBlocks(safeRadius);
            double brakingDistance = brakingDistanceBlocks(
                    speed,
                    MIN_CONTROLLED_DECELERATION_PER_TICK
            );
            double horizonTicks = horizonSeconds * TICKS_PER_SECOND;
            // Guards the division; at near-zero speed there is no braking time.
            double brakingTicks = speed <= 1e-9
                    ? 0.0
                    : brakingDistance / speed;
            // The longer span wins. At speed 1 the look-ahead is about 35.9 ticks against 25
            // braking ticks; at 4.25 it is 55 ticks against about 106. The result is then capped
            // by maximumLead.
            Lead rawLead = targetLead(
                    safeVelocityX,
                    safeVelocityZ,
                    Math.max(horizonTicks, brakingTicks),
                    maximumLead
            );

            if (!initialized) {
                smoothedLead = rawLead;
                initialized = true;
            } else {
                // A reversal allows steps of 24 blocks instead of 4, so the lead swings to the new
                // direction quickly.
                double changeLimit = isDirectionReversal(smoothedLead, rawLead)
                        ? REVERSAL_LEAD_CHANGE_BLOCKS_PER_TICK
                        : NORMAL_LEAD_CHANGE_BLOCKS_PER_TICK;
                smoothedLead = approach(
                        smoothedLead,
                        rawLead,
                        changeLimit
                );
            }

            // The center follows the camera position, not the lead.
            stableCenter = stabilize(
                    stableCenter,
                    safeCameraX,
                    safeCameraZ,
                    CENTER_HYSTERESIS_BLOCKS,
                    CENTER_SNAP_DISTANCE_CHUNKS
            );
            Chunk cameraFocus = chunkContaining(safeCameraX, safeCameraZ);
            // Built from the raw lead, so the focus reacts at once while smoothedLead is only
            // reported.
            Chunk rawLeadFocus = chunkContaining(
                    safeCameraX + rawLead.x,
                    safeCameraZ + rawLead.z
            );
            // The clamp is measured from the stabilized center, not the camera chunk.
            Chunk leadFocus = clampPriorityFocus(
                    rawLeadFocus,
                    stableCenter,
                    safeRadius
            );

            return new Target(
                    stableCenter,
                    cameraFocus,
                    leadFocus,
                    smoothedLead,
                    rawLead,
                    speed,
                    horizonSeconds,
                    brakingDistance
            );
        }
    }
}
