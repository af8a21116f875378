/*
 * Computes a throttle setting for the drone from its speed, steering errors and flight phase.
 * command first picks a target speed for the phase and lowers it by a turn severity, which is the
 * largest of three smoothed heading, bank and anticipated-turn measures. It then adds the scaled
 * speed error to a per-phase base throttle and applies overspeed, hard-turn, altitude and
 * late-strike adjustments. Non-finite readings are mostly read as zero, and the throttle is
 * clamped to 0.1–0.98 and returned with the target speed and turn severity.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

public final class UJ25SmartThrottleMath {
    private static final double MINIMUM_THROTTLE = 0.1D;
    private static final double MAXIMUM_THROTTLE = 0.98D;

    private UJ25SmartThrottleMath() {
    }

    public static Result command(Input input) {
        // A null input becomes Input.zero(), so the cruise branch runs with zero speed and no
        // turn.
        Input state = input == null ? Input.zero() : input;
        // blocks per tick -> km/h (20 ticks per second, 3.6 km/h per block per second)
        double speedKmh = Math.max(0.0D, finiteOrZero(state.speedBlocksPerTick())) * 72.0D;
        // Heading error maps linearly onto 0..1 over 0–82 degrees before smoothing, so 41 degrees
        // gives 0.5.
        double headingSeverity = smoothStep(clamp(Math.abs(finiteOrZero(state.headingErrorDegrees())) / 82.0D, 0.0D, 1.0D));
        // Bank below 18 degrees counts as no turn, and full severity is reached at 72 degrees.
        double bankSeverity = smoothStep(clamp((Math.abs(finiteOrZero(state.targetRollDegrees())) - 18.0D) / 54.0D, 0.0D, 1.0D));
        double anticipatedSeverity = smoothStep(clamp(finiteOrZero(state.anticipatedTurnSeverity()), 0.0D, 1.0D));
        // Example: a 41 degree heading error alone gives 0.5, so the cruise target becomes 600 -
        // 0.5 * 210 = 495 km/h; anticipated severity is also subtracted again on its own in each
        // non-terminal branch.
        double turnSeverity = Math.max(Math.max(headingSeverity, bankSeverity), anticipatedSeverity);

        double targetSpeedKmh;
        double feedForward;
        if (state.terminalPhase()) {
            double late = finiteNonNegative(state.strikeSecondsToImpact());
            // finiteNonNegative turns NaN and infinity into +infinity, which gives no boost; 0
            // seconds gives a 560 km/h target and 1.6 seconds gives 517.5 km/h.
            double lateBoost = Double.isFinite(late) ? 1.0D - clamp(late / 3.2D, 0.0D, 1.0D) : 0.0D;
            targetSpeedKmh = 475.0D + (lateBoost * 85.0D);
            feedForward = 0.50D;
        } else if (state.approachPhase()) {
            targetSpeedKmh = 500.0D - (turnSeverity * 85.0D) - (anticipatedSeverity * 55.0D);
            feedForward = 0.47D;
        } else if (state.climbPhase()) {
            targetSpeedKmh = 560.0D - (turnSeverity * 45.0D) - (anticipatedSeverity * 35.0D);
            feedForward = 0.56D;
        } else {
            targetSpeedKmh = 600.0D - (turnSeverity * 210.0D) - (anticipatedSeverity * 70.0D);
            feedForward = 0.46D;
        }
        // Cruise with full turn and anticipation would give 600 - 210 - 70 = 320, which is raised
        // to 330.
        targetSpeedKmh = clamp(targetSpeedKmh, 330.0D, 600.0D);

        // Example: target 500 and speed 400 give 0.2, and 0.2 * 1.22 on the approach base of 0.47
        // gives 0.714.
        double normalizedError = (targetSpeedKmh - speedKmh) / Math.max(1.0D, targetSpeedKmh);
        double throttle = feedForward + (normalizedError * 1.22D);
        // Only speed more than 6% over target is cut, by at most 0.24; at 1.2 times target the cut
        // is 0.14 * 0.72 = 0.1008.
        if (speedKmh > targetSpeedKmh * 1.06D) {
            throttle -= clamp((speedKmh / targetSpeedKmh - 1.06D) * 0.72D, 0.0D, 0.24D);
        }
        // At full turn severity while faster than target this removes another 0.072.
        if (turnSeverity > 0.55D && speedKmh > targetSpeedKmh) {
            throttle -= (turnSeverity - 0.55D) * 0.16D;
        }

        double altitudeError = finiteOrZero(state.altitudeErrorBlocks());
        // A positive altitude error above 18 blocks adds up to 0.08, the cap being reached at 25.6
        // blocks.
        if (!state.terminalPhase() && altitudeError > 18.0D && speedKmh < targetSpeedKmh) {
            throttle += clamp(altitudeError / 320.0D, 0.0D, 0.08D);
        }
        // The raw impact time is read here, so negative values also count as under 1.7 seconds.
        if (state.terminalPhase()
                && Double.isFinite(state.strikeSecondsToImpact())
                && state.strikeSecondsToImpact() < 1.7D
                && speedKmh < targetSpeedKmh) {
            throttle += 0.08D;
        }

        // A NaN throttle falls to the 0.1 minimum, because clamp returns the minimum for any
        // non-finite value.
        return new Result(clamp(throttle, MINIMUM_THROTTLE, MAXIMUM_THROTTLE), targetSpeedKmh, turnSeverity);
    }

    public record Input(
            double speedBlocksPerTick,
            double headingErrorDegrees,
            double targetRollDegrees,
            double altitudeErrorBlocks,
            boolean climbPhase,
            boolean approachPhase,
            boolean terminalPhase,
            double strikeSecondsToImpact,
            double anticipatedTurnSeverity
    ) {
        /**
         * Sets anticipatedTurnSeverity to 0.
         */
        public Input(
                double speedBlocksPerTick,
                double headingErrorDegrees,
                double targetRollDegrees,
                double altitudeErrorBlocks,
                boolean climbPhase,
                boolean approachPhase,
                boolean terminalPhase,
                double strikeSecondsToImpact
        ) {
            this(
                    speedBlocksPerTick,
                    headingErrorDegrees,
                    targetRollDegrees,
                    altitudeErrorBlocks,
                    climbPhase,
                    approachPhase,
                    terminalPhase,
                    strikeSecondsToImpact,
                    0.0D
            );
        }

        public static Input zero() {
            return new Input(0.0D, 0.0D, 0.0D, 0.0D, false, false, false, Double.POSITIVE_INFINITY, 0.0D);
        }
    }

    public record Result(double throttle, double targetSpeedKmh, double turnSeverity) {
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : Double.POSITIVE_INFINITY;
    }

    private static double smoothStep(double value) {
        double t = clamp(value, 0.0D, 1.0D);
        return t * t * (3.0D - (2.0D * t));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * Non-finite values go to the minimum, so +infinity yields the minimum, not the maximum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
