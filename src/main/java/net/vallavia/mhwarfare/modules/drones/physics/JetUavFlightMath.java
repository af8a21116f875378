/*
 * Computes per-tick fixed-wing quantities from a JetUavAerodynamicProfile and, for control, a
 * JetUavControlProfile: dynamic pressure, a lift coefficient with stall retention, stall severity,
 * a total drag coefficient and a 0..1 control authority. dragCoefficient takes a lift coefficient,
 * such as one from liftCoefficient, and controlAuthority takes a dynamic pressure, such as one
 * from dynamicPressurePascals. All methods are static and stateless, and they replace NaN or
 * infinite inputs with zero.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Airframe coefficients and control authority for fixed-wing flight. */
public final class JetUavFlightMath {
    private JetUavFlightMath() {
    }

    public static double dynamicPressurePascals(
            double airDensityKilogramsPerCubicMeter,
            double airspeedMetersPerSecond
    ) {
        // Negative density or speed counts as zero; for example, 1.225 kg/m³ at 40 m/s gives 0.5 *
        // 1.225 * 1600 = 980 Pa.
        double density = Math.max(0.0, finiteOrZero(airDensityKilogramsPerCubicMeter));
        double speed = Math.max(0.0, finiteOrZero(airspeedMetersPerSecond));
        return 0.5 * density * speed * speed;
    }

    public static double liftCoefficient(JetUavAerodynamicProfile profile, double angleOfAttackRadians) {
        require(profile);
        double angle = finiteOrZero(angleOfAttackRadians);
        // Linear lift is clamped symmetrically to ±maximumLiftCoefficient before the stall
        // retention factor multiplies it; for example, 0.2 + 0.1 rad * 5/rad = 0.7 when the
        // maximum is higher.
        double coefficient = clamp(
                profile.zeroAngleLiftCoefficient() + angle * profile.liftSlopePerRadian(),
                -profile.maximumLiftCoefficient(),
                profile.maximumLiftCoefficient()
        );
        return coefficient * FixedWingGlideMath.stallLiftRetention(
                angle,
                profile.stallStartRadians(),
                profile.postStallRangeRadians(),
                profile.maximumPostStallLiftLoss()
        );
    }

    public static double stallSeverity(
            JetUavAerodynamicProfile profile,
            double angleOfAttackRadians
    ) {
        require(profile);
        double range = Math.max(1.0e-6, profile.postStallRangeRadians());
        // Uses the absolute angle, so negative angles stall the same way, and rises smoothly from
        // 0 at stall start to 1 at stall start plus range; for example, start 0.25, range 0.1 and
        // angle 0.30 give t 0.5 and severity 0.5.
        return smoothStep(clamp((Math.abs(finiteOrZero(angleOfAttackRadians)) - profile.stallStartRadians()) / range, 0.0, 1.0));
    }

    public static double dragCoefficient(
            JetUavAerodynamicProfile profile,
            double liftCoefficient,
            double angleOfAttackRadians,
            double airspeedMetersPerSecond
    ) {
        require(profile);
        double lift = finiteOrZero(liftCoefficient);
        // Compared with the level design speed rather than the absolute maximum; for example,
        // onset 0.8 at ratio 0.9 gives progress 0.5, adding 0.25 times the coefficient. The 2.5
        // cap limits that term to 6.25 times the coefficient.
        double speedRatio = Math.max(0.0, finiteOrZero(airspeedMetersPerSecond))
                / profile.levelDesignSpeedMetersPerSecond();
        double onset = profile.highSpeedDragOnsetRatio();
        double highSpeedProgress = Math.max(0.0, (speedRatio - onset) / (1.0 - onset));
        highSpeedProgress = Math.min(2.5, highSpeedProgress);
        return profile.parasiticDragCoefficient()
                + profile.inducedDragFactor() * lift * lift
                + profile.stallDragCoefficient() * stallSeverity(profile, angleOfAttackRadians)
                + profile.highSpeedDragCoefficient() * highSpeedProgress * highSpeedProgress;
    }

    /**
     * Converts low dynamic pressure and very high speed into sluggish control
     * response.
     */
    public static double controlAuthority(
            JetUavAerodynamicProfile aerodynamics,
            JetUavControlProfile controls,
            double dynamicPressurePascals,
            double airspeedMetersPerSecond
    ) {
        require(aerodynamics);
        if (controls == null) {
            throw new IllegalArgumentException("controls must not be null");
        }

        // Rises smoothly from 0 at minimum control pressure to 1 at full pressure; the control
        // profile guarantees full exceeds minimum, so the divisor is positive.
        double lowSpeed = smoothStep(clamp(
                (finiteOrZero(dynamicPressurePascals)
                        - controls.minimumControlDynamicPressurePascals())
                        / (controls.fullControlDynamicPressurePascals()
                        - controls.minimumControlDynamicPressurePascals()),
                0.0,
                1.0
        ));
        // Unlike drag, this fade measures speed against the absolute maximum; from the onset ratio
        // up to that speed, authority falls smoothly to minimumHighSpeedAuthority and stays there
        // above it, then multiplies with the low-speed factor.
        double speedRatio = Math.max(0.0, finiteOrZero(airspeedMetersPerSecond))
                / aerodynamics.absoluteMaximumSpeedMetersPerSecond();
        double highSpeedProgress = smoothStep(clamp(
                (speedRatio - controls.highSpeedAuthorityOnsetRatio())
                        / (1.0 - controls.highSpeedAuthorityOnsetRatio()),
                0.0,
                1.0
        ));
        double highSpeed = 1.0 - highSpeedProgress * (1.0 - controls.minimumHighSpeedAuthority());
        return clamp(lowSpeed * highSpeed, 0.0, 1.0);
    }

    private static double smoothStep(double value) {
        // Clamps its own input, so callers may pass raw ratios; the slope is zero at both ends, so
        // there is no jump in rate when entering or leaving the range.
        double t = clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static void require(JetUavAerodynamicProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("aerodynamic profile must not be null");
        }
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
