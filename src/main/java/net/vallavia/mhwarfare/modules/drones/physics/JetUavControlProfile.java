/*
 * Holds the per-axis inertia, rate limits and moment limits, plus the thresholds that
 * JetUavFlightMath.controlAuthority uses to fade authority at low dynamic pressure and at high
 * speed. The compact constructor checks every component and throws IllegalArgumentException at the
 * first invalid one, so a built instance already meets the ranges below.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Resolved command response of an airframe. */
public record JetUavControlProfile(
        double pitchInertiaKilogramMetersSquared,
        double yawInertiaKilogramMetersSquared,
        double rollInertiaKilogramMetersSquared,
        double maximumPitchRateRadiansPerSecond,
        double maximumYawRateRadiansPerSecond,
        double maximumRollRateRadiansPerSecond,
        double maximumPitchMomentNewtonMeters,
        double maximumYawMomentNewtonMeters,
        double maximumRollMomentNewtonMeters,
        double rateResponsePerSecond,
        double minimumControlDynamicPressurePascals,
        double fullControlDynamicPressurePascals,
        double highSpeedAuthorityOnsetRatio,
        double minimumHighSpeedAuthority,
        double maximumAngularAccelerationRadiansPerSecondSquared
) {
    /**
     * Inertias, rate limits, moment limits, response rate and angular acceleration limit must all
     * be finite and strictly positive, while the minimum control pressure may be zero.
     */
    public JetUavControlProfile {
        requirePositive(pitchInertiaKilogramMetersSquared, "pitchInertiaKilogramMetersSquared");
        requirePositive(yawInertiaKilogramMetersSquared, "yawInertiaKilogramMetersSquared");
        requirePositive(rollInertiaKilogramMetersSquared, "rollInertiaKilogramMetersSquared");
        requirePositive(maximumPitchRateRadiansPerSecond, "maximumPitchRateRadiansPerSecond");
        requirePositive(maximumYawRateRadiansPerSecond, "maximumYawRateRadiansPerSecond");
        requirePositive(maximumRollRateRadiansPerSecond, "maximumRollRateRadiansPerSecond");
        requirePositive(maximumPitchMomentNewtonMeters, "maximumPitchMomentNewtonMeters");
        requirePositive(maximumYawMomentNewtonMeters, "maximumYawMomentNewtonMeters");
        requirePositive(maximumRollMomentNewtonMeters, "maximumRollMomentNewtonMeters");
        requirePositive(rateResponsePerSecond, "rateResponsePerSecond");
        requireNonNegative(minimumControlDynamicPressurePascals, "minimumControlDynamicPressurePascals");
        requirePositive(fullControlDynamicPressurePascals, "fullControlDynamicPressurePascals");
        // Full pressure must be strictly greater than minimum pressure, because controlAuthority
        // divides by (full - minimum); with minimum 0 and full 0 that divisor would be zero.
        if (fullControlDynamicPressurePascals <= minimumControlDynamicPressurePascals) {
            throw new IllegalArgumentException("full control pressure must exceed minimum control pressure");
        }
        // An onset of at most 0.99 keeps the (1 - onset) divisor in controlAuthority at 0.01 or
        // more.
        requireRange(highSpeedAuthorityOnsetRatio, 0.10, 0.99, "highSpeedAuthorityOnsetRatio");
        // A floor of 0.02 means high speed never reduces the high-speed factor below 2 percent,
        // and a value of 1.0 switches the high-speed fade off.
        requireRange(minimumHighSpeedAuthority, 0.02, 1.0, "minimumHighSpeedAuthority");
        requirePositive(maximumAngularAccelerationRadiansPerSecondSquared, "maximumAngularAccelerationRadiansPerSecondSquared");
    }

    /**
     * NaN fails the isFinite test before the comparison, since NaN <= 0.0 alone is false and would
     * let it through.
     */
    private static void requirePositive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    /**
     * Zero is accepted, which lets control start at zero dynamic pressure.
     */
    private static void requireNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void requireRange(double value, double minimum, double maximum, String name) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " is outside its valid range");
        }
    }
}
