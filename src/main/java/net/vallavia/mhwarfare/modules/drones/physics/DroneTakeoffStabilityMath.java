package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Ground-roll rules for the Sych-1 runway takeoff: how much wind reaches the airframe, how the
 * tyres kill sideways drift, and how far the nose may rotate with airspeed. Speeds in m/s.
 */
public final class DroneTakeoffStabilityMath {
    /** Lateral tyre grip at full gear condition, per second. */
    private static final double TYRE_GRIP_PER_SECOND = 9.0D;
    /** Rotation starts at this fraction of takeoff speed and is complete at takeoff speed. */
    private static final double ROTATION_START_FRACTION = 0.7D;
    private static final double MAXIMUM_ROTATION_DEGREES = 12.0D;

    private DroneTakeoffStabilityMath() {
    }

    /** 0 at standstill (the wheels hold the aircraft), smoothly up to 1 at takeoff speed. */
    public static double runwayWindInfluence(double groundSpeed, double minimumTakeoffSpeed) {
        if (!(minimumTakeoffSpeed > 0.0D) || !Double.isFinite(groundSpeed)) {
            return 0.0D;
        }
        return smoothstep(Math.abs(groundSpeed) / minimumTakeoffSpeed);
    }

    /** Follows the takeoff release ramp, held to 0..1. */
    public static double airborneWindInfluence(double takeoffRelease) {
        return Double.isFinite(takeoffRelease) ? clamp01(takeoffRelease) : 1.0D;
    }

    /** Exponential decay of sideways speed by tyre grip; a broken gear (condition 0) has none. */
    public static double lateralSpeedAfterTyreGrip(double lateralSpeed, double landingGearCondition, double tickSeconds) {
        if (!Double.isFinite(lateralSpeed)) {
            return 0.0D;
        }
        double grip = TYRE_GRIP_PER_SECOND * clamp01(landingGearCondition) * Math.max(0.0D, tickSeconds);
        return lateralSpeed * Math.exp(-grip);
    }

    /**
     * Stick pitch maps to nose attitude only once there is enough airspeed to rotate. Like the
     * airborne command (and the autopilot's take-off stick), a positive stick input raises the nose.
     */
    public static double targetRunwayPitchDegrees(double pitchInput, double forwardAirspeed, double minimumTakeoffSpeed) {
        if (!(minimumTakeoffSpeed > 0.0D) || !Double.isFinite(pitchInput) || !Double.isFinite(forwardAirspeed)) {
            return 0.0D;
        }
        double start = minimumTakeoffSpeed * ROTATION_START_FRACTION;
        double authority = clamp01((forwardAirspeed - start) / (minimumTakeoffSpeed - start));
        double stick = Math.max(-1.0D, Math.min(1.0D, pitchInput));
        return stick * MAXIMUM_ROTATION_DEGREES * authority;
    }

    private static double smoothstep(double value) {
        double t = clamp01(value);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
