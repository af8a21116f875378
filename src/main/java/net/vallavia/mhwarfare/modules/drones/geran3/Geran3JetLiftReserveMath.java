/*
 * Works out how far the GERAN-3 jet may bank before its available lift can no longer hold level
 * flight, and how much of the ordinary bank limit remains as turn authority. command estimates
 * lift from dynamic pressure at the current airspeed. It uses a lift coefficient taken at a fixed
 * fraction of the stall-onset angle from the shared jet aerodynamic profile. The lift surplus over
 * a fixed weight becomes a bank angle, and that limit is then blended down toward 12 degrees as
 * the sink rate grows.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.physics.JetUavAerodynamicProfile;

/**
 * Lift reserve gate for the GERAN-3 jet UAV.
 *
 * Limits the bank angle to what the available route lift can sustain in level flight, and further
 * reduces it while the aircraft is sinking. The resulting turn authority scales the turn command.
 */
public final class Geran3JetLiftReserveMath {
    private static final double AIR_DENSITY_KG_M3 = 1.225D;
    private static final double GRAVITY_M_S2 = 9.80665D;
    private static final double MIN_AIRSPEED_M_S = 25.0D;
    private static final double LIFT_RESERVE_FACTOR = 1.08D;
    private static final double MIN_SINK_PROTECTED_BANK_DEGREES = 12.0D;
    private static final double SINK_PROTECTION_START = 0.16D;
    private static final double SINK_PROTECTION_FULL = 0.55D;
    /**
     * Fraction of the stall-onset angle of attack treated as usable for route turns.
     */
    public static final double ROUTE_TRIM_STALL_FRACTION = 0.72D;

    private Geran3JetLiftReserveMath() {
    }

    public static Result command(double speedBlocksPerTick, double verticalSpeedBlocksPerTick,
                                 double ordinaryBankLimitDegrees) {
        // The caller's limit is kept within 0 to 89 degrees, and NaN becomes 0.
        double ordinaryBankLimit = clamp(ordinaryBankLimitDegrees, 0.0D, 89.0D);
        JetUavAerodynamicProfile aero = Geran3FlightProfile.JET_PROFILE.aerodynamics();
        double speed = Math.max(MIN_AIRSPEED_M_S, finiteOrZero(speedBlocksPerTick) * 20.0D);
        double dynamicPressure = 0.5D * AIR_DENSITY_KG_M3 * speed * speed;
        double availableAoA = aero.stallStartRadians() * ROUTE_TRIM_STALL_FRACTION;
        double availableCl = Math.max(
                0.0D,
                aero.zeroAngleLiftCoefficient() + aero.liftSlopePerRadian() * availableAoA);
        double availableLift = dynamicPressure * aero.wingAreaSquareMeters() * availableCl;
        // Level-flight weight including the lift reserve factor.
        double levelWeightNewtons = 3283.26642D;
        double liftLimitedBank;
        // Without surplus lift no bank is allowed at all. With a surplus, the bank is acos(weight
        // / lift): lift twice the weight gives a cosine of 0.5 and 60 degrees.
        if (availableLift <= levelWeightNewtons) {
            liftLimitedBank = 0.0D;
        } else {
            double requiredCosine = clamp(levelWeightNewtons / availableLift, 0.0D, 1.0D);
            liftLimitedBank = Math.toDegrees(Math.acos(requiredCosine));
        }

        double safeBankLimit = Math.min(ordinaryBankLimit, liftLimitedBank);
        double sinkRate = Math.max(0.0D, -finiteOrZero(verticalSpeedBlocksPerTick));
        // Sink severity rises smoothly from 0 at 0.16 blocks per tick of sink to 1 at 0.55, so a
        // sink of 0.355 gives 0.5. A climb or a NaN vertical speed counts as no sink.
        double sinkSeverity = smoothStep(clamp((sinkRate - SINK_PROTECTION_START)
                / (SINK_PROTECTION_FULL - SINK_PROTECTION_START), 0.0D, 1.0D));
        // This interpolates from the safe limit toward the smaller of that limit and 12 degrees,
        // so limits already under 12 are never raised. For example, a safe limit of 40 at severity
        // 0.5 gives 26.
        double sinkProtectedBank = safeBankLimit
                + (Math.min(safeBankLimit, MIN_SINK_PROTECTED_BANK_DEGREES) - safeBankLimit)
                * sinkSeverity;
        // The guard avoids dividing by a zero ordinary limit. A protected bank of 26 out of an
        // ordinary 64 gives an authority of about 0.41.
        double turnAuthority = ordinaryBankLimit <= 1.0e-6D
                ? 0.0D
                : clamp(sinkProtectedBank / ordinaryBankLimit, 0.0D, 1.0D);
        return new Result(sinkProtectedBank, turnAuthority, liftLimitedBank, sinkSeverity);
    }

    private static double smoothStep(double value) {
        double t = clamp(value, 0.0D, 1.0D);
        // Cubic smoothstep 3t² − 2t³, which is flat at both ends.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }

    public record Result(
            double safeBankLimitDegrees,
            double turnAuthority,
            double liftLimitedBankDegrees,
            double sinkProtectionProgress) {
    }
}
