/*
 * Stateless horizontal-plane geometry for following a route: headings, the turn angle at a
 * waypoint, and a blend that grows as the drone nears a turning waypoint. The blend pulls the aim
 * point a short way along the outgoing leg and the altitude target toward the next point, so turns
 * begin before the waypoint is reached.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

public final class FP1RouteFollowMath {
    private static final double MIN_TURN_FOR_ANTICIPATION_DEGREES = 8.0D;
    private static final double MAX_HEADING_BLEND = 0.62D;
    private static final double MAX_ALTITUDE_BLEND = 0.30D;
    private static final double MAX_SPEED_LOOKAHEAD_BLOCKS = 48.0D;

    private FP1RouteFollowMath() {
    }

    /**
     * Takes atan2 of the negated X change and the Z change, so a target due +Z gives 0 and one due
     * +X gives -90 degrees.
     */
    public static double headingDegrees(double fromX, double fromZ, double targetX, double targetZ) {
        return Math.toDegrees(Math.atan2(-(targetX - fromX), targetZ - fromZ));
    }

    /**
     * Maps into [-180, 180); Java's remainder keeps the dividend's sign, so 370 gives 10, -190
     * gives 170 and 180 gives -180.
     */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }

        return wrapped;
    }

    /**
     * For example, radius 64, a 49-degree turn (severity 0.5) and speed 1 give 64*1.575 + 18 =
     * 118.8 blocks, inside the bounds 76 and 201.6.
     */
    public static double anticipationDistanceBlocks(double softRadiusBlocks, double speedBlocksPerTick, double turnDegrees) {
        double radius = Math.max(1.0D, softRadiusBlocks);
        double severity = turnSeverity(turnDegrees);
        double speedLead = clamp(Math.max(0.0D, speedBlocksPerTick) * 18.0D, 0.0D, MAX_SPEED_LOOKAHEAD_BLOCKS);
        double anticipation = radius * (1.30D + severity * 0.55D) + speedLead;
        return clamp(anticipation, radius + 12.0D, radius * 2.40D + MAX_SPEED_LOOKAHEAD_BLOCKS);
    }

    public static double turnBlend(
            double distanceToActiveBlocks,
            double softRadiusBlocks,
            double anticipationDistanceBlocks,
            double turnDegrees
    ) {
        double severity = turnSeverity(turnDegrees);
        if (severity <= 0.0D) {
            return 0.0D;
        }

        double radius = Math.max(1.0D, softRadiusBlocks);
        double window = Math.max(radius + 1.0D, anticipationDistanceBlocks);
        if (distanceToActiveBlocks >= window) {
            return 0.0D;
        }

        // The blend ramps from 0 at the window edge to full at the soft radius. With window 118.8,
        // radius 64 and distance 91.4, t is 0.5 and the smoothstep is 0.5, so a 49-degree turn
        // yields 0.5*0.5*0.62 = 0.155.
        double t = clamp((window - Math.max(radius, distanceToActiveBlocks)) / Math.max(1.0D, window - radius), 0.0D, 1.0D);
        double smooth = t * t * (3.0D - 2.0D * t);
        return smooth * severity * MAX_HEADING_BLEND;
    }

    public static AimPoint smoothedAimPoint(
            double activeX,
            double activeZ,
            double nextX,
            double nextZ,
            double softRadiusBlocks,
            double speedBlocksPerTick,
            double blend
    ) {
        double outX = nextX - activeX;
        double outZ = nextZ - activeZ;
        double outLength = Math.sqrt(outX * outX + outZ * outZ);
        // A next point on top of the active one has no outgoing direction, so the aim stays on the
        // active point.
        if (outLength <= 1.0E-6D || blend <= 0.0D) {
            return new AimPoint(activeX, activeZ);
        }

        double radius = Math.max(1.0D, softRadiusBlocks);
        double baseLead = radius * 0.82D + clamp(Math.max(0.0D, speedBlocksPerTick) * 8.0D, 0.0D, 28.0D);
        // The lead is capped at a third of the outgoing leg; for example, leg 100, radius 64 and
        // speed 1 give min(34, 60.48) * 0.155, about 5.3 blocks past the active point.
        double lead = Math.min(outLength * 0.34D, baseLead) * clamp(blend, 0.0D, MAX_HEADING_BLEND);
        return new AimPoint(
                activeX + (outX / outLength) * lead,
                activeZ + (outZ / outLength) * lead
        );
    }

    public static double smoothedAltitude(double activeAltitude, double nextAltitude, double blend) {
        // Uses half the heading blend, capped at 0.30, so blend 0.155 moves from 80 toward 120 by
        // 7.75 percent, to 83.1.
        double altitudeBlend = clamp(blend * 0.50D, 0.0D, MAX_ALTITUDE_BLEND);
        return activeAltitude + (nextAltitude - activeAltitude) * altitudeBlend;
    }

    /**
     * Signed turn at the active point from the incoming leg to the outgoing leg, wrapped to [-180,
     * 180).
     */
    public static double turnDegrees(
            double incomingFromX,
            double incomingFromZ,
            double activeX,
            double activeZ,
            double nextX,
            double nextZ
    ) {
        double incoming = headingDegrees(incomingFromX, incomingFromZ, activeX, activeZ);
        double outgoing = headingDegrees(activeX, activeZ, nextX, nextZ);
        return wrapDegrees(outgoing - incoming);
    }

    /**
     * Returns 0 for turns up to 8 degrees, rising linearly to 1 at 90 degrees and staying at 1
     * beyond that.
     */
    private static double turnSeverity(double turnDegrees) {
        double absolute = Math.abs(wrapDegrees(turnDegrees));
        if (absolute <= MIN_TURN_FOR_ANTICIPATION_DEGREES) {
            return 0.0D;
        }

        return clamp((absolute - MIN_TURN_FOR_ANTICIPATION_DEGREES) / (90.0D - MIN_TURN_FOR_ANTICIPATION_DEGREES), 0.0D, 1.0D);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record AimPoint(double x, double z) {
    }
}
