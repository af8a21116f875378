/*
 * Launch-gate arithmetic for the jet interceptor catapult. The engine counts as ready only when it
 * is running with a finite spool of at least 0.78, and release also requires the aircraft to be
 * mounted. Commands are clamped to the range 0 to 1: NaN or infinity gives 0, and 1.3 gives 1.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

public final class JetInterceptorCatapultLaunchMath {
    public static final double RAIL_LENGTH_BLOCKS = 6.25D;
    public static final double AIRCRAFT_ELEVATION_DEGREES = 8.0D;
    public static final double DEFAULT_PRE_SPOOL_COMMAND = 0.84D;
    public static final double DEFAULT_READY_SPOOL = 0.78D;

    private JetInterceptorCatapultLaunchMath() {
    }

    public static boolean engineReady(boolean running, double spool) {
        return running && Double.isFinite(spool) && spool >= DEFAULT_READY_SPOOL;
    }

    public static boolean releaseAllowed(boolean mounted, boolean running, double spool) {
        return mounted && engineReady(running, spool);
    }

    public static double clampCommand(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
