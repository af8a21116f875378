/*
 * Sets the GERAN-3 jet throttle each tick from its speed and flight phase. command picks a target
 * speed and a feed-forward level, then adds the speed error as a fraction of the target. It
 * subtracts extra throttle when well above target and enforces a minimum throttle when slow. The
 * result is clamped to 0.08–0.98.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

/**
 * Speed-hold throttle controller for the GERAN-3 jet UAV.
 *
 * Picks a target speed and feed-forward per flight phase and corrects the throttle by the
 * normalized speed error, with overspeed braking and a low-speed throttle floor.
 */
public final class Geran3JetThrottleMath {
    private static final double MINIMUM_THROTTLE = 0.08D;
    private static final double MAXIMUM_THROTTLE = 0.98D;
    private static final double CRUISE_FEED_FORWARD = 0.45D;
    private static final double CLIMB_APPROACH_FEED_FORWARD = 0.57D;
    private static final double STRIKE_APPROACH_FEED_FORWARD = 0.92D;
    private static final double TERMINAL_FEED_FORWARD = 0.98D;

    private Geran3JetThrottleMath() {
    }

    public static Result command(Input input) {
        Input state = input == null ? Input.zero() : input;
        // Converts blocks per tick to km/h: 20 ticks per second times 3.6.
        double speedKmh = Math.max(0.0D, finiteOrZero(state.speedBlocksPerTick())) * 72.0D;
        double targetSpeedKmh;
        double feedForward;

        // Phases are checked in the order terminal, strike-powered approach, climb or approach,
        // then cruise, so terminal wins when several flags are set.
        if (state.terminalPhase()) {
            targetSpeedKmh = 550.0D;
            feedForward = TERMINAL_FEED_FORWARD;
        } else if (state.approachPhase() && state.strikePowerRequested()) {
            targetSpeedKmh = 370.0D;
            feedForward = STRIKE_APPROACH_FEED_FORWARD;
        } else if (state.climbPhase() || state.approachPhase()) {
            targetSpeedKmh = 320.0D;
            feedForward = CLIMB_APPROACH_FEED_FORWARD;
        } else {
            // Normal cruise.
            targetSpeedKmh = 300.0D;
            feedForward = CRUISE_FEED_FORWARD;
        }

        // Example: cruising at 240 km/h gives (300 − 240) / 300 = 0.2 and a throttle of 0.65.
        double normalizedSpeedError = (targetSpeedKmh - speedKmh) / Math.max(1.0D, targetSpeedKmh);
        double throttle = feedForward + normalizedSpeedError;

        // Overspeed braking outside the terminal phase.
        if (!state.terminalPhase() && speedKmh > targetSpeedKmh * 1.05D) {
            // Braking starts above 5% over target and is capped at 0.32. At 360 km/h in cruise the
            // ratio is 1.2, which removes 0.18, so 0.45 − 0.2 − 0.18 = 0.07, and the final clamp
            // raises that to 0.08.
            throttle -= clamp((speedKmh / targetSpeedKmh - 1.05D) * 1.20D, 0.0D, 0.32D);
        }

        // Keep a throttle floor at low speed so the jet regains energy.
        if (!state.terminalPhase() && speedKmh < 180.0D) {
            // The floor is 0.88 in climb and 0.72 otherwise, and it is applied before the final
            // clamp.
            throttle = Math.max(throttle, state.climbPhase() ? 0.88D : 0.72D);
        }

        return new Result(clamp(throttle, MINIMUM_THROTTLE, MAXIMUM_THROTTLE), targetSpeedKmh);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Unlike the clamp in the other controllers here, a non-finite value returns the minimum,
        // so a NaN throttle becomes 0.08.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Input(
            double speedBlocksPerTick,
            boolean climbPhase,
            boolean approachPhase,
            boolean terminalPhase,
            boolean strikePowerRequested) {
        public static Input zero() {
            return new Input(0.0D, false, false, false, false);
        }
    }

    public record Result(double throttle, double targetSpeedKmh) {
    }
}
