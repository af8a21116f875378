/*
 * Pure geometric helpers that a strike controller calls on primitive doubles to decide when a dive
 * may begin and how to steer it. The altitude and angle helpers feed the two entry gates.
 * terminalEntryAligned is the shared closing test that boundedTerminalDirection applies both
 * before and after blending. estimatedSecondsToImpact produces the value that commandFullPower
 * checks against its seven-second window, and the repositioning helpers decide capture, progress
 * and when to switch to recovery. No state is kept: every method depends only on its arguments and
 * the class constants.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

/**
 * Terminal-profile calculations for the GERAN-2 strike runs.
 *
 * These helpers use primitive units and no Minecraft state.
 */
public final class Geran2StrikeProfileMath {
    /** Preferred dive angle. */
    public static final double PREFERRED_ATTACK_ANGLE_DEGREES = 60.0;

    /** Low edge of the regular terminal gate. */
    public static final double MIN_ATTACK_ANGLE_DEGREES = 55.0;

    /** High edge of the regular terminal gate. */
    public static final double MAX_ATTACK_ANGLE_DEGREES = 67.5;

    /** Lowest attack angle accepted by the fallback entry. */
    public static final double FALLBACK_ATTACK_ANGLE_DEGREES = 45.0;

    /** Full power is commanded once this many seconds to impact remain. */
    public static final double FULL_POWER_LEAD_SECONDS = 7.0;

    /** Height above the target used for the approach altitude. */
    public static final double APPROACH_HEIGHT_BLOCKS = 224.0;

    /** Steepest descent allowed for the blended terminal direction. */
    public static final double MAX_PREFERRED_ENTRY_ANGLE_DEGREES = 67.5;

    /** Horizontal capture radius for repositioning slots. */
    public static final double REPOSITION_CAPTURE_RADIUS_BLOCKS = 192.0;

    /** Vertical capture tolerance for repositioning slots. */
    public static final double REPOSITION_ALTITUDE_TOLERANCE_BLOCKS = 112.0;

    /**
     * The preferred gate's lower edge is tied to MIN_ATTACK_ANGLE_DEGREES, so changing that public
     * constant also changes preferredTerminalEntry.
     */
    private static final double PREFERRED_ENTRY_FLOOR_DEGREES = MIN_ATTACK_ANGLE_DEGREES;
    private static final double MAX_TERMINAL_PATH_BLOCKS = 340.0;
    private static final double FALLBACK_MAX_PATH_BLOCKS = 128.0;
    /**
     * Below 48 blocks of available approach height, the fallback gate becomes eligible.
     */
    private static final double MIN_PREFERRED_VERTICAL_DROP_BLOCKS = 48.0;
    private static final double MIN_ENTRY_VERTICAL_DROP_BLOCKS = 12.0;
    private static final double MIN_ENTRY_HORIZONTAL_SPEED = 0.2;
    /**
     * A cosine of 0.05 lets the horizontal heading be up to about 87 degrees off the target
     * bearing and still count as closing.
     */
    private static final double MIN_ENTRY_CLOSING_COSINE = 0.05;
    /**
     * At 400 blocks or more, the near-target term of the blend is zero; it ramps to full strength
     * at the target.
     */
    private static final double TERMINAL_DIRECTION_WINDOW_BLOCKS = 400.0;
    /**
     * These are blend weights toward the target direction. An ordinary entry uses 0.16, rising to
     * 0.7 as the target's attack angle goes from 63 to 67.5 degrees, and to 0.7 again as range
     * shrinks, so the final blend stays within 0.16..0.7.
     */
    private static final double ENTRY_DIRECTION_BLEND = 0.16;
    private static final double LATE_ENTRY_BLEND_START_DEGREES = 63.0;
    private static final double LATE_ENTRY_DIRECTION_BLEND = 0.7;
    private static final double NEAR_TARGET_DIRECTION_BLEND = 0.7;
    /**
     * Wider capture tolerances apply once recovery after frustration is active.
     */
    private static final double RECOVERY_CAPTURE_RADIUS_BLOCKS = 320.0;
    private static final double RECOVERY_ALTITUDE_TOLERANCE_BLOCKS = 160.0;
    /**
     * A distance must beat the previous best by at least 8 blocks to count as progress.
     */
    private static final double REPOSITION_PROGRESS_EPSILON_BLOCKS = 8.0;
    /**
     * Tick counts are written as seconds times 20: 300 ticks without progress, and 1200 ticks in
     * the mode.
     */
    private static final long REPOSITION_STALL_TICKS = 15L * 20L;
    private static final long REPOSITION_MAX_TICKS = 60L * 20L;

    private Geran2StrikeProfileMath() {
    }

    /** Target height plus the approach height, clamped between the two bounds. */
    public static double approachAltitude(double targetY, double localTerrainY, double maxLevelY) {
        // Taking min and max first means the two bounds may be passed in either order. Example:
        // targetY 64 gives 288; with terrain 70 and maxLevelY 256 it is capped at 256, while with
        // maxLevelY 320 it stays 288.
        double lowerBound = Math.min(localTerrainY, maxLevelY);
        double upperBound = Math.max(localTerrainY, maxLevelY);
        return clamp(targetY + APPROACH_HEIGHT_BLOCKS, lowerBound, upperBound);
    }

    /** Dive angle in degrees for the given vertical drop and horizontal distance. */
    public static double attackAngleDegrees(double verticalDropBlocks, double horizontalDistanceBlocks) {
        // A missing or upward drop gives 0, which both entry gates reject because they need at
        // least 45 degrees.
        if (!Double.isFinite(verticalDropBlocks)
                || !Double.isFinite(horizontalDistanceBlocks)
                || verticalDropBlocks <= 0.0) {
            return 0.0;
        }
        // A zero, tiny or negative horizontal distance is treated as a vertical dive. Otherwise
        // atan2 gives the angle, so a drop of 100 over 57.7 blocks yields about 60 degrees.
        if (horizontalDistanceBlocks <= 1.0E-9) {
            return 90.0;
        }
        return Math.toDegrees(Math.atan2(verticalDropBlocks, horizontalDistanceBlocks));
    }

    /**
     * Accept the normal 55--67.5° band up to 340 blocks with at least twelve
     * blocks of vertical drop.
     */
    public static boolean preferredTerminalEntry(double attackAngleDegrees,
                                                 double pathDistanceBlocks,
                                                 double verticalDropBlocks) {
        // Each comparison is false for NaN, so a NaN drop is rejected even though only the angle
        // and path are checked with isFinite.
        return Double.isFinite(attackAngleDegrees)
                && Double.isFinite(pathDistanceBlocks)
                && verticalDropBlocks >= MIN_ENTRY_VERTICAL_DROP_BLOCKS
                && attackAngleDegrees >= PREFERRED_ENTRY_FLOOR_DEGREES
                && attackAngleDegrees <= MAX_ATTACK_ANGLE_DEGREES
                && pathDistanceBlocks <= MAX_TERMINAL_PATH_BLOCKS;
    }

    /**
     * This is the fallback gate for shallow approaches. It needs less than 48 blocks of available
     * height, an angle of 45 to 67.5 degrees and a path of at most 128 blocks; a NaN height fails
     * the first test.
     */
    public static boolean fallbackTerminalEntry(double attackAngleDegrees,
                                                double pathDistanceBlocks,
                                                double availableApproachHeightBlocks) {
        // Only used when less than the preferred vertical drop is available.
        return availableApproachHeightBlocks < MIN_PREFERRED_VERTICAL_DROP_BLOCKS
                && Double.isFinite(attackAngleDegrees)
                && Double.isFinite(pathDistanceBlocks)
                && attackAngleDegrees >= FALLBACK_ATTACK_ANGLE_DEGREES
                && attackAngleDegrees <= MAX_ATTACK_ANGLE_DEGREES
                && pathDistanceBlocks <= FALLBACK_MAX_PATH_BLOCKS;
    }

    /**
     * Tests whether horizontal motion heads toward the target. Horizontal speed must be at least
     * 0.2 and the offset non-zero, then the normalised dot product must reach 0.05. Example:
     * velocity (1, 0) toward offset (1, 1) gives a cosine of about 0.707 and passes; velocity (0,
     * 1) toward (1, 0) gives 0 and fails.
     */
    public static boolean terminalEntryAligned(double horizontalVelocityX,
                                               double horizontalVelocityZ,
                                               double targetDeltaX,
                                               double targetDeltaZ) {
        double speed = Math.hypot(horizontalVelocityX, horizontalVelocityZ);
        double targetDistance = Math.hypot(targetDeltaX, targetDeltaZ);
        if (!Double.isFinite(speed)
                || !Double.isFinite(targetDistance)
                || speed < MIN_ENTRY_HORIZONTAL_SPEED
                || targetDistance <= 1.0E-6) {
            return false;
        }
        double cosine = (horizontalVelocityX * targetDeltaX
                + horizontalVelocityZ * targetDeltaZ)
                / (speed * targetDistance);
        return Double.isFinite(cosine) && cosine >= MIN_ENTRY_CLOSING_COSINE;
    }

    /**
     * Blends the current direction toward the target direction, more strongly
     * near the target and for steep entries, and limits the descent to the
     * maximum entry angle. Returns ZERO when not closing on the target.
     */
    public static TerminalDirection boundedTerminalDirection(double currentDirectionX,
                                                             double currentDirectionY,
                                                             double currentDirectionZ,
                                                             double targetDirectionX,
                                                             double targetDirectionY,
                                                             double targetDirectionZ,
                                                             double targetDistanceBlocks) {
        // The raw current vector is passed as the velocity, so its horizontal part must reach 0.2.
        // A unit direction pointing down more steeply than about 78 degrees therefore returns ZERO
        // here.
        if (!terminalEntryAligned(currentDirectionX, currentDirectionZ,
                targetDirectionX, targetDirectionZ)) {
            return TerminalDirection.ZERO;
        }
        TerminalDirection target = normalize(targetDirectionX, targetDirectionY, targetDirectionZ);
        TerminalDirection current = normalize(currentDirectionX, currentDirectionY, currentDirectionZ);
        // normalize returns ZERO on failure, so the length checks catch degenerate inputs that the
        // finite checks miss.
        if (!target.isFinite()
                || !current.isFinite()
                || target.lengthSquared() <= 1.0E-12
                || current.lengthSquared() <= 1.0E-12) {
            return TerminalDirection.ZERO;
        }
        // progress is 0 at 400 blocks or more and 1 at the target, then smoothstepped. At 200
        // blocks both values are 0.5; at 100 blocks, progress 0.75 smooths to about 0.84.
        double progress = 1.0 - clamp(targetDistanceBlocks
                / TERMINAL_DIRECTION_WINDOW_BLOCKS, 0.0, 1.0);
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        // The target's attack angle comes from its own vector. An upward target counts as zero
        // drop, giving angle 0 and leaving the late-entry weight at zero.
        double targetAttackAngle = attackAngleDegrees(Math.max(0.0, -targetDirectionY),
                Math.hypot(targetDirectionX, targetDirectionZ));
        double lateEntryProgress = clamp((targetAttackAngle - LATE_ENTRY_BLEND_START_DEGREES)
                / (MAX_ATTACK_ANGLE_DEGREES - LATE_ENTRY_BLEND_START_DEGREES),
                0.0, 1.0);
        double lateEntrySmooth = lateEntryProgress * lateEntryProgress
                * (3.0 - 2.0 * lateEntryProgress);
        double entryBlend = ENTRY_DIRECTION_BLEND
                + (LATE_ENTRY_DIRECTION_BLEND - ENTRY_DIRECTION_BLEND) * lateEntrySmooth;
        // Example: a 60-degree target at 200 blocks gives entryBlend 0.16 and blend 0.16 + 0.54 ×
        // 0.5 = 0.43. At the target the blend is 0.7 whatever the angle.
        double blend = entryBlend
                + (NEAR_TARGET_DIRECTION_BLEND - entryBlend) * smooth;
        TerminalDirection mixed = normalize(
                current.x() * (1.0 - blend) + target.x() * blend,
                current.y() * (1.0 - blend) + target.y() * blend,
                current.z() * (1.0 - blend) + target.z() * blend);
        // The mixed direction has unit length, so this second check needs its horizontal part to
        // be at least 0.2 and still closing on the target.
        if (!mixed.isFinite()
                || !terminalEntryAligned(mixed.x(), mixed.z(), targetDirectionX, targetDirectionZ)) {
            return TerminalDirection.ZERO;
        }
        double mixedHorizontal = Math.hypot(mixed.x(), mixed.z());
        // If the descent exceeds horizontal times tan 67.5° (about 2.414), y is set to that limit
        // and the vector renormalised, leaving a pitch of exactly 67.5 degrees. Climbing
        // directions pass unchanged.
        if (mixed.y() < 0.0 && mixedHorizontal > 1.0E-8) {
            double maximumDown = mixedHorizontal
                    * Math.tan(Math.toRadians(MAX_PREFERRED_ENTRY_ANGLE_DEGREES));
            if (-mixed.y() > maximumDown) {
                mixed = normalize(mixed.x(), -maximumDown, mixed.z());
            }
        }
        return mixed.isFinite() ? mixed : TerminalDirection.ZERO;
    }

    /**
     * Horizontal distance at which 60 degrees exactly matches the given
     * vertical drop.
     */
    public static double preferredGateHorizontalDistance(double verticalDropBlocks) {
        // Example: a drop of 224 blocks gives 224 / tan 60° ≈ 129.3 blocks. Non-positive or
        // non-finite drops give 0.
        if (!Double.isFinite(verticalDropBlocks) || verticalDropBlocks <= 0.0) {
            return 0.0;
        }
        return verticalDropBlocks / Math.tan(Math.toRadians(PREFERRED_ATTACK_ANGLE_DEGREES));
    }

    /**
     * Predict the remaining terminal duration from the current speed, assuming
     * no less than 92% of the given reference speed.
     */
    public static double estimatedSecondsToImpact(double horizontalGapBlocks,
                                                  double currentSpeedBlocksPerTick,
                                                  double maximumSpeedBlocksPerTick) {
        // Negative or non-finite gaps yield infinity, which commandFullPower rejects.
        if (!Double.isFinite(horizontalGapBlocks) || horizontalGapBlocks < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // The prediction speed is the larger of the current speed and 92% of the maximum, after
        // both are made finite and non-negative. The factor of 20 turns blocks per tick into
        // blocks per second. Example: gap 300, current 1.0 and maximum 2.0 give 1.84 blocks per
        // tick and 300 / 36.8 ≈ 8.2 seconds, still outside the window, while gap 200 gives about
        // 5.4 seconds.
        double predictionSpeed = Math.max(finiteNonNegative(currentSpeedBlocksPerTick),
                finiteNonNegative(maximumSpeedBlocksPerTick) * 0.92);
        if (predictionSpeed <= 1.0E-6) {
            return Double.POSITIVE_INFINITY;
        }
        return horizontalGapBlocks / (predictionSpeed * 20.0);
    }

    /** Open the final-power command inside its fixed lead window. */
    public static boolean commandFullPower(double estimatedSecondsToImpact) {
        // Both ends are inclusive, so 0 and exactly 7 seconds both command full power.
        return Double.isFinite(estimatedSecondsToImpact)
                && estimatedSecondsToImpact >= 0.0
                && estimatedSecondsToImpact <= FULL_POWER_LEAD_SECONDS;
    }

    /**
     * Whether the repositioning slot counts as reached; recovery widens both
     * the horizontal and the vertical tolerance.
     */
    public static boolean repositionCaptureAllowed(double stageDistanceBlocks,
                                                   double altitudeErrorBlocks,
                                                   boolean recoveryAfterFrustration) {
        // If either value is non-finite, the slot is not captured.
        if (!Double.isFinite(stageDistanceBlocks) || !Double.isFinite(altitudeErrorBlocks)) {
            return false;
        }
        double horizontalTolerance = recoveryAfterFrustration
                ? RECOVERY_CAPTURE_RADIUS_BLOCKS
                : REPOSITION_CAPTURE_RADIUS_BLOCKS;
        double verticalTolerance = recoveryAfterFrustration
                ? RECOVERY_ALTITUDE_TOLERANCE_BLOCKS
                : REPOSITION_ALTITUDE_TOLERANCE_BLOCKS;
        // A negative stage distance always passes the horizontal test; only the altitude error is
        // taken as an absolute value.
        return stageDistanceBlocks <= horizontalTolerance
                && Math.abs(altitudeErrorBlocks) <= verticalTolerance;
    }

    /**
     * A finite current distance counts as progress when there is no usable best yet (a non-finite
     * or negative prior), or when it beats the best by at least 8 blocks. Example: with a best of
     * 100, 93 is not progress but 92 is.
     */
    public static boolean meaningfulRepositionProgress(double priorBestDistanceBlocks,
                                                       double currentDistanceBlocks) {
        return Double.isFinite(currentDistanceBlocks)
                && (!Double.isFinite(priorBestDistanceBlocks)
                || priorBestDistanceBlocks < 0.0
                || currentDistanceBlocks
                <= priorBestDistanceBlocks - REPOSITION_PROGRESS_EPSILON_BLOCKS);
    }

    /**
     * Recovery is due after 1200 ticks in the mode or 300 ticks without progress, whichever comes
     * first. Negative counts are read as zero.
     */
    public static boolean repositionRecoveryDue(long modeAgeTicks,
                                               long ticksWithoutMeaningfulProgress) {
        return Math.max(0L, modeAgeTicks) >= REPOSITION_MAX_TICKS
                || Math.max(0L, ticksWithoutMeaningfulProgress) >= REPOSITION_STALL_TICKS;
    }

    /** Pitch limited to the fallback-to-maximum attack band. */
    public static double boundedPresentationPitch(double pitch) {
        // Values below 45 become 45, and values above 67.5 become 67.5.
        return clamp(pitch, FALLBACK_ATTACK_ANGLE_DEGREES, MAX_ATTACK_ANGLE_DEGREES);
    }

    /** Pitch limited between level and the maximum attack angle. */
    public static double boundedTransitionPitch(double pitch) {
        // Negative pitch becomes 0.
        return clamp(pitch, 0.0, MAX_ATTACK_ANGLE_DEGREES);
    }

    private static double finiteNonNegative(double value) {
        // Non-finite input, including positive infinity, becomes 0 rather than propagating.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN passes through, because Math.min and Math.max return NaN. If minimum exceeds
        // maximum, the result is minimum.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static TerminalDirection normalize(double x, double y, double z) {
        // A zero-length or overflowing vector returns ZERO instead of dividing by zero; callers
        // detect this through lengthSquared.
        double lengthSquared = x * x + y * y + z * z;
        if (!Double.isFinite(lengthSquared) || lengthSquared <= 1.0E-12) {
            return TerminalDirection.ZERO;
        }
        double inverse = 1.0 / Math.sqrt(lengthSquared);
        return new TerminalDirection(x * inverse, y * inverse, z * inverse);
    }

    /** Small immutable direction record. */
    public record TerminalDirection(double x, double y, double z) {
        /**
         * This is the shared failure value that boundedTerminalDirection returns. Outside callers
         * can recognise it by a lengthSquared of 0, since the field itself is private.
         */
        private static final TerminalDirection ZERO = new TerminalDirection(0.0, 0.0, 0.0);

        public double lengthSquared() {
            return x * x + y * y + z * z;
        }

        public boolean isFinite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }
}
