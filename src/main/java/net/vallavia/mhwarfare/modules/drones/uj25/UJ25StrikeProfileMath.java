/*
 * Pure numeric helpers for a strike drone's attack profile. They pick a cruise altitude above the
 * target, blend a route altitude toward it as the final waypoint nears, decide when to start the
 * terminal dive and whether the drone is still closing, judge a repositioning manoeuvre, and
 * command terminal pitch. Every method is static and stateless, so callers supply all distances,
 * speeds and timers and may call them in any order. Speeds come in blocks per tick and are scaled
 * by 20 for blocks per second or by 72 for km/h.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

/**
 * Pure attack-profile calculations for the UJ-25.
 */
public final class UJ25StrikeProfileMath {
    public static final double APPROACH_HEIGHT_BLOCKS = 190.0;

    /**
     * Sets the gate distance in preferredGateHorizontalDistance and is the pitch floor for steep
     * approaches in terminalPitchDegrees.
     */
    public static final double PREFERRED_ATTACK_ANGLE_DEGREES = 52.5;
    public static final double MIN_ATTACK_ANGLE_DEGREES = 47.5;
    public static final double MAX_ATTACK_ANGLE_DEGREES = 60.0;
    /**
     * Lower clamp for terminal pitch, and the value returned when the attack angle is missing or
     * not positive.
     */
    public static final double MIN_TERMINAL_TRANSITION_PITCH_DEGREES = 12.0;

    public static final double REPOSITION_SETUP_DISTANCE_BLOCKS = 620.0;
    /**
     * Normal capture limits for repositionCaptureAllowed; once recovery is due, the recovery
     * constants widen them to 360 and 176.
     */
    public static final double REPOSITION_CAPTURE_RADIUS_BLOCKS = 240.0;

    public static final double REPOSITION_ALTITUDE_TOLERANCE_BLOCKS = 128.0;

    private static final double MIN_ENTRY_VERTICAL_DROP_BLOCKS = 72.0;
    // Below this horizontal speed the closing direction is treated as undefined.
    private static final double MIN_ENTRY_HORIZONTAL_SPEED = 0.55;
    /**
     * acos 0.08 is about 85.4 degrees, so entry counts as aligned while the heading is within
     * about 85 degrees of the target bearing.
     */
    private static final double MIN_ENTRY_CLOSING_COSINE = 0.08;
    /**
     * Cap on the anticipated entry distance, unless gate + 180 is larger, since clamp lets its
     * lower bound win.
     */
    private static final double MAX_ANTICIPATED_ENTRY_DISTANCE_BLOCKS = 900.0;
    private static final double MAX_ANTICIPATED_PATH_BLOCKS = 1_040.0;
    private static final double REPOSITION_RECOVERY_RADIUS_BLOCKS = 360.0;
    private static final double REPOSITION_RECOVERY_ALTITUDE_TOLERANCE_BLOCKS = 176.0;
    private static final double REPOSITION_PROGRESS_EPSILON_BLOCKS = 10.0;
    /**
     * At 20 ticks per second, 320 ticks without progress is 16 seconds and 1,300 ticks of mode age
     * is 65 seconds.
     */
    private static final long REPOSITION_STALL_TICKS = 320L;
    private static final long REPOSITION_MAX_TICKS = 1_300L;
    private static final double TERMINAL_PASSED_COSINE = -0.08;

    private UJ25StrikeProfileMath() {
    }

    /**
     * Bounds are sorted first, so swapped arguments still work. Example: target Y 64 with bounds
     * 320 and 0 gives 254; target Y 200 gives 390, clamped to 320.
     */
    public static double approachAltitude(double targetY, double minimumY, double maximumY) {
        double low = Math.min(minimumY, maximumY);
        double high = Math.max(minimumY, maximumY);
        return clamp(targetY + APPROACH_HEIGHT_BLOCKS, low, high);
    }

    /**
     * Smoothstep blend that is 0 at the speed-dependent preparation distance
     * and reaches 1 at the inner radius.
     */
    public static double routePreparationBlend(
            double horizontalDistanceToFinalWaypointBlocks,
            double speedBlocksPerTick
    ) {
        // Example: 2 blocks per tick is 40 per second, so 520 + 340 = 860, raised to the 1,250
        // floor; 10 blocks per tick gives 2,220.
        double speedPerSecond = Math.max(0.0, finiteOrZero(speedBlocksPerTick)) * 20.0;
        double preparationDistance = clamp(520.0 + speedPerSecond * 8.50, 1_250.0, 2_450.0);
        double inner = 260.0;
        double distance = Math.max(0.0, finiteOrZero(horizontalDistanceToFinalWaypointBlocks));

        if (distance >= preparationDistance) {
            return 0.0;
        }

        // The max with the inner radius holds t at 1 inside 260 blocks, and the max with 1 keeps
        // the divisor positive. Example: preparation 1,250 and distance 755 give t = 495 / 990 =
        // 0.5, and smoothstep returns 0.5.
        double t = clamp((preparationDistance - Math.max(inner, distance)) / Math.max(1.0, preparationDistance - inner), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double preparedRouteAltitude(
            double authoredRouteAltitude,
            double approachAltitude,
            double preparationBlend
    ) {
        // Blend 0 keeps the authored altitude and blend 1 gives the approach altitude; non-finite
        // altitudes are read as zero.
        double blend = clamp(preparationBlend, 0.0, 1.0);
        return finiteOrZero(authoredRouteAltitude)
                + (finiteOrZero(approachAltitude) - finiteOrZero(authoredRouteAltitude)) * blend;
    }

    /**
     * A drop of 100 over 100 blocks gives 45 degrees. No drop or bad input yields 0, and a
     * near-zero horizontal distance yields 90.
     */
    public static double attackAngleDegrees(double verticalDropBlocks, double horizontalDistanceBlocks) {
        if (!Double.isFinite(verticalDropBlocks) || !Double.isFinite(horizontalDistanceBlocks)) {
            return 0.0;
        }
        if (verticalDropBlocks <= 0.0) {
            return 0.0;
        }
        if (horizontalDistanceBlocks <= 1.0e-9) {
            return 90.0;
        }
        return Math.toDegrees(Math.atan2(verticalDropBlocks, horizontalDistanceBlocks));
    }

    public static double preferredGateHorizontalDistance(double verticalDropBlocks) {
        if (!Double.isFinite(verticalDropBlocks) || verticalDropBlocks <= 0.0) {
            return 0.0;
        }
        // tan 52.5 degrees is about 1.303, so a 190-block drop gives a gate about 145.8 blocks
        // out.
        return verticalDropBlocks / Math.tan(Math.toRadians(PREFERRED_ATTACK_ANGLE_DEGREES));
    }

    public static double anticipatedEntryHorizontalDistance(double plannedVerticalDropBlocks, double inboundSpeedBlocksPerTick) {
        double gate = preferredGateHorizontalDistance(plannedVerticalDropBlocks);
        // Between 620 and 760 km/h the extra lead ramps from 0 to 40 blocks. Example: 10 blocks
        // per tick is 720 km/h, so highEnergy is about 0.714 and a 145.8-block gate becomes about
        // 434.4.
        double speedKmh = Math.max(0.0, finiteOrZero(inboundSpeedBlocksPerTick)) * 72.0;
        double highEnergy = clamp((speedKmh - 620.0) / 140.0, 0.0, 1.0);
        return clamp(gate + 260.0 + highEnergy * 40.0, gate + 180.0, MAX_ANTICIPATED_ENTRY_DISTANCE_BLOCKS);
    }

    /**
     * True only when all inputs are finite, the drop is at least 72 blocks, the horizontal
     * distance is within the anticipated entry distance and the path is at most 1,040 blocks.
     */
    public static boolean anticipatedTerminalEntry(
            double horizontalDistanceBlocks,
            double pathDistanceBlocks,
            double verticalDropBlocks,
            double anticipatedEntryDistanceBlocks
    ) {
        return Double.isFinite(horizontalDistanceBlocks)
                && Double.isFinite(pathDistanceBlocks)
                && Double.isFinite(verticalDropBlocks)
                && Double.isFinite(anticipatedEntryDistanceBlocks)
                && verticalDropBlocks >= MIN_ENTRY_VERTICAL_DROP_BLOCKS
                && horizontalDistanceBlocks <= anticipatedEntryDistanceBlocks
                && pathDistanceBlocks <= MAX_ANTICIPATED_PATH_BLOCKS;
    }

    public static boolean terminalEntryAligned(double velocityX, double velocityZ, double targetDeltaX, double targetDeltaZ) {
        double cosine = closingCosine(velocityX, velocityZ, targetDeltaX, targetDeltaZ);
        // A NaN cosine fails this comparison, so a slow drone or one over the target never counts
        // as aligned.
        return cosine >= MIN_ENTRY_CLOSING_COSINE;
    }

    public static boolean terminalTargetPassed(double velocityX, double velocityZ, double targetDeltaX, double targetDeltaZ) {
        double cosine = closingCosine(velocityX, velocityZ, targetDeltaX, targetDeltaZ);
        return Double.isFinite(cosine) && cosine <= TERMINAL_PASSED_COSINE;
    }

    /**
     * Returns 1 when heading straight at the target and -1 when heading directly away. Returns NaN
     * below 0.55 blocks per tick or when the target is within a millionth of a block horizontally.
     */
    private static double closingCosine(double velocityX, double velocityZ, double targetDeltaX, double targetDeltaZ) {
        double speed = Math.hypot(velocityX, velocityZ);
        double targetDistance = Math.hypot(targetDeltaX, targetDeltaZ);
        if (!Double.isFinite(speed) || !Double.isFinite(targetDistance) || speed < MIN_ENTRY_HORIZONTAL_SPEED || targetDistance <= 1.0e-6) {
            return Double.NaN;
        }
        return (velocityX * targetDeltaX + velocityZ * targetDeltaZ) / (speed * targetDistance);
    }

    public static boolean repositionCaptureAllowed(
            double distanceBlocks,
            double altitudeErrorBlocks,
            boolean recoveryDue
    ) {
        if (!Double.isFinite(distanceBlocks) || !Double.isFinite(altitudeErrorBlocks)) {
            return false;
        }
        double radius = recoveryDue ? REPOSITION_RECOVERY_RADIUS_BLOCKS : REPOSITION_CAPTURE_RADIUS_BLOCKS;
        double altitudeTolerance = recoveryDue
                ? REPOSITION_RECOVERY_ALTITUDE_TOLERANCE_BLOCKS
                : REPOSITION_ALTITUDE_TOLERANCE_BLOCKS;
        return distanceBlocks <= radius && Math.abs(altitudeErrorBlocks) <= altitudeTolerance;
    }

    /**
     * A non-finite or negative previous best counts as no record, so the first finite reading is
     * progress. Otherwise the distance must shrink by 10: from a best of 500, 491 fails but 490
     * passes.
     */
    public static boolean meaningfulRepositionProgress(double previousBestDistanceBlocks, double currentDistanceBlocks) {
        return Double.isFinite(currentDistanceBlocks)
                && (!Double.isFinite(previousBestDistanceBlocks)
                || previousBestDistanceBlocks < 0.0
                || currentDistanceBlocks <= previousBestDistanceBlocks - REPOSITION_PROGRESS_EPSILON_BLOCKS);
    }

    public static boolean repositionRecoveryDue(long modeAgeTicks, long ticksSinceProgress) {
        // Negative tick counts are raised to zero, so they never trigger recovery.
        return Math.max(0L, modeAgeTicks) >= REPOSITION_MAX_TICKS
                || Math.max(0L, ticksSinceProgress) >= REPOSITION_STALL_TICKS;
    }

    /**
     * Terminal pitch command: the attack angle plus a speed-dependent lead,
     * clamped to the terminal pitch range.
     */
    public static double terminalPitchDegrees(double attackAngleDegrees, double speedBlocksPerTick) {
        if (!Double.isFinite(attackAngleDegrees) || attackAngleDegrees <= 0.0) {
            return MIN_TERMINAL_TRANSITION_PITCH_DEGREES;
        }
        // Lead falls linearly from 12 degrees at 400 km/h or slower to 2 degrees at 760 km/h or
        // faster.
        double speedKmh = Math.max(0.0, finiteOrZero(speedBlocksPerTick)) * 72.0;
        double speedProgress = clamp((speedKmh - 400.0) / 360.0, 0.0, 1.0);
        double lead = 12.0 - speedProgress * 10.0;

        double commanded = attackAngleDegrees + lead;
        // Steep approaches never command less than the preferred attack angle.
        if (attackAngleDegrees >= 38.0) {
            commanded = Math.max(commanded, PREFERRED_ATTACK_ANGLE_DEGREES);
        }
        // Example: angle 45 at 8 blocks per tick (576 km/h) gives lead about 7.1, so 52.1 is
        // raised to 52.5, which stays within 12 to 60.
        return clamp(commanded, MIN_TERMINAL_TRANSITION_PITCH_DEGREES, MAX_ATTACK_ANGLE_DEGREES);
    }

    public static double estimatedSecondsToImpact(double pathDistanceBlocks, double speedBlocksPerTick) {
        if (!Double.isFinite(pathDistanceBlocks) || pathDistanceBlocks < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: a 600-block path at 10 blocks per tick takes 3 seconds. A bad path or a speed
        // at or near zero gives positive infinity.
        double speed = Double.isFinite(speedBlocksPerTick) ? Math.max(0.0, speedBlocksPerTick) : 0.0;

        if (speed <= 1.0e-6) {
            return Double.POSITIVE_INFINITY;
        }
        return pathDistanceBlocks / (speed * 20.0);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
