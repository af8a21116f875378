package net.vallavia.mhwarfare.modules.drones.hornet;

/** Decides whether a Hornet is committed to a terminal dive: live contact fuse,
 * steep enough pitch, descending and fast enough. */
public final class HornetTerminalAttackMath {
    public static final float MIN_DIVE_PITCH_DEGREES = 16.0F;
    /**
     * The drone must be descending by at least 0.12. Zero or upward motion fails.
     */
    public static final double MAX_VERTICAL_VELOCITY = -0.12;
    /**
     * 0.49 is 0.7 squared, so the speed check needs no square root.
     */
    public static final double MIN_SPEED_SQUARED = 0.49;

    private HornetTerminalAttackMath() {
    }

    public static boolean isCommitted(
            boolean contactFuseLive,
            float pitchDegrees,
            double verticalVelocity,
            double speedSquared
    ) {
        // NaN or infinite inputs fail the finite checks. All three thresholds are inclusive.
        return contactFuseLive
                && Float.isFinite(pitchDegrees)
                && Double.isFinite(verticalVelocity)
                && Double.isFinite(speedSquared)
                && pitchDegrees >= MIN_DIVE_PITCH_DEGREES
                && verticalVelocity <= MAX_VERTICAL_VELOCITY
                && speedSquared >= MIN_SPEED_SQUARED;
    }
}
