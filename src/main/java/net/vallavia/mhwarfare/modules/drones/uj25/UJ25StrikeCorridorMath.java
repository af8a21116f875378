/*
 * Steers the drone along a straight corridor into a target in the horizontal X/Z plane. guide
 * resolves an outward axis from the target, projects position and velocity onto that axis and its
 * perpendicular, and predicts cross-track drift. From these it places an aim point ahead along the
 * inbound direction, bent by a clamped correction. The resulting Guidance record feeds both
 * capture tests, approachSideLost and headingDegrees. The terminal capture test uses the same
 * measures as the inbound test, with tighter offset, drift, lateral-speed, alignment, altitude and
 * roll limits, but only needs the drone to be anywhere on the outward side.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

public final class UJ25StrikeCorridorMath {
    /**
     * Vectors no longer than this count as zero length.
     */
    private static final double MIN_AXIS_LENGTH = 1.0e-8D;
    private static final double MIN_FORWARD_LOOK_BLOCKS = 150.0D;
    private static final double MAX_FORWARD_LOOK_BLOCKS = 360.0D;
    /**
     * A cosine of 0.974 allows about 13 degrees between velocity and the inbound direction, and
     * the terminal value 0.9988 allows about 2.8 degrees.
     */
    private static final double INBOUND_CAPTURE_COSINE = 0.974D;
    private static final double TERMINAL_CAPTURE_COSINE = 0.9988D;
    private static final double INBOUND_MAX_CROSS_TRACK_BLOCKS = 52.0D;
    private static final double INBOUND_MAX_PREDICTED_CROSS_TRACK_BLOCKS = 64.0D;
    private static final double TERMINAL_MAX_CROSS_TRACK_BLOCKS = 24.0D;
    private static final double TERMINAL_MAX_PREDICTED_CROSS_TRACK_BLOCKS = 22.0D;
    private static final double INBOUND_MAX_LATERAL_SPEED_BLOCKS_PER_TICK = 1.35D;
    private static final double TERMINAL_MAX_LATERAL_SPEED_BLOCKS_PER_TICK = 0.5D;
    private static final double INBOUND_MAX_ALTITUDE_ERROR_BLOCKS = 34.0D;
    private static final double TERMINAL_MAX_ALTITUDE_ERROR_BLOCKS = 26.0D;
    private static final double INBOUND_MAX_ROLL_DEGREES = 26.0D;
    private static final double TERMINAL_MAX_ROLL_DEGREES = 9.0D;

    private UJ25StrikeCorridorMath() {
    }

    public static Guidance guide(
            double currentX,
            double currentZ,
            double velocityX,
            double velocityZ,
            double targetX,
            double targetZ,
            double outwardAxisX,
            double outwardAxisZ,
            double entryDistanceBlocks,
            double speedBlocksPerTick,
            boolean inboundPhase
    ) {
        // The axis falls back first to the direction from target to drone, then to +Z, so the
        // projections below always use a unit axis.
        Vector2 axis = normalized(outwardAxisX, outwardAxisZ);
        if (!axis.valid()) {
            axis = normalized(currentX - targetX, currentZ - targetZ);
        }
        if (!axis.valid()) {
            axis = new Vector2(0.0D, 1.0D, true);
        }

        // The perpendicular is the axis turned 90 degrees, and cross-track and lateral velocity
        // are signed along it.
        Vector2 perpendicular = new Vector2(-axis.z(), axis.x(), true);
        double relativeX = currentX - targetX;
        double relativeZ = currentZ - targetZ;
        // alongOut is positive while the drone is on the outward side of the target.
        double alongOut = relativeX * axis.x() + relativeZ * axis.z();
        double crossTrack = relativeX * perpendicular.x() + relativeZ * perpendicular.z();
        double lateralVelocity = velocityX * perpendicular.x() + velocityZ * perpendicular.z();
        // Positive when the drone is flying toward the target along the axis.
        double inboundVelocity = -(velocityX * axis.x() + velocityZ * axis.z());
        double speedPerSecond = Math.max(0.0D, finiteOrZero(speedBlocksPerTick)) * 20.0D;
        double predictionSeconds = inboundPhase ? 1.35D : 1.85D;
        // lateral velocity is per tick, so seconds are scaled by 20 ticks
        double predictedCrossTrack = crossTrack + lateralVelocity * predictionSeconds * 20.0D;
        // Example: 2 blocks per tick is 40 blocks per second, times 1.35 is 54, which is raised to
        // the 150-block minimum.
        double forwardLook = clamp(
                speedPerSecond * (inboundPhase ? 1.35D : 1.80D),
                MIN_FORWARD_LOOK_BLOCKS,
                MAX_FORWARD_LOOK_BLOCKS);
        // The correction pushes against both the predicted offset and the current drift; with the
        // numbers above, -15.4 * 0.0042 - 0.2 * 0.19 ≈ -0.103.
        double correction = clamp(
                -predictedCrossTrack * (inboundPhase ? 0.0042D : 0.0038D)
                        - lateralVelocity * (inboundPhase ? 0.19D : 0.16D),
                inboundPhase ? -0.46D : -0.70D,
                inboundPhase ? 0.46D : 0.70D);

        // Inbound means along -axis, and the perpendicular term tilts the heading back toward the
        // corridor centre line before normalizing.
        double desiredDirectionX = -axis.x() + perpendicular.x() * correction;
        double desiredDirectionZ = -axis.z() + perpendicular.z() * correction;
        double desiredLength = Math.hypot(desiredDirectionX, desiredDirectionZ);
        if (desiredLength > MIN_AXIS_LENGTH) {
            desiredDirectionX /= desiredLength;
            desiredDirectionZ /= desiredLength;
        }

        double aimX = currentX + desiredDirectionX * forwardLook;
        double aimZ = currentZ + desiredDirectionZ * forwardLook;
        double horizontalSpeed = Math.hypot(velocityX, velocityZ);
        // The alignment is the cosine between velocity and the inbound direction; a stationary
        // drone gets -1, which fails both capture tests.
        double alignment = horizontalSpeed > MIN_AXIS_LENGTH ? inboundVelocity / horizontalSpeed : -1.0D;

        return new Guidance(aimX, aimZ, axis.x(), axis.z(), alongOut, crossTrack,
                predictedCrossTrack, lateralVelocity, alignment);
    }

    public static boolean inboundCaptureAllowed(Guidance guidance,
                                                double entryDistanceBlocks,
                                                double altitudeErrorBlocks,
                                                double rollDegrees) {
        if (guidance == null) {
            return false;
        }
        // Inbound capture needs the drone at least 150 blocks beyond the entry distance and within
        // every inbound limit.
        return guidance.alongOutBlocks() >= entryDistanceBlocks + MIN_FORWARD_LOOK_BLOCKS
                && Math.abs(guidance.crossTrackBlocks()) <= INBOUND_MAX_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.predictedCrossTrackBlocks()) <= INBOUND_MAX_PREDICTED_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.lateralSpeedBlocksPerTick()) <= INBOUND_MAX_LATERAL_SPEED_BLOCKS_PER_TICK
                && guidance.inboundAlignmentCosine() >= INBOUND_CAPTURE_COSINE
                && Math.abs(altitudeErrorBlocks) <= INBOUND_MAX_ALTITUDE_ERROR_BLOCKS
                && Math.abs(rollDegrees) <= INBOUND_MAX_ROLL_DEGREES;
    }

    public static boolean terminalCaptureAllowed(Guidance guidance,
                                                 double altitudeErrorBlocks,
                                                 double rollDegrees) {
        if (guidance == null) {
            return false;
        }
        // Terminal capture needs only to be outward of the target, together with all the tighter
        // limits.
        return guidance.alongOutBlocks() > 0.0D
                && Math.abs(guidance.crossTrackBlocks()) <= TERMINAL_MAX_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.predictedCrossTrackBlocks()) <= TERMINAL_MAX_PREDICTED_CROSS_TRACK_BLOCKS
                && Math.abs(guidance.lateralSpeedBlocksPerTick()) <= TERMINAL_MAX_LATERAL_SPEED_BLOCKS_PER_TICK
                && guidance.inboundAlignmentCosine() >= TERMINAL_CAPTURE_COSINE
                && Math.abs(altitudeErrorBlocks) <= TERMINAL_MAX_ALTITUDE_ERROR_BLOCKS
                && Math.abs(rollDegrees) <= TERMINAL_MAX_ROLL_DEGREES;
    }

    public static boolean approachSideLost(Guidance guidance, double entryDistanceBlocks) {
        // Example: an entry distance of 200 lost at alongOut below 110, while any entry under
        // about 87 uses the 48-block floor; null guidance is never lost.
        return guidance != null && guidance.alongOutBlocks() < Math.max(48.0D, entryDistanceBlocks * 0.55D);
    }

    public static double headingDegrees(Guidance guidance, double fromX, double fromZ) {
        if (guidance == null) {
            return 0.0D;
        }
        return headingDegrees(fromX, fromZ, guidance.aimX(), guidance.aimZ());
    }

    // yaw in degrees, 0 facing +Z and increasing towards -X
    public static double headingDegrees(double fromX, double fromZ, double targetX, double targetZ) {
        // The result lies in -180..180 degrees, so a target straight at -X reads 90.
        return Math.toDegrees(Math.atan2(-(targetX - fromX), targetZ - fromZ));
    }

    private static Vector2 normalized(double x, double z) {
        // Non-finite components count as zero here, so an all-infinite input returns INVALID.
        double length = Math.hypot(finiteOrZero(x), finiteOrZero(z));
        if (length <= MIN_AXIS_LENGTH) {
            return Vector2.INVALID;
        }
        return new Vector2(x / length, z / length, true);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Carries the aim point, the axis actually used and the corridor measures; lateral speed is in
     * blocks per tick.
     */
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

    private record Vector2(double x, double z, boolean valid) {
        /**
         * Shared sentinel used when a vector is too short to normalize.
         */
        private static final Vector2 INVALID = new Vector2(0.0D, 0.0D, false);
    }
}
