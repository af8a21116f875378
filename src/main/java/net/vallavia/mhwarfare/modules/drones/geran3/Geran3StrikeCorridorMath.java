/*
 * Stateless horizontal (X/Z) geometry for a strike run. Gate predicates decide whether an approach
 * needs initial recovery, may capture acquisition, is too close, has a clean terminal corridor, or
 * is a late dirty pass. guide turns position and velocity into an aim point plus corridor errors,
 * and its Guidance record is what terminalCorridorClean checks. entryDistanceBlocks gives the base
 * distance to which the acquisition gates add their margins. Speeds arrive in blocks per tick and
 * are multiplied by 20 to get blocks per second; non-finite inputs are mostly coerced to zero or
 * make a gate fail.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

/**
 * Horizontal-plane math for the Geran-3 strike corridor: acquisition and
 * initial-recovery gates, the outbound-reset distance and terminal corridor
 * guidance relative to a target-outward axis.
 */
public final class Geran3StrikeCorridorMath {
    /** Lengths at or below this are treated as zero. */
    private static final double MIN_AXIS_LENGTH = 1.0e-8D;
    /**
     * Bounds for the aim point's look-ahead distance; guide uses 1.2 seconds of travel, clamped
     * into this range.
     */
    private static final double MIN_FORWARD_LOOK_BLOCKS = 110D;
    private static final double MAX_FORWARD_LOOK_BLOCKS = 270D;
    /**
     * Predicted cross-track projects the current lateral speed this many seconds ahead, which is
     * 23 ticks.
     */
    private static final double CROSS_TRACK_PREDICTION_SECONDS = 1.15D;
    /**
     * Gain per block of predicted cross-track; it is summed with the lateral-speed term and
     * limited to ±MAX_CORRECTION. That limit bounds how far the inbound direction can swing off
     * the axis to about 25.6 degrees (atan 0.48).
     */
    private static final double CROSS_TRACK_GAIN = 0.0052D;
    private static final double LATERAL_SPEED_GAIN = 0.22D;
    private static final double MAX_CORRECTION = 0.48D;
    /**
     * Used as g in blocks per second squared in the turn-radius formula r = v² / (g·tan bank).
     */
    private static final double GAME_GRAVITY_SCALE = 9.80665D;

    /**
     * Limits checked by terminalCorridorClean. All are compared against absolute values except the
     * alignment cosine, which is a minimum; 0.997 allows about 4.4 degrees of misalignment.
     */
    public static final double TERMINAL_MAX_CROSS_TRACK_BLOCKS = 24D;
    public static final double TERMINAL_MAX_PREDICTED_CROSS_TRACK_BLOCKS = 24D;
    public static final double TERMINAL_MAX_LATERAL_SPEED_BLOCKS_PER_TICK = 0.55D;
    public static final double TERMINAL_MIN_ALIGNMENT_COSINE = 0.997D;
    public static final double TERMINAL_MAX_ALTITUDE_ERROR_BLOCKS = 28D;
    public static final double TERMINAL_MAX_ROLL_DEGREES = 10D;
    public static final int REQUIRED_SETTLED_TICKS = 4;

    /** Attitude limits for acquisition capture. */
    public static final double ACQUIRE_CAPTURE_COSINE = 0.982D;
    /**
     * Paired with ACQUIRE_CAPTURE_COSINE, whose 0.982 allows about 10.9 degrees between velocity
     * and the closing direction.
     */
    public static final double ACQUIRE_MAX_HEADING_ERROR_DEGREES = 12D;
    public static final double ACQUIRE_MAX_ROLL_DEGREES = 26D;
    /** Body heading error above which initial recovery is required. */
    public static final double INITIAL_RECOVERY_MAX_HEADING_ERROR_DEGREES = 42.0D;
    /** Altitude error above which initial recovery is required. */
    public static final double INITIAL_RECOVERY_MAX_ALTITUDE_ERROR_BLOCKS = 70.0D;
    /** Closing cosine below which initial recovery is required. */
    public static final double INITIAL_RECOVERY_MIN_CLOSING_COSINE = 0.78D;
    /** Extra distance beyond the entry distance required for acquisition capture. */
    public static final double ACQUIRE_EXTRA_DISTANCE_BLOCKS = 520D;
    /** Extra distance beyond the entry distance below which acquisition is too close. */
    public static final double DIRTY_ACQUIRE_EXTRA_DISTANCE_BLOCKS = 360D;

    /** Horizontal distance below which initial recovery is required. */
    public static final double INITIAL_RECOVERY_DISTANCE_BLOCKS = 1250D;

    /**
     * A cosine of 0.92 corresponds to about 23 degrees of misalignment.
     */
    public static final double OUTBOUND_ALIGNMENT_COSINE = 0.92D;
    /** Floor for the outbound reset distance. */
    private static final double MIN_OUTBOUND_RESET_DISTANCE_BLOCKS = 1250D;
    /** Ceiling for the outbound reset distance. */
    private static final double MAX_OUTBOUND_RESET_DISTANCE_BLOCKS = 2_200D;
    /** Distance added to the margined turn radius. */
    private static final double OUTBOUND_RESET_BASE_BLOCKS = 420D;
    /**
     * The computed turn radius is multiplied by this margin. The 48-degree bank has a tangent of
     * about 1.11.
     */
    private static final double OUTBOUND_TURN_RADIUS_MARGIN = 1.45D;
    private static final double CONSERVATIVE_APPROACH_BANK_DEGREES = 48D;

    /**
     * The valid flag lets normalized report a zero-length vector without using null.
     */
    private record Vector2(double x, double z, boolean valid) {
        private static final Vector2 INVALID = new Vector2(0D, 0D, false);
    }

    private Geran3StrikeCorridorMath() {
    }

    /**
     * Adds 24 blocks to the preferred gate distance, with a floor of 20. A NaN gate gives 24, and
     * a gate of -10 gives 14, which is raised to 20.
     */
    public static double entryDistanceBlocks(double preferredGateDistanceBlocks) {
        return Math.max(20.0D, finiteOrZero(preferredGateDistanceBlocks) + 24.0D);
    }

    /**
     * Any single failing check forces recovery. A non-finite distance or closing cosine forces it,
     * while non-finite heading or altitude errors count as zero and never force it alone. Example:
     * 1,300 blocks, cosine 0.9, heading 30° and altitude error 80 need recovery only because 80 >
     * 70.
     */
    public static boolean initialRecoveryRequired(double horizontalDistanceBlocks,
                                                  double closingCosine,
                                                  double bodyHeadingErrorDegrees,
                                                  double altitudeErrorBlocks) {
        return !Double.isFinite(horizontalDistanceBlocks)
                || horizontalDistanceBlocks < INITIAL_RECOVERY_DISTANCE_BLOCKS
                || !Double.isFinite(closingCosine)
                || closingCosine < INITIAL_RECOVERY_MIN_CLOSING_COSINE
                || Math.abs(finiteOrZero(bodyHeadingErrorDegrees)) > INITIAL_RECOVERY_MAX_HEADING_ERROR_DEGREES
                || Math.abs(finiteOrZero(altitudeErrorBlocks)) > INITIAL_RECOVERY_MAX_ALTITUDE_ERROR_BLOCKS;
    }

    /**
     * Every check must pass. With a gate of 100 the entry distance is 124, so capture needs at
     * least 644 blocks. Non-finite heading or roll errors count as zero and pass.
     */
    public static boolean acquireCaptureAllowed(double horizontalDistanceBlocks,
                                                double entryDistanceBlocks,
                                                double closingCosine,
                                                double bodyHeadingErrorDegrees,
                                                double rollDegrees) {
        return Double.isFinite(horizontalDistanceBlocks)
                && horizontalDistanceBlocks >= entryDistanceBlocks + ACQUIRE_EXTRA_DISTANCE_BLOCKS
                && Double.isFinite(closingCosine)
                && closingCosine >= ACQUIRE_CAPTURE_COSINE
                && Math.abs(finiteOrZero(bodyHeadingErrorDegrees)) <= ACQUIRE_MAX_HEADING_ERROR_DEGREES
                && Math.abs(finiteOrZero(rollDegrees)) <= ACQUIRE_MAX_ROLL_DEGREES;
    }

    /**
     * With entry 124, anything under 484 blocks is too close. Distances from 484 up to 644 are
     * neither too close nor far enough to capture.
     */
    public static boolean acquireTooClose(double horizontalDistanceBlocks, double entryDistanceBlocks) {
        return !Double.isFinite(horizontalDistanceBlocks)
                || horizontalDistanceBlocks < entryDistanceBlocks + DIRTY_ACQUIRE_EXTRA_DISTANCE_BLOCKS;
    }

    /**
     * Outbound reset distance: the turn radius at a conservative bank angle,
     * scaled by a margin plus a base distance, clamped between the floor and
     * the ceiling.
     */
    public static double outboundResetDistanceBlocks(double speedBlocksPerTick) {
        // Converts to blocks per second; a negative or NaN speed becomes 0, which gives a radius
        // of 0 and therefore the floor.
        double speed = Math.max(0.0D, finiteOrZero(speedBlocksPerTick)) * 20.0D;
        double maximumBankTangent = Math.tan(Math.toRadians(CONSERVATIVE_APPROACH_BANK_DEGREES));
        // The guard avoids dividing by a near-zero tangent. Example: 2 blocks/tick is 40 b/s,
        // giving 1600 / 10.89 ≈ 147 × 1.45 + 420 ≈ 633, which is raised to the 1,250 floor. The
        // floor is exceeded from about 3.95 blocks/tick and the 2,200 ceiling is reached from
        // about 5.78 blocks/tick.
        double turnRadius = maximumBankTangent > MIN_AXIS_LENGTH
                ? speed * speed / (GAME_GRAVITY_SCALE * maximumBankTangent)
                : MAX_OUTBOUND_RESET_DISTANCE_BLOCKS;
        return clamp(turnRadius * OUTBOUND_TURN_RADIUS_MARGIN + OUTBOUND_RESET_BASE_BLOCKS,
                MIN_OUTBOUND_RESET_DISTANCE_BLOCKS,
                MAX_OUTBOUND_RESET_DISTANCE_BLOCKS);
    }

    /** Guidance result relative to the target-outward axis. */
    public record Guidance(double aimX,
                           double aimZ,
                           double axisX,
                           double axisZ,
                           double alongOutBlocks,
                           double crossTrackBlocks,
                           double predictedCrossTrackBlocks,
                           double lateralSpeedBlocksPerTick,
                           double inboundAlignmentCosine) {
    }

    /**
     * The axis points from the target outward, so the desired flight direction is -axis. The aim
     * point lies lookBlocks ahead of the aircraft along that direction, bent sideways by the
     * cross-track correction.
     */
    public static Guidance guide(double currentX,
                                 double currentZ,
                                 double velocityX,
                                 double velocityZ,
                                 double targetX,
                                 double targetZ,
                                 double outwardAxisX,
                                 double outwardAxisZ,
                                 double speedBlocksPerTick) {
        Vector2 axis = normalized(outwardAxisX, outwardAxisZ);
        if (!axis.valid()) {
            // Fall back to the axis from the target to the aircraft.
            axis = normalized(currentX - targetX, currentZ - targetZ);
        }
        if (!axis.valid()) {
            // Directly over the target: use a fixed axis.
            axis = new Vector2(0.0D, 1.0D, true);
        }

        // The cross axis is the outward axis rotated 90 degrees, so an axis of (0, 1) gives a
        // cross of (-1, 0).
        Vector2 cross = new Vector2(-axis.z(), axis.x(), true);
        double relativeX = currentX - targetX;
        double relativeZ = currentZ - targetZ;
        // alongOut is positive on the outward side of the target. crossTrack is the signed offset
        // from the axis line, measured along the cross axis.
        double alongOut = relativeX * axis.x() + relativeZ * axis.z();
        double crossTrack = relativeX * cross.x() + relativeZ * cross.z();
        double lateralSpeed = velocityX * cross.x() + velocityZ * cross.z();
        // Positive when the velocity points back along the axis toward the target.
        double inboundSpeed = -(velocityX * axis.x() + velocityZ * axis.z());
        // Example: crossTrack 10 and lateral speed 0.2 give a prediction of 10 + 0.2 × 23 = 14.6.
        // The correction is then -14.6 × 0.0052 - 0.2 × 0.22 ≈ -0.12, which steers back toward the
        // line.
        double predictedCrossTrack = crossTrack + lateralSpeed * CROSS_TRACK_PREDICTION_SECONDS * 20.0D;
        double correction = clamp(-predictedCrossTrack * CROSS_TRACK_GAIN
                - lateralSpeed * LATERAL_SPEED_GAIN, -MAX_CORRECTION, MAX_CORRECTION);
        double inboundX = -axis.x() + cross.x() * correction;
        double inboundZ = -axis.z() + cross.z() * correction;
        double inboundLength = Math.hypot(inboundX, inboundZ);
        // Normalising keeps the aim point exactly lookBlocks away from the aircraft, whatever the
        // size of the correction.
        if (inboundLength > MIN_AXIS_LENGTH) {
            inboundX /= inboundLength;
            inboundZ /= inboundLength;
        }
        // Example: 3 blocks/tick gives 72, which is raised to 110; 10 blocks/tick gives 240.
        double lookBlocks = clamp(Math.max(0D, finiteOrZero(speedBlocksPerTick)) * 20.0D
                * 1.2D, MIN_FORWARD_LOOK_BLOCKS, MAX_FORWARD_LOOK_BLOCKS);
        double horizontalSpeed = Math.hypot(velocityX, velocityZ);
        // A stationary aircraft gets -1, so it can never satisfy the terminal alignment minimum.
        double alignment = horizontalSpeed > MIN_AXIS_LENGTH
                ? inboundSpeed / horizontalSpeed
                : -1.0D;
        return new Guidance(currentX + inboundX * lookBlocks, currentZ + inboundZ * lookBlocks,
                axis.x(), axis.z(), alongOut, crossTrack, predictedCrossTrack,
                lateralSpeed, clamp(alignment, -1.0D, 1.0D));
    }

    /**
     * alongOut > 0 requires the aircraft to be on the outward side of the target. Velocities are
     * not sanitised, but a NaN in any Guidance field makes its comparison false, so the corridor
     * is reported not clean.
     */
    public static boolean terminalCorridorClean(Guidance guidance,
                                                double altitudeErrorBlocks,
                                                double rollDegrees) {
        return guidance != null
                && guidance.alongOutBlocks() > 0.0D
                && Math.abs(guidance.crossTrackBlocks()) <= TERMINAL_MAX_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.predictedCrossTrackBlocks()) <= TERMINAL_MAX_PREDICTED_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.lateralSpeedBlocksPerTick()) <= TERMINAL_MAX_LATERAL_SPEED_BLOCKS_PER_TICK
                && guidance.inboundAlignmentCosine() >= TERMINAL_MIN_ALIGNMENT_COSINE
                && Math.abs(finiteOrZero(altitudeErrorBlocks)) <= TERMINAL_MAX_ALTITUDE_ERROR_BLOCKS
                && Math.abs(finiteOrZero(rollDegrees)) <= TERMINAL_MAX_ROLL_DEGREES;
    }

    /**
     * A pass is late and dirty when it is within 120 blocks without a clean
     * corridor, or when the aircraft is moving away from the target.
     */
    public static boolean lateDirtyPass(double horizontalDistanceBlocks,
                                        boolean corridorClean,
                                        double closingCosine) {
        // && binds tighter than ||, so either clause alone makes the pass dirty. A NaN distance
        // cannot trigger the first clause, and a non-finite cosine cannot trigger the second.
        return horizontalDistanceBlocks < 120.0D && !corridorClean
                || Double.isFinite(closingCosine) && closingCosine < -0.05D;
    }

    public static double alignmentCosine(double velocityX,
                                         double velocityZ,
                                         double directionX,
                                         double directionZ) {
        // Returns the cosine between the two vectors. Either vector having near-zero length yields
        // -1, the same as pointing directly away.
        double speed = Math.hypot(velocityX, velocityZ);
        double distance = Math.hypot(directionX, directionZ);
        if (speed <= MIN_AXIS_LENGTH || distance <= MIN_AXIS_LENGTH) {
            return -1.0D;
        }
        return clamp((velocityX * directionX + velocityZ * directionZ)
                / (speed * distance), -1.0D, 1.0D);
    }

    /** Minecraft yaw convention: south (+Z) is 0 degrees and east is -90 degrees. */
    public static double headingDegrees(double deltaX, double deltaZ) {
        // Example: a delta of (1, 0) gives atan2(-1, 0) = -90 degrees, which is east.
        return Math.toDegrees(Math.atan2(-deltaX, deltaZ));
    }

    public static double wrapDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so both corrections are needed; the result lies
        // in [-180, 180). For example, 190 becomes -170, and 540 gives 180, which becomes -180.
        double wrapped = finiteOrZero(degrees) % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }

    private static Vector2 normalized(double x, double z) {
        // Returns INVALID for lengths at or below 1e-8, which is how guide detects a missing axis.
        double length = Math.hypot(finiteOrZero(x), finiteOrZero(z));
        if (length <= MIN_AXIS_LENGTH) return Vector2.INVALID;
        return new Vector2(x / length, z / length, true);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Any non-finite value, including +infinity, returns the minimum rather than the maximum.
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
