/*
 * Checks, with no side effects, whether the drone's fuse state and motion count as a committed
 * terminal dive.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

/**
 * Decides whether the drone's current kinematic state counts as a committed terminal dive.
 */
public final class LancetTerminalAttackMath {
    public static final float MIN_DIVE_PITCH_DEGREES = 16f;
    public static final double MAX_VERTICAL_VELOCITY = -0.12;
    public static final double MIN_SPEED_SQUARED = 0.49;

    private LancetTerminalAttackMath() { }

    /**
     * The fuse must be live and all three numbers finite, so NaN or infinite input gives false.
     * Pitch must be at least 16 degrees and vertical velocity -0.12 or lower. Speed squared must
     * be at least 0.49, which means a speed of at least 0.7.
     */
    public static boolean isCommitted(boolean contactFuseLive,
                                      float pitchDegrees,
                                      double verticalVelocity,
                                      double speedSquared) {
        return contactFuseLive
                && Float.isFinite(pitchDegrees)
                && Double.isFinite(verticalVelocity)
                && Double.isFinite(speedSquared)
                && pitchDegrees >= MIN_DIVE_PITCH_DEGREES
                && verticalVelocity <= MAX_VERTICAL_VELOCITY
                && speedSquared >= MIN_SPEED_SQUARED;
    }
}
