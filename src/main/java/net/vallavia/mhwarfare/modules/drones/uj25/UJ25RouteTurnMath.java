/*
 * Works out how a UJ-25 should cut route corners. plan turns the incoming leg, outgoing leg and
 * velocity into unit vectors and measures the signed turn between the legs. From severity and
 * speed it derives a look-ahead distance and a blend, then shifts the aim point past the active
 * waypoint along the outgoing leg. It also decides through a set of gates whether to advance
 * early. The other public methods test final-waypoint passes and give a smoothed altitude and a
 * heading; speeds in blocks per tick are multiplied by 20 for per-second terms.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

/** Plans corner anticipation for UJ-25 route waypoints. */
public final class UJ25RouteTurnMath {
    /**
     * Turns of 7 degrees or less give zero severity and therefore a direct plan.
     */
    private static final double MIN_TURN_DEGREES = 7.0D;
    private static final double MAX_LOOK_AHEAD_BLOCKS = 2200.0D;
    private static final double MAX_OUTGOING_LEAD_BLOCKS = 240.0D;
    private static final double MAX_TURN_GATE_BLOCKS = 340.0D;
    private static final double MAX_FINAL_RECOVERY_BLOCKS = 320.0D;

    private UJ25RouteTurnMath() {
    }

    public static Plan plan(
            double currentX,
            double currentZ,
            double velocityX,
            double velocityZ,
            double incomingStartX,
            double incomingStartZ,
            double activeX,
            double activeZ,
            double nextX,
            double nextZ,
            double softRadiusBlocks,
            double speedBlocksPerTick) {
        double radius = Math.max(1.0D, finiteOrZero(softRadiusBlocks));
        Vector2 incoming = normalized(activeX - incomingStartX, activeZ - incomingStartZ);
        Vector2 outgoing = normalized(nextX - activeX, nextZ - activeZ);
        Vector2 velocity = normalized(velocityX, velocityZ);
        // With a degenerate incoming leg, the velocity heading stands in; failing that, the
        // bearing from the aircraft to the active point is used.
        if (!incoming.valid()) {
            incoming = velocity.valid() ? velocity : normalized(activeX - currentX, activeZ - currentZ);
        }
        // A zero-length outgoing leg, or no usable incoming direction, leaves nothing to
        // anticipate.
        if (!outgoing.valid() || !incoming.valid()) {
            return Plan.direct(activeX, activeZ);
        }

        // For incoming +Z and outgoing +X this gives -90 degrees, severity 1 and extreme severity
        // 0. The steps below continue this example with radius 20 and speed 1 block per tick (20
        // per second).
        double signedTurn = signedTurnDegrees(incoming, outgoing);
        double severity = turnSeverity(signedTurn);
        double extremeSeverity = extremeTurnSeverity(signedTurn);
        if (severity <= 0.0D) {
            return Plan.direct(activeX, activeZ);
        }

        double speedPerSecond = Math.max(0.0D, finiteOrZero(speedBlocksPerTick)) * 20.0D;
        // Example: 20 × 2.1 + 20 × 5.3 = 148 blocks, which lies inside the 44 to 2200 range.
        double lookAhead = clamp(
                radius * (1.30D + severity * 0.80D)
                        + speedPerSecond * (2.10D + severity * 3.2D + extremeSeverity * 1.6D),
                radius + 24.0D,
                MAX_LOOK_AHEAD_BLOCKS);
        double distance = distance(currentX, currentZ, activeX, activeZ);
        // At 60 blocks from the corner: inner is 15.6, t is about 0.665 and the smoothed value
        // about 0.738; times 1.0 this gives a blend of about 0.738.
        double blend = anticipationBlend(distance, radius, lookAhead, severity);

        double outgoingLength = distance(activeX, activeZ, nextX, nextZ);
        // The lead is at most 30% of the outgoing leg. For a 200-block leg, min(60, 25) gives 25,
        // so the aim sits about 18.5 blocks past the corner.
        double outgoingLead = Math.min(
                outgoingLength * 0.30D,
                clamp(
                        radius * 0.65D + speedPerSecond * (0.16D + severity * 0.44D + extremeSeverity * 0.8D),
                        radius,
                        MAX_OUTGOING_LEAD_BLOCKS * (1.0D + extremeSeverity)));
        double aimX = activeX + outgoing.x() * outgoingLead * blend;
        double aimZ = activeZ + outgoing.z() * outgoingLead * blend;

        // Example: max(39.4, 16.4) = 39.4 blocks, so at 60 blocks the early advance is still off.
        double turnGate = clamp(
                Math.max(radius * (1.55D + severity * 0.42D),
                        speedPerSecond * (0.30D + severity * 0.52D + extremeSeverity * 0.45D)),
                radius * 1.35D,
                MAX_TURN_GATE_BLOCKS);
        // Is 0 at the leg start and 1 where the projection reaches the active point, and goes
        // above 1 once past it.
        double incomingProgress = segmentProgress(
                incomingStartX,
                incomingStartZ,
                activeX,
                activeZ,
                currentX,
                currentZ);
        double pathTurnProgress = velocity.valid()
                ? turnProgress(incoming, outgoing, velocity, signedTurn)
                : 0.0D;
        // Without velocity, alignment is -1 and turn progress is 0, both below every threshold, so
        // a stationary aircraft never advances early.
        double outgoingAlignment = velocity.valid() ? velocity.dot(outgoing) : -1.0D;
        // Signed distance along the outgoing leg, measured from the active point; it is negative
        // before the corner.
        double outgoingProjection = (currentX - activeX) * outgoing.x()
                + (currentZ - activeZ) * outgoing.z();
        // All six conditions must hold. Extreme turns loosen the turn-progress, alignment and
        // projection limits, so near reversals can still hand over.
        boolean advance = distance <= turnGate
                && incomingProgress >= 0.72D
                && blend >= 0.56D
                && pathTurnProgress >= 0.28D - extremeSeverity * 0.12D
                && outgoingAlignment >= -0.18D - extremeSeverity * 0.55D
                && outgoingProjection >= -turnGate * (0.78D + extremeSeverity * 0.15D);

        return new Plan(aimX, aimZ, blend, signedTurn, lookAhead, turnGate, advance);
    }

    public static boolean withinSoftWaypointRadius(
            double currentX,
            double currentZ,
            double targetX,
            double targetZ,
            double softRadiusBlocks) {
        // An inclusive test: non-finite coordinates count as 0 and the radius is at least 1.
        double radius = Math.max(1.0D, finiteOrZero(softRadiusBlocks));
        double dx = finiteOrZero(currentX) - finiteOrZero(targetX);
        double dz = finiteOrZero(currentZ) - finiteOrZero(targetZ);
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Returns a smoothed 0..1 severity for the given turn angle. */
    public static double anticipatedTurnSeverity(double turnDegrees) {
        // Example: 18 degrees or less gives 0, 150 or more gives 1, and 84 gives 0.5.
        double absolute = Math.abs(finiteOrZero(turnDegrees));
        double normalized = clamp((absolute - 18.0D) / 132.0D, 0.0D, 1.0D);
        return normalized * normalized * (3.0D - 2.0D * normalized);
    }

    public static boolean shouldAcceptFinalStrikePass(
            double currentX,
            double currentZ,
            double velocityX,
            double velocityZ,
            double targetX,
            double targetZ,
            double softRadiusBlocks,
            double speedBlocksPerTick) {
        double radius = Math.max(1.0D, finiteOrZero(softRadiusBlocks));
        // This is 1.2 times the radius, at most 90 but never below the radius, so a radius of 100
        // gives 100.
        double directRadius = clamp(radius * 1.20D, radius, 90.0D);
        double dx = currentX - targetX;
        double dz = currentZ - targetZ;
        double distance = Math.hypot(dx, dz);
        if (distance <= directRadius) {
            return true;
        }

        // Beyond the direct radius, a pass is accepted only inside this recovery range of up to
        // 112 blocks, and only while moving away.
        double recovery = clamp(
                Math.max(directRadius, finiteOrZero(speedBlocksPerTick) * 20.0D * 0.42D),
                directRadius,
                112.0D);
        if (distance > recovery) {
            return false;
        }
        // Positive when velocity points away from the target, meaning the aircraft has gone past
        // it.
        double radialNumerator = dx * velocityX + dz * velocityZ;
        return radialNumerator > Math.max(0.04D, speedBlocksPerTick * 0.06D);
    }

    public static boolean shouldAcceptFinalPass(
            double currentX,
            double currentZ,
            double velocityX,
            double velocityZ,
            double targetX,
            double targetZ,
            double softRadiusBlocks,
            double speedBlocksPerTick) {
        double radius = Math.max(1.0D, finiteOrZero(softRadiusBlocks));
        double speedPerSecond = Math.max(0.0D, finiteOrZero(speedBlocksPerTick)) * 20.0D;
        // Example: radius 20 at 1 block per tick gives max(42, 24.4) = 42, within 30 to 320.
        // Unlike the strike test, nothing is accepted for closeness alone; the aircraft must also
        // be moving away.
        double recovery = clamp(
                Math.max(radius * 2.10D, speedPerSecond * 1.22D),
                radius * 1.5D,
                MAX_FINAL_RECOVERY_BLOCKS);
        double dx = currentX - targetX;
        double dz = currentZ - targetZ;
        double distance = Math.hypot(dx, dz);
        if (distance > recovery) {
            return false;
        }
        double radialNumerator = dx * velocityX + dz * velocityZ;
        return radialNumerator > Math.max(0.05D, speedBlocksPerTick * 0.08D);
    }

    public static double smoothedAltitude(double activeAltitude, double nextAltitude, double blend) {
        // Leans at most 46% toward the next altitude: active 80, next 120 and blend 1 give 98.4,
        // and blend 0.5 gives 92.4.
        double altitudeBlend = clamp(blend * 0.62D, 0.0D, 0.46D);
        return activeAltitude + (nextAltitude - activeAltitude) * altitudeBlend;
    }

    public static double headingDegrees(double fromX, double fromZ, double targetX, double targetZ) {
        // A target toward +Z gives 0 degrees, toward +X gives -90 and toward -X gives 90.
        return Math.toDegrees(Math.atan2(-(targetX - fromX), targetZ - fromZ));
    }

    /**
     * Is 0 at or beyond the look-ahead and rises smoothly to a cap of 0.82 + 0.18 × severity at
     * the inner radius, which is 0.78 times the soft radius.
     */
    private static double anticipationBlend(double distance, double radius, double lookAhead, double severity) {
        if (distance >= lookAhead) {
            return 0.0D;
        }
        double inner = Math.max(radius * 0.78D, 1.0D);
        double t = clamp((lookAhead - Math.max(inner, distance)) / Math.max(1.0D, lookAhead - inner), 0.0D, 1.0D);
        double smooth = t * t * (3.0D - 2.0D * t);
        return clamp(smooth * (0.82D + severity * 0.18D), 0.0D, 1.0D);
    }

    private static double turnSeverity(double signedTurnDegrees) {
        double absolute = Math.abs(signedTurnDegrees);
        if (absolute <= MIN_TURN_DEGREES) {
            return 0.0D;
        }
        // Linear from 7 degrees (0) to 90 degrees (1).
        return clamp((absolute - MIN_TURN_DEGREES) / 83.0D, 0.0D, 1.0D);
    }

    private static double extremeTurnSeverity(double signedTurnDegrees) {
        // Linear from 105 degrees (0) to 160 degrees (1); plan uses it to relax limits on near
        // reversals.
        return clamp((Math.abs(signedTurnDegrees) - 105.0D) / 55.0D, 0.0D, 1.0D);
    }

    private static double signedTurnDegrees(Vector2 incoming, Vector2 outgoing) {
        double cross = incoming.x() * outgoing.z() - incoming.z() * outgoing.x();
        double dot = clamp(incoming.dot(outgoing), -1.0D, 1.0D);
        return Math.toDegrees(Math.atan2(cross, dot));
    }

    private static double turnProgress(
            Vector2 incoming,
            Vector2 outgoing,
            Vector2 current,
            double signedTurnDegrees) {
        double total = Math.abs(signedTurnDegrees);
        if (total < 1.0e-6D) {
            return 1.0D;
        }
        double toCurrent = Math.toDegrees(
                Math.atan2(incoming.x() * current.z() - incoming.z() * current.x(),
                        clamp(incoming.dot(current), -1.0D, 1.0D)));
        // Velocity rotated more than 4 degrees the opposite way from the turn counts as no
        // progress.
        if (Math.signum(toCurrent) != Math.signum(signedTurnDegrees) && Math.abs(toCurrent) > 4.0D) {
            return 0.0D;
        }
        // Capped at 1.25, so overshooting the outgoing heading still reads as a completed turn.
        return clamp(Math.abs(toCurrent) / total, 0.0D, 1.25D);
    }

    private static double segmentProgress(
            double startX,
            double startZ,
            double endX,
            double endZ,
            double pointX,
            double pointZ) {
        double dx = endX - startX;
        double dz = endZ - startZ;
        double lengthSq = dx * dx + dz * dz;
        // A degenerate leg reads as fully traversed.
        if (lengthSq <= 1.0e-8D) {
            return 1.0D;
        }
        return ((pointX - startX) * dx + (pointZ - startZ) * dz) / lengthSq;
    }

    private static Vector2 normalized(double x, double z) {
        double length = Math.hypot(finiteOrZero(x), finiteOrZero(z));
        return length <= 1.0e-8D
                ? Vector2.INVALID
                : new Vector2(x / length, z / length, true);
    }

    private static double distance(double ax, double az, double bx, double bz) {
        return Math.hypot(ax - bx, az - bz);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values map to the minimum, unlike the launch math's clamp, which maps them to
        // 0 first.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Plan(
            double aimX,
            double aimZ,
            double blend,
            double turnDegrees,
            double lookAheadBlocks,
            double turnGateBlocks,
            boolean advanceCurrentWaypoint) {
        /**
         * Aims straight at the waypoint with blend and turn both 0, so smoothedAltitude keeps the
         * active altitude and anticipatedTurnSeverity returns 0.
         */
        public static Plan direct(double x, double z) {
            return new Plan(x, z, 0.0D, 0.0D, 0.0D, 0.0D, false);
        }
    }

    /**
     * valid marks a usable direction; INVALID stands for a vector too short to normalise.
     */
    private record Vector2(double x, double z, boolean valid) {
        private static final Vector2 INVALID = new Vector2(0.0D, 0.0D, false);

        private double dot(Vector2 other) {
            return this.x * other.x + this.z * other.z;
        }
    }
}
