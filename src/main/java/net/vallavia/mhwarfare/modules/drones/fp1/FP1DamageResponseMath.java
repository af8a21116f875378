/*
 * Turns component health fractions, each clamped to 0..1, into flight-handling effects: a
 * multiplicative control-authority factor, a small oscillating pitch/yaw/roll nudge, and a
 * catastrophic-loss flag. Every method is stateless and side-effect free.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

/**
 * Pure aerodynamic damage heuristics.
 */
public final class FP1DamageResponseMath {
    private FP1DamageResponseMath() {}

    public static double controlSurfaceFactor(double leftWing, double rightWing, double tail, double structural) {
        leftWing = clamp01(leftWing);
        rightWing = clamp01(rightWing);
        tail = clamp01(tail);
        structural = clamp01(structural);
        double average_wing = (leftWing + rightWing) * 0.5D;
        double asymmetry = Math.abs(leftWing - rightWing);
        // Wing and tail factors never fall below 0.38 and 0.34, and asymmetry costs at most 24%;
        // for left 1, right 0, tail 1 and structural 1, this gives average 0.5, wing factor 0.69,
        // asymmetry factor 0.76 and a result of 0.5244.
        double wing_factor = 0.38D + average_wing * 0.62D;
        double tail_factor = 0.34D + tail * 0.66D;
        double asymmetry_factor = 1.0D - asymmetry * 0.24D;
        return clamp01(structural * wing_factor * tail_factor * asymmetry_factor);
    }

    public static double[] instabilityNudge(
            double leftWing,
            double rightWing,
            double tail,
            double structural,
            double speedFraction,
            double phaseRadians
    ) {
        leftWing = clamp01(leftWing);
        rightWing = clamp01(rightWing);
        tail = clamp01(tail);
        structural = clamp01(structural);
        speedFraction = clamp01(speedFraction);

        // Signed, positive when the right wing is healthier, so it sets the direction of the yaw
        // and roll bias.
        double asymmetry = rightWing - leftWing;
        double tail_loss = 1.0D - tail;
        double body_loss = 1.0D - structural;
        // Scales from 0.18 when stationary to 1.0 at full speed, so damage effects never vanish
        // entirely at low speed.
        double speed_factor = 0.18D + speedFraction * 0.82D;
        // Each axis uses a different phase multiplier (0.77, 0.63, 1), so the axes drift out of
        // step; a fully intact airframe yields zero on every axis.
        double pitch = Math.sin(phaseRadians * 0.77D) * (tail_loss * 0.0018D + body_loss * 0.0009D) * speed_factor;
        double yaw = (asymmetry * 0.0019D + Math.cos(phaseRadians * 0.63D) * tail_loss * 0.0013D) * speed_factor;
        double roll = (asymmetry * 0.0058D) * speed_factor
                + Math.sin(phaseRadians) * body_loss * 0.0011D * speed_factor;
        // Returned in pitch, yaw, roll order, each clamped to its own symmetric limit.
        return new double[] {
                clamp(pitch, -0.0030D, 0.0030D),
                clamp(yaw, -0.0038D, 0.0038D),
                clamp(roll, -0.0070D, 0.0070D)
        };
    }

    public static boolean catastrophicLoss(double leftWing, double rightWing, double structural) {
        leftWing = clamp01(leftWing);
        rightWing = clamp01(rightWing);
        structural = clamp01(structural);
        // Losing one wing alone is not catastrophic; both must be at or below 0.015, or the
        // structure at or below 0.012.
        return structural <= 0.012D || (leftWing <= 0.015D && rightWing <= 0.015D);
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
