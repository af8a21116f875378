package net.vallavia.mhwarfare.modules.drones.remoteview.server;

/** Enforces the high-speed camera-column delivery barrier without blocking ordinary terrain. */
public final class RemoteViewCameraCenterDeliveryPolicy {
    /** In-flight payload cap for camera-critical sends while the exact column is pending. */
    public static final int HIGH_SPEED_MAX_IN_FLIGHT_WHILE_CENTER_UNAPPLIED = 8;

    private RemoteViewCameraCenterDeliveryPolicy() {
    }

    /**
     * At high speed, a required exact camera-column payload holds back other
     * payloads until the client has acknowledged it.
     */
    public static boolean barrierRequired(double speedBlocksPerTick,
                                          boolean exactCameraRequired,
                                          long exactCameraSentSequence,
                                          long lastAcknowledgedPayloadSequence) {
        if (!RemoteViewPriorityLaneScheduler.isHighSpeed(speedBlocksPerTick)
                || !exactCameraRequired) {
            return false;
        }
        // A negative sent sequence means the exact column has not been sent, so the barrier holds.
        // It lifts once the acknowledged sequence reaches the sent one.
        return exactCameraSentSequence < 0L
                || lastAcknowledgedPayloadSequence < exactCameraSentSequence;
    }

    /** While the exact column is unapplied, only that column may borrow the small reserve. */
    public static boolean allowNonExactWhileBarrier(boolean cameraCritical,
                                                    int inFlightChunkPayloads) {
        // Non-critical payloads are always held here. Critical ones pass only while fewer than 8
        // payloads are in flight.
        return cameraCritical
                && Math.max(0, inFlightChunkPayloads) < HIGH_SPEED_MAX_IN_FLIGHT_WHILE_CENTER_UNAPPLIED;
    }
}
