/*
 * Static helpers that turn body-frame velocity into an angle of attack, a flow-speed-squared term,
 * a lift direction perpendicular to the flow, a stall-based lift fraction and a mass-based
 * acceleration factor. Every input first passes through finiteOrZero. The flow-speed and
 * lift-direction helpers both floor backward motion to zero forward speed, so they agree on what
 * counts as wing airflow. No state is kept, and callers combine the results themselves.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Pure finite airfoil equations for fixed-wing flight.
 * Every method returns a finite value even when primitive kinematic inputs are NaN or infinite.
 */
public final class FixedWingGlideMath {
    /**
     * Floor on the forward speed used as atan2's second argument, so a nearly stopped body does
     * not swing the angle to ±90°: forward 0 with up -1 gives atan2(1, 0.04) ≈ 1.53 rad instead of
     * π/2.
     */
    private static final double MIN_FORWARD_DENOMINATOR = 0.04D;
    private static final double MIN_FLOW = 1.0E-8D;

    private FixedWingGlideMath() {}

    /** Nose-up angle of attack from the body-frame forward and up velocity. */
    public static double angleOfAttackRadians(final double bodyForwardBlocksPerTick,
                                              final double bodyUpBlocksPerTick) {
        final double forward = finiteOrZero(bodyForwardBlocksPerTick);
        final double up = finiteOrZero(bodyUpBlocksPerTick);
        // Upward body motion gives a negative angle. For example, forward 1 with up -0.1 gives
        // atan2(0.1, 1) ≈ 0.0997 rad nose-up. Using abs(forward) keeps the result within ±π/2 when
        // the body moves backward.
        return Math.atan2(-up, Math.max(MIN_FORWARD_DENOMINATOR, Math.abs(forward)));
    }

    /** Dynamic-pressure proxy without an arbitrary aerodynamic multiplier. */
    public static double wingFlowSpeedSquared(final double bodyForwardBlocksPerTick,
                                              final double bodyUpBlocksPerTick) {
        final double forward = Math.max(0.0D, finiteOrZero(bodyForwardBlocksPerTick));
        final double up = finiteOrZero(bodyUpBlocksPerTick);
        return forward * forward + up * up;
    }

    /**
     * Lift fraction that falls linearly once |alpha| passes the stall start and bottoms out at 1
     * minus the maximum loss after the post-stall range. The loss is capped at 0.98, so some lift
     * always remains. Example: alpha 0.3, start 0.25, range 0.1 and loss 0.6 give progression 0.5
     * and a result of 0.7. The 1e-6 floor on the range prevents division by zero.
     */
    public static double stallLiftRetention(final double angleOfAttackRadians,
                                            final double stallStartRadians,
                                            final double postStallRangeRadians,
                                            final double maximumLiftLossFraction) {
        final double absoluteAlpha = Math.abs(finiteOrZero(angleOfAttackRadians));
        final double start = Math.max(0.0D, finiteOrZero(stallStartRadians));
        final double range = Math.max(1.0E-6D, finiteOrZero(postStallRangeRadians));
        final double maximumLoss = clamp(finiteOrZero(maximumLiftLossFraction), 0.0D, 0.98D);
        final double progression = clamp((absoluteAlpha - start) / range, 0.0D, 1.0D);
        return 1.0D - progression * maximumLoss;
    }

    /**
     * Ratio of reference mass to actual mass, clamped into [minimum, maximum], with both masses
     * floored at 0.001 and maximum raised to at least minimum. Example: 1000 kg reference, 2000 kg
     * actual and bounds 0.55–1.45 give 0.5, which is clamped up to 0.55.
     */
    public static double massAccelerationScale(final double referenceMassKilograms,
                                               final double actualMassKilograms,
                                               final double minimumScale,
                                               final double maximumScale) {
        final double referenceMass = Math.max(0.001D, finiteOrZero(referenceMassKilograms));
        final double actualMass = Math.max(0.001D, finiteOrZero(actualMassKilograms));
        final double minimum = Math.max(0.0D, finiteOrZero(minimumScale));
        final double maximum = Math.max(minimum, finiteOrZero(maximumScale));
        return clamp(referenceMass / actualMass, minimum, maximum);
    }

    /** Unit vector perpendicular to the incoming relative-wind lane in the body ZY-plane. */
    public static LiftDirection liftDirection(final double bodyForwardBlocksPerTick,
                                              final double bodyUpBlocksPerTick) {
        final double forward = Math.max(0.0D, finiteOrZero(bodyForwardBlocksPerTick));
        final double up = finiteOrZero(bodyUpBlocksPerTick);
        final double length = Math.hypot(forward, up);
        // Below MIN_FLOW the flow has no usable direction, so lift defaults to pure body-up.
        if (length < MIN_FLOW) {
            return new LiftDirection(1.0D, 0.0D);
        }
        // Turns the flow vector by 90°. Forward 0.6 with up -0.8 gives bodyUp 0.6 and bodyForward
        // 0.8; the dot product with the flow is 0.6·0.8 − 0.8·0.6 = 0. A descending wing's lift
        // therefore leans toward the nose.
        return new LiftDirection(forward / length, -up / length);
    }

    /**
     * Components are in (bodyUp, bodyForward) order, the reverse of the velocity argument order.
     */
    public record LiftDirection(double bodyUp, double bodyForward) {}

    private static double finiteOrZero(final double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
