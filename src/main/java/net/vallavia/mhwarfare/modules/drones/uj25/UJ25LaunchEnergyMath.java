/*
 * Supplies the numbers for the UJ-25 launch phase. It gives a readiness gate from engine state and
 * spool, a booster acceleration curve across a burn window, and a throttle that climbs with
 * airspeed. Every method is static and keeps no state, and non-finite inputs are read as zero
 * before use.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

public final class UJ25LaunchEnergyMath {
    public static final int BOOSTER_BURN_TICKS = 48;
    public static final double LAUNCH_PRE_SPOOL_THROTTLE = 0.62D;
    public static final double LAUNCH_READY_SPOOL = 0.60D;
    public static final double RELEASE_SPEED_BLOCKS_PER_TICK = 0.9D;
    public static final double IGNITION_KICK_BLOCKS_PER_TICK = 0.035D;
    public static final double IGNITION_CLIMB_BIAS = 0.10D;
    public static final double CONTINUOUS_CLIMB_BIAS = 0.055D;

    private static final double BOOSTER_START_ACCELERATION = 0.0025D;
    private static final double BOOSTER_PEAK_ACCELERATION = 0.0095D;

    private UJ25LaunchEnergyMath() {
    }

    public static boolean isLaunchReady(boolean engineRunning, double engineSpool) {
        // A NaN or infinite spool counts as 0, so it never reports ready.
        return engineRunning && finiteOrZero(engineSpool) >= LAUNCH_READY_SPOOL;
    }

    public static double accelerationBlocksPerTick(int remainingTicks, int totalTicks) {
        int durationTicks = Math.max(1, totalTicks);
        int clampedRemaining = Math.max(0, remainingTicks);
        // Progress is remaining over total, so it is 1 at ignition and 0 at burnout. A total of 0
        // or less acts as 1, and a negative remaining acts as 0.
        double burnProgress = clamp((double) clampedRemaining / durationTicks, 0.0D, 1.0D);
        double timed = 1.0D - burnProgress;
        double rise = smoothStep(clamp(timed / 0.58D, 0.0D, 1.0D));
        double tail = timed <= 0.78D ? 1.0D : 1.0D - 0.18D * smoothStep((timed - 0.78D) / 0.22D);
        // Example with 48 total: 48 remaining gives 0.0025. 24 remaining gives timed 0.5, rise
        // about 0.948 and a result of about 0.00914. 0 remaining gives the peak 0.0095 times the
        // tail 0.82, about 0.00779.
        return (BOOSTER_START_ACCELERATION + (BOOSTER_PEAK_ACCELERATION - BOOSTER_START_ACCELERATION) * rise) * tail;
    }

    public static double launchThrottle(double speedBlocksPerTick) {
        double speed = clamp(finiteOrZero(speedBlocksPerTick) / UJ25JetProfile.MINIMUM_OPERATION_SPEED_BLOCKS_PER_TICK, 0.0D, 1.0D);
        // Runs from 0.30 at zero speed to 0.60 at or above the minimum operation speed; half that
        // speed gives 0.45.
        return 0.30D + smoothStep(speed) * 0.30D;
    }

    private static double smoothStep(double value) {
        double t = clamp(value, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A non-finite value becomes 0 before clamping, so NaN yields 0 whenever 0 lies inside the
        // range.
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }
}
