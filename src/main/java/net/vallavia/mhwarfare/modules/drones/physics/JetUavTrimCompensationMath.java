/*
 * Estimates the angle of attack needed to hold level flight at the current speed and bank, and the
 * normalised pitch command that offsets the airframe's stability moment at that angle. command
 * converts speed to metres per second and forms dynamic pressure from a fixed air density. It
 * divides weight by the bank cosine to get the required lift, then solves a linear lift curve for
 * the angle and clamps it. The pitch moment at that angle is then turned into a rate and scaled
 * into the −1 to 1 command range.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Trim angle-of-attack and pitch feed-forward for level flight.
 *
 * <p>A bank angle increases the required lift, so the trim incidence grows
 * with bank to hold altitude.</p>
 */
public final class JetUavTrimCompensationMath {
    private static final double AIR_DENSITY_KG_M3 = 1.225;
    private static final double GRAVITY_M_S2 = 9.80665;
    /**
     * Lower airspeeds are raised to this value, so at slow speed trim is computed as if flying at
     * 25 m/s.
     */
    private static final double MIN_CONTROL_AIRSPEED_M_S = 25.0;
    private static final double MIN_TRIM_AOA_RADIANS = Math.toRadians(1.0);
    private static final double MAX_TRIM_STALL_FRACTION = 0.72;
    /**
     * acos(0.72) is about 44 degrees, so required lift grows by at most about 1.39 times with
     * bank.
     */
    private static final double MIN_BANK_COSINE = 0.72;

    private JetUavTrimCompensationMath() {
    }

    public static Result command(
            double gameplayMassKilograms,
            JetUavAerodynamicProfile aero,
            JetUavControlProfile controls,
            double speedBlocksPerTick,
            double rollDegrees) {
        // Missing profiles yield a zero angle and zero command rather than an exception.
        if (aero == null || controls == null) {
            return Result.zero();
        }

        double airspeedMetersPerSecond = Math.max(
                MIN_CONTROL_AIRSPEED_M_S,
                Math.max(0.0, finiteOrZero(speedBlocksPerTick)) * 20.0);
        double dynamicPressure = 0.5
                * AIR_DENSITY_KG_M3
                * airspeedMetersPerSecond
                * airspeedMetersPerSecond;
        double bankCosine = Math.abs(Math.cos(Math.toRadians(finiteOrZero(rollDegrees))));
        bankCosine = Math.max(MIN_BANK_COSINE, bankCosine);

        double requiredLiftNewtons = Math.max(0.0, finiteOrZero(gameplayMassKilograms))
                * GRAVITY_M_S2
                / bankCosine;
        double requiredLiftCoefficient = requiredLiftNewtons
                / Math.max(1.0, dynamicPressure * aero.wingAreaSquareMeters());
        double trimAoARadians = (requiredLiftCoefficient
                - aero.zeroAngleLiftCoefficient())
                / aero.liftSlopePerRadian();
        // The angle is held between 1 degree and 72% of stall start, so trim stays short of stall.
        trimAoARadians = clamp(
                trimAoARadians,
                MIN_TRIM_AOA_RADIANS,
                aero.stallStartRadians() * MAX_TRIM_STALL_FRACTION);

        double pitchReference = dynamicPressure
                * aero.wingAreaSquareMeters()
                * aero.meanAerodynamicChordMeters();
        double stabilityMomentNewtonMeters = trimAoARadians
                * pitchReference
                * aero.pitchStabilityCoefficient();
        // Dividing by inertia times rate response turns the moment into a desired rate; the minus
        // sign opposes the stability moment.
        double desiredFeedForwardRate = -stabilityMomentNewtonMeters
                / Math.max(
                        1.0,
                        controls.pitchInertiaKilogramMetersSquared()
                                * controls.rateResponsePerSecond());
        // The command is the rate as a fraction of the maximum pitch rate, clamped to ±1 below.
        double feedForwardCommand = desiredFeedForwardRate
                / controls.maximumPitchRateRadiansPerSecond();
        return new Result(
                Math.toDegrees(trimAoARadians),
                clamp(feedForwardCommand, -1.0, 1.0));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record Result(double trimAngleOfAttackDegrees, double feedForwardCommand) {
        public static Result zero() {
            return new Result(0.0, 0.0);
        }
    }
}
