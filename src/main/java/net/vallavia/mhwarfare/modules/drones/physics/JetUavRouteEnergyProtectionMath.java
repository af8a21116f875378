/*
 * Computes, from current speed, how much climb, recovery pitch, bank and turn authority a
 * route-following jet may use, then applies those limits to requested commands. command is called
 * first: it sanitises the speeds and defines a ramp from the minimum-operation speed up to a
 * full-climb speed 35% of the way to cruise. Progress along that ramp is smoothed into a margin
 * from 0 to 1. The four protect methods take the resulting Result. With a null Result, each
 * returns its sanitised request; otherwise it scales the request by the margin or by a scale
 * derived from it.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Pure low-speed protection policy for route-driven jet UAVs.
 *
 * <p>Scales climb, recovery pitch, bank and turn demands by the speed margin
 * above the minimum-operation speed.</p>
 */
public final class JetUavRouteEnergyProtectionMath {
    /**
     * Fraction of the minimum-operation-to-cruise speed range over which climb
     * authority ramps in.
     */
    private static final double FULL_CLIMB_MARGIN_FRACTION = 0.35;

    private static final double MINIMUM_CLIMB_DEMAND_SCALE = 0.0;
    private static final double MINIMUM_RECOVERY_PITCH_SCALE = 0.10;

    private JetUavRouteEnergyProtectionMath() {}

    public static Result command(
            double speedBlocksPerTick,
            double minimumOperationSpeedBlocksPerTick,
            double cruiseSpeedBlocksPerTick) {
        double speed = Math.max(0.0, finiteOrZero(speedBlocksPerTick));
        // The 1e-6 floor keeps the minimum positive, and cruise is raised to at least the minimum
        // so the ramp cannot run backwards.
        double minimum = Math.max(1.0e-6, finiteOrZero(minimumOperationSpeedBlocksPerTick));
        double cruise = Math.max(minimum, finiteOrZero(cruiseSpeedBlocksPerTick));

        // For example, minimum 0.5 and cruise 1.5 give a full-climb speed of 0.5 + 1.0 × 0.35 =
        // 0.85. A speed of 0.675 is halfway along the ramp, so the margin is smoothStep(0.5) =
        // 0.5.
        double fullClimbSpeed = minimum + (cruise - minimum) * FULL_CLIMB_MARGIN_FRACTION;
        // When cruise equals minimum, the ramp would have zero width, and this floor keeps the
        // division below finite.
        fullClimbSpeed = Math.max(minimum + 1.0e-6, fullClimbSpeed);
        double margin = smoothStep(clamp(
                (speed - minimum) / (fullClimbSpeed - minimum),
                0.0,
                1.0));
        // With a zero minimum, climb scale equals the margin itself, while recovery pitch always
        // keeps at least 10%.
        double climbDemandScale = MINIMUM_CLIMB_DEMAND_SCALE
                + (1.0 - MINIMUM_CLIMB_DEMAND_SCALE) * margin;
        double recoveryPitchScale = MINIMUM_RECOVERY_PITCH_SCALE
                + (1.0 - MINIMUM_RECOVERY_PITCH_SCALE) * margin;

        return new Result(
                speed < minimum,
                margin,
                climbDemandScale,
                recoveryPitchScale,
                minimum,
                fullClimbSpeed);
    }

    public static double protectVerticalSpeed(
            double requestedVerticalSpeedBlocksPerTick,
            Result protection) {
        double requested = finiteOrZero(requestedVerticalSpeedBlocksPerTick);
        // Descents and zero requests pass through unchanged; only positive climb demand is scaled.
        if (requested <= 0.0 || protection == null) {
            return requested;
        }
        return requested * clamp(protection.climbDemandScale(), 0.0, 1.0);
    }

    public static double protectRecoveryPitchDegrees(
            double requestedRecoveryPitchDegrees,
            Result protection) {
        double requested = finiteOrZero(requestedRecoveryPitchDegrees);
        if (requested <= 0.0 || protection == null) {
            return requested;
        }
        // The lower clamp keeps at least 10% of a positive request, even for a Result built with a
        // smaller scale.
        return requested
                * clamp(
                        protection.recoveryPitchScale(),
                        MINIMUM_RECOVERY_PITCH_SCALE,
                        1.0);
    }

    /**
     * Blends the bank limit from the low-energy minimum up to the requested
     * limit as the speed margin grows.
     */
    public static double protectBankLimitDegrees(
            double requestedBankLimitDegrees,
            double minimumLowEnergyBankLimitDegrees,
            Result protection) {
        double requested = Math.max(0.0, finiteOrZero(requestedBankLimitDegrees));
        // The floor is capped at the request, so the blend never exceeds it. For example, request
        // 45, floor 15 and margin 0.5 give 30.
        double minimum = clamp(minimumLowEnergyBankLimitDegrees, 0.0, requested);
        if (protection == null) {
            return requested;
        }
        double margin = clamp(protection.speedMarginProgress(), 0.0, 1.0);
        return minimum + (requested - minimum) * margin;
    }

    /**
     * Reduces turn-control authority only in the low-energy regime. Once speed
     * reaches the full-climb speed, the manoeuvring authority remains fully
     * available.
     */
    public static double protectTurnCommand(
            double requestedTurnCommand,
            Result protection) {
        double requested = finiteOrZero(requestedTurnCommand);
        if (protection == null) {
            return requested;
        }
        // Unlike the bank limit, there is no floor here: at margin 0, turns of either sign are
        // scaled to zero.
        return requested * clamp(protection.speedMarginProgress(), 0.0, 1.0);
    }

    private static double smoothStep(double value) {
        double t = clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite input becomes 0 before clamping, so NaN yields the minimum whenever the
        // minimum is above zero.
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record Result(
            boolean belowMinimumOperationSpeed,
            double speedMarginProgress,
            double climbDemandScale,
            double recoveryPitchScale,
            double minimumOperationSpeedBlocksPerTick,
            double fullClimbSpeedBlocksPerTick) {}
}
