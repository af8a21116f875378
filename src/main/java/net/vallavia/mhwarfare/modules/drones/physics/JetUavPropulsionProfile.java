/*
 * Holds the jet engine's thrust, spool and heat response tuning, and validates every value on
 * construction. It throws IllegalArgumentException for any non-finite value or any value outside
 * its allowed range. The thrust and the five response rates must be strictly positive. Idle spool,
 * minimum intake authority and thrust lapse are bounded fractions.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Gameplay constants governing jet-engine thrust and response.
 */
public record JetUavPropulsionProfile(
        double maximumStaticThrustNewtons,
        double idleSpool,
        double spoolUpResponsePerSecond,
        double spoolDownResponsePerSecond,
        double flameoutResponsePerSecond,
        double minimumIntakeAuthority,
        double thrustLapseAtMaximumSpeed,
        double heatUpResponsePerSecond,
        double heatDownResponsePerSecond) {
    public JetUavPropulsionProfile {
        requirePositive(maximumStaticThrustNewtons, "maximumStaticThrustNewtons");
        // Idle spool is accepted only from 0.02 to 0.9 inclusive, so it can be neither zero nor
        // one.
        requireRange(idleSpool, 0.020, 0.900, "idleSpool");
        requirePositive(spoolUpResponsePerSecond, "spoolUpResponsePerSecond");
        requirePositive(spoolDownResponsePerSecond, "spoolDownResponsePerSecond");
        requirePositive(flameoutResponsePerSecond, "flameoutResponsePerSecond");
        requireRange(minimumIntakeAuthority, 0.0, 1.0, "minimumIntakeAuthority");
        // Thrust lapse is capped at 0.95 rather than 1.0.
        requireRange(thrustLapseAtMaximumSpeed, 0.0, 0.95, "thrustLapseAtMaximumSpeed");
        requirePositive(heatUpResponsePerSecond, "heatUpResponsePerSecond");
        requirePositive(heatDownResponsePerSecond, "heatDownResponsePerSecond");
    }

    private static void requirePositive(double value, String name) {
        // The finiteness check comes first because NaN fails the <= 0.0 test and would otherwise
        // be accepted.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    private static void requireRange(
            double value,
            double minimum,
            double maximum,
            String name) {
        // Both bounds are inclusive.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " is outside its valid range");
        }
    }
}
