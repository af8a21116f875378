/*
 * Holds the GERAN-3 launch tuning numbers as shared public constants, along with the single check
 * that decides whether the engine is ready for release.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

/**
 * Launch constants and the launch readiness check for the GERAN-3.
 */
public final class Geran3LaunchMath {
    public static final double LAUNCH_PRE_SPOOL_THROTTLE = 0.76D;
    public static final double LAUNCH_READY_SPOOL = 0.80D;
    public static final double RELEASE_SPEED_BLOCKS_PER_TICK = 0.68D;

    public static final int BOOSTER_BURN_TICKS = 64;

    public static final double IGNITION_KICK_BLOCKS_PER_TICK = 0.30D;

    public static final double IGNITION_CLIMB_BIAS = 0.65D;

    public static final double CONTINUOUS_CLIMB_BIAS = 0.24D;

    public static final double BOOSTER_ACCELERATION_PER_TICK = 0.036D;

    private Geran3LaunchMath() {
    }

    /**
     * Launch is ready only when the engine is running and the spool is a finite value of at least
     * 0.80. A NaN spool is never ready, and neither is 0.79.
     */
    public static boolean isLaunchReady(boolean running, double spool) {
        return running && Double.isFinite(spool) && spool >= LAUNCH_READY_SPOOL;
    }
}
