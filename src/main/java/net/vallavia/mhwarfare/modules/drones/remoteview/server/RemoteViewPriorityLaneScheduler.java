package net.vallavia.mhwarfare.modules.drones.remoteview.server;

import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionPriorityPolicy;

/**
 * Chooses which remote-view lane deserves the next scarce processing
 * slot. Fast movement still reserves slots for predictive terrain;
 * it must never starve exact camera coverage, while slow/stopped
 * movement lets camera demand keep more of a tick budget.
 */
public final class RemoteViewPriorityLaneScheduler {
    /** Horizontal speed regarded as high speed. */
    public static final double HIGH_SPEED_THRESHOLD_BLOCKS_PER_TICK = 2.0;
    public static final int NORMAL_CAMERA_GENERATION_RESERVATION = 4;
    public static final int HIGH_SPEED_CAMERA_GENERATION_RESERVATION = 2;
    private static final int HIGH_SPEED_CYCLE_LENGTH = 3;

    private RemoteViewPriorityLaneScheduler() {}

    public enum Lane {
        CAMERA,
        PREDICTIVE,
        NONE
    }

    public record Selection(Lane lane, int nextCursor) {}

    /**
     * The decision comes from RemoteViewMotionPriorityPolicy.isFastMotion, not from
     * HIGH_SPEED_THRESHOLD_BLOCKS_PER_TICK.
     */
    public static boolean isHighSpeed(double horizontalSpeedBlocksPerTick) {
        return RemoteViewMotionPriorityPolicy.isFastMotion(horizontalSpeedBlocksPerTick);
    }

    /**
     * At high speed this returns at most 2, otherwise the normal reservation. A negative
     * reservation becomes 0.
     */
    public static int protectedCameraGenerationSlots(
            double horizontalSpeedBlocksPerTick,
            int normalReservation
    ) {
        int normal = Math.max(0, normalReservation);
        if (!isHighSpeed(horizontalSpeedBlocksPerTick)) {
            return normal;
        }
        return Math.min(normal, HIGH_SPEED_CAMERA_GENERATION_RESERVATION);
    }

    /**
     * Generation selection: at high speed with both lanes pending,
     * predictive gets two of every three picks and camera the third.
     * Below high speed, camera goes first.
     */
    public static Selection selectGeneration(
            double horizontalSpeedBlocksPerTick,
            boolean exactCameraPending,
            boolean cameraHasMarginalPending,
            boolean predictivePending,
            int predictiveCursor
    ) {
        return selectInternal(
                horizontalSpeedBlocksPerTick,
                exactCameraPending,
                cameraHasMarginalPending,
                predictivePending,
                predictiveCursor,
                false
        );
    }

    /**
     * Delivery selection: at high speed with both lanes pending, camera
     * gets two of every three picks and predictive the third, so
     * predictive terrain is still displayed without waiting behind a
     * full camera drain.
     */
    public static Selection selectDelivery(
            double horizontalSpeedBlocksPerTick,
            boolean exactCameraPending,
            boolean cameraPending,
            boolean predictivePending,
            int deliveryCursor
    ) {
        return selectInternal(
                horizontalSpeedBlocksPerTick,
                exactCameraPending,
                cameraPending,
                predictivePending,
                deliveryCursor,
                true
        );
    }

    /**
     * This is the same as selectGeneration.
     */
    public static Selection select(
            double horizontalSpeedBlocksPerTick,
            boolean exactCameraPending,
            boolean cameraHasMarginalPending,
            boolean predictivePending,
            int predictiveCursor
    ) {
        return selectGeneration(
                horizontalSpeedBlocksPerTick,
                exactCameraPending,
                cameraHasMarginalPending,
                predictivePending,
                predictiveCursor
        );
    }

    private static Selection selectInternal(
            double horizontalSpeedBlocksPerTick,
            boolean exactCameraPending,
            boolean cameraHasMarginalPending,
            boolean predictivePending,
            int predictiveCursor,
            boolean delivery
    ) {
        // floorMod maps any cursor, including a negative one, into 0..2.
        int cursor = Math.floorMod(predictiveCursor, HIGH_SPEED_CYCLE_LENGTH);
        // Exact camera work wins at any speed and leaves the cursor unchanged, but only while the
        // camera lane itself is pending.
        if (exactCameraPending && cameraHasMarginalPending) {
            return new Selection(Lane.CAMERA, cursor);
        }
        if (!cameraHasMarginalPending && !predictivePending) {
            return new Selection(Lane.NONE, cursor);
        }
        if (!isHighSpeed(horizontalSpeedBlocksPerTick)) {
            return new Selection(
                    cameraHasMarginalPending ? Lane.CAMERA : Lane.PREDICTIVE,
                    cursor
            );
        }
        // With only one lane pending it is served without advancing the cursor, so the cycle
        // counts only contested picks.
        if (!cameraHasMarginalPending) {
            return new Selection(Lane.PREDICTIVE, cursor);
        }
        if (!predictivePending) {
            return new Selection(Lane.CAMERA, cursor);
        }
        // Cursors 0 and 1 go to camera for delivery and predictive for generation; cursor 2 goes
        // to the other lane. The caller must store the returned cursor, or the ratio is lost.
        Lane lane = delivery
                ? (cursor < 2 ? Lane.CAMERA : Lane.PREDICTIVE)
                : (cursor < 2
                        ? Lane.PREDICTIVE
                        : Lane.CAMERA);
        return new Selection(lane, (cursor + 1) % HIGH_SPEED_CYCLE_LENGTH);
    }
}
