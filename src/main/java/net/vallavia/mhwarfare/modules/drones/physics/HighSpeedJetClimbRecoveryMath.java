package net.vallavia.mhwarfare.modules.drones.physics;

/**
 * Climb-recovery helpers for a low-drag, high-energy airframe.
 *
 * <p>These helpers calculate the climb priority, the blended bank limit and
 * bounded proportional nose-up pitch commands used to recover altitude.
 */
public final class HighSpeedJetClimbRecoveryMath {
    /**
     * Altitude error is positive for a deficit (below target) and negative above it. Vertical
     * speed is negative while sinking.
     */
    private static final double FULL_ALTITUDE_PRIORITY_ERROR_BLOCKS = 56.0;
    private static final double ALTITUDE_PRIORITY_START_BLOCKS = 8.0;
    private static final double FULL_SINK_PRIORITY_BLOCKS_PER_TICK = 0.32;
    private static final double SINK_PRIORITY_START_BLOCKS_PER_TICK = 0.03;
    private static final double PITCH_RECOVERY_START_SINK_BLOCKS_PER_TICK = 0.02;
    private static final double PITCH_RECOVERY_GAIN = 12.0;
    private static final double MAX_PITCH_RECOVERY_DEGREES = 6.0;
    private static final double ALTITUDE_CAPTURE_RECOVERY_WINDOW_BLOCKS = 80.0;
    private static final double ALTITUDE_CAPTURE_SINK_START_BLOCKS_PER_TICK = 0.10;
    private static final double ALTITUDE_CAPTURE_PITCH_GAIN = 12.0;
    private static final double MAX_ALTITUDE_CAPTURE_PITCH_DEGREES = 6.0;
    private static final double HIGH_ENERGY_CAPTURE_MIN_WINDOW_BLOCKS = 80.0;
    private static final double HIGH_ENERGY_CAPTURE_MAX_WINDOW_BLOCKS = 160.0;
    private static final double HIGH_ENERGY_CAPTURE_WINDOW_PER_SINK = 140.0;
    private static final double HIGH_ENERGY_CAPTURE_SINK_START = 0.05;
    private static final double HIGH_ENERGY_CAPTURE_PITCH_GAIN = 22.0;
    private static final double HIGH_ENERGY_CAPTURE_MAX_PITCH_DEGREES = 14.0;

    private HighSpeedJetClimbRecoveryMath() {
    }

    /**
     * Returns a bounded climb priority. Ordinary small altitude errors remain
     * zero; large deficits or active sink both raise it.
     */
    public static double climbPriority(double altitudeErrorBlocks, double verticalSpeedBlocksPerTick) {
        // Ramps from 0 at 8 blocks of deficit to 1 at 56. A 32-block deficit gives (32 - 8) / 48 =
        // 0.5. Non-finite inputs count as zero.
        double altitudePriority = clamp01(
                (finiteOrZero(altitudeErrorBlocks) - ALTITUDE_PRIORITY_START_BLOCKS)
                        / (FULL_ALTITUDE_PRIORITY_ERROR_BLOCKS - ALTITUDE_PRIORITY_START_BLOCKS));
        double verticalSpeed = finiteOrZero(verticalSpeedBlocksPerTick);
        // Sinking at 0.175 blocks per tick gives (0.175 - 0.03) / 0.29 = 0.5. Level flight or
        // climbing gives 0.
        double sinkPriority = clamp01(
                (-verticalSpeed - SINK_PRIORITY_START_BLOCKS_PER_TICK)
                        / (FULL_SINK_PRIORITY_BLOCKS_PER_TICK - SINK_PRIORITY_START_BLOCKS_PER_TICK));
        // Deficit and sink do not add; either one alone can reach full priority.
        return Math.max(altitudePriority, sinkPriority);
    }

    /** Blends the bank limit from the ordinary value toward the climb minimum by climb priority. */
    public static double protectedBankLimitDegrees(
            double ordinaryBankLimitDegrees,
            double minimumClimbBankLimitDegrees,
            double altitudeErrorBlocks,
            double verticalSpeedBlocksPerTick
    ) {
        double ordinary = Math.max(0.0, finiteOrZero(ordinaryBankLimitDegrees));
        // The minimum is forced into [0, ordinary], so the result always lies between the two.
        // With ordinary 60, minimum 20 and priority 0.5 the limit is 40.
        double minimum = clamp(minimumClimbBankLimitDegrees, 0.0, ordinary);
        double priority = climbPriority(altitudeErrorBlocks, verticalSpeedBlocksPerTick);
        return ordinary + (minimum - ordinary) * priority;
    }

    /**
     * Returns a bounded nose-up pitch correction proportional to sink rate,
     * active only while the altitude deficit exceeds the priority threshold.
     */
    public static double sinkRecoveryPitchDegrees(double altitudeErrorBlocks, double verticalSpeedBlocksPerTick) {
        if (finiteOrZero(altitudeErrorBlocks) <= ALTITUDE_PRIORITY_START_BLOCKS) {
            return 0.0;
        }
        // Sinking 0.27 blocks per tick gives (0.27 - 0.02) * 12 = 3 degrees. The 6-degree cap is
        // reached at a sink of 0.52.
        double sink = -finiteOrZero(verticalSpeedBlocksPerTick)
                - PITCH_RECOVERY_START_SINK_BLOCKS_PER_TICK;
        if (sink <= 0.0) {
            return 0.0;
        }
        return clamp(sink * PITCH_RECOVERY_GAIN, 0.0, MAX_PITCH_RECOVERY_DEGREES);
    }

    /**
     * Returns a bounded nose-up pitch from sink rate, ramped by proximity to the
     * target altitude within the capture window.
     */
    public static double altitudeCapturePitchDegrees(double altitudeErrorBlocks, double verticalSpeedBlocksPerTick) {
        double altitudeError = finiteOrZero(altitudeErrorBlocks);
        // The response only starts within 80 blocks above the target. At or below the target,
        // proximity stays at 1.
        if (altitudeError < -ALTITUDE_CAPTURE_RECOVERY_WINDOW_BLOCKS) {
            return 0.0;
        }
        double sink = -finiteOrZero(verticalSpeedBlocksPerTick)
                - ALTITUDE_CAPTURE_SINK_START_BLOCKS_PER_TICK;
        if (sink <= 0.0) {
            return 0.0;
        }
        // Proximity rises from 0 at 80 blocks above target to 1 at the target. At 40 blocks above
        // while sinking 0.35, this gives 0.25 * 12 * 0.5 = 1.5 degrees.
        double proximity = clamp01((altitudeError + ALTITUDE_CAPTURE_RECOVERY_WINDOW_BLOCKS)
                / ALTITUDE_CAPTURE_RECOVERY_WINDOW_BLOCKS);
        return clamp(sink * ALTITUDE_CAPTURE_PITCH_GAIN * proximity,
                0.0, MAX_ALTITUDE_CAPTURE_PITCH_DEGREES);
    }

    /**
     * Adds bounded capture authority before a low-drag aircraft descends below its target.
     * The proximity window widens with sink rate, so the response starts earlier when sink is already high.
     */
    public static double highEnergyAltitudeCapturePitchDegrees(
            double altitudeErrorBlocks,
            double verticalSpeedBlocksPerTick
    ) {
        double sink = -finiteOrZero(verticalSpeedBlocksPerTick) - HIGH_ENERGY_CAPTURE_SINK_START;
        if (sink <= 0.0) {
            return 0.0;
        }
        // Sinking 0.45 gives a sink of 0.4 and a window of 80 + 56 = 136 blocks. The window stops
        // growing at 160 once sink passes about 0.57.
        double window = clamp(ALTITUDE_CAPTURE_RECOVERY_WINDOW_BLOCKS
                        + sink * HIGH_ENERGY_CAPTURE_WINDOW_PER_SINK,
                HIGH_ENERGY_CAPTURE_MIN_WINDOW_BLOCKS,
                HIGH_ENERGY_CAPTURE_MAX_WINDOW_BLOCKS);
        double altitudeError = finiteOrZero(altitudeErrorBlocks);
        if (altitudeError < -window) {
            return 0.0;
        }
        // At 68 blocks above target, that 136-block window gives proximity 0.5 and 0.4 * 22 * 0.5
        // = 4.4 degrees. The result is capped at 14.
        double proximity = clamp01((altitudeError + window) / window);
        return clamp(sink * HIGH_ENERGY_CAPTURE_PITCH_GAIN * proximity,
                0.0, HIGH_ENERGY_CAPTURE_MAX_PITCH_DEGREES);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values become 0 before clamping, so NaN yields 0 pulled into the range.
        return Math.max(minimum, Math.min(maximum, finiteOrZero(value)));
    }
}
