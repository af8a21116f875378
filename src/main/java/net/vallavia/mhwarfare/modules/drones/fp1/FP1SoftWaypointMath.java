/*
 * Decides whether an aircraft moving in the XZ plane has reached a route waypoint, and gives the
 * yaw heading toward a point. reached tries its tests in a fixed order and stops at the first that
 * passes. First it checks the current position against the soft radius, then the straight path
 * swept this tick. Next it accepts a zero-length leg, then a close pass near the end of the leg.
 * Last it accepts an overshoot past the leg end, kept within a sideways corridor and a forward
 * distance. Squared distances from segmentDistanceSq and distanceSquared let most tests skip
 * square roots, and no state is kept between calls.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

/** Waypoint acceptance checks for FP-1 flight along route legs. */
public final class FP1SoftWaypointMath {
    private FP1SoftWaypointMath() {
    }

    /** Heading from the current XZ position to a target, in Minecraft yaw degrees: south=0, west=90. */
    public static double headingDegrees(double currentX, double currentZ, double targetX, double targetZ) {
        // Negating the X difference gives yaw 0 for a target due south (+Z) and 90 for a target
        // due west (-X), within (-180, 180].
        return Math.toDegrees(Math.atan2(-(targetX - currentX), targetZ - currentZ));
    }

    public static boolean reached(
            double previousX,
            double previousZ,
            double currentX,
            double currentZ,
            double legStartX,
            double legStartZ,
            double targetX,
            double targetZ,
            double softRadiusBlocks) {
        // The radius never drops below 1 block, so a zero or negative soft radius still accepts
        // positions within 1 block.
        double radius = Math.max(1.0, softRadiusBlocks);
        double radiusSquared = radius * radius;
        if (distanceSquared(currentX, currentZ, targetX, targetZ) <= radiusSquared) {
            return true;
        }
        // Catches a fast pass through the radius between ticks: previous 10 blocks before the
        // target and current 10 past it are both outside radius 4, but the segment between them
        // crosses it.
        if (segmentDistanceSq(previousX, previousZ, currentX, currentZ, targetX, targetZ) <= radiusSquared) {
            return true;
        }

        double dx = targetX - legStartX;
        double dz = targetZ - legStartZ;
        double lengthSquared = dx * dx + dz * dz;
        // Start and target closer than 0.001 blocks give the leg no direction, so it is accepted
        // rather than dividing by almost zero.
        if (lengthSquared <= 1.0e-6D) {
            return true;
        }

        double currentDx = currentX - legStartX;
        double currentDz = currentZ - legStartZ;
        // Fraction along the leg: 0 at the leg start, 1 at the target, above 1 past it; leg
        // (0,0)->(100,0) with current (80,5) gives 0.8.
        double projectionProgress = (currentDx * dx + currentDz * dz) / lengthSquared;
        if (closePassRecoveryReached(previousX, previousZ, currentX, currentZ, legStartX, legStartZ, targetX, targetZ, radius, dx, dz, lengthSquared, projectionProgress)) {
            return true;
        }
        // Short of the leg end, only the radius and close-pass tests can accept.
        if (projectionProgress < 1.0D) {
            return false;
        }

        double lineLength = Math.sqrt(lengthSquared);
        // Perpendicular distance to the leg line from the 2D cross product; leg (0,0)->(100,0) and
        // current (110,20) give |100*20 - 0*110| / 100 = 20.
        double crossTrack = Math.abs(dx * currentDz - dz * currentDx) / lineLength;
        // Never narrower than 36 blocks: radius 4 gives 36, radius 30 gives 52.5.
        double corridor = Math.max(radius * 1.75D, 36.0D);
        if (crossTrack > corridor) {
            return false;
        }

        double currentDistance = Math.sqrt(distanceSquared(currentX, currentZ, targetX, targetZ));
        // Overshoot accepted up to at least 192 blocks from the target; radius 60 raises it to
        // 240.
        double forwardAllowance = Math.max(radius * 4.0D, 192.0D);
        return currentDistance <= forwardAllowance;
    }

    /**
     * Accepts a close pass near the end of the leg once the aircraft has passed within the
     * recovery radius this tick and is now moving away from the waypoint.
     */
    private static boolean closePassRecoveryReached(
            double previousX,
            double previousZ,
            double currentX,
            double currentZ,
            double legStartX,
            double legStartZ,
            double targetX,
            double targetZ,
            double radius,
            double dx,
            double dz,
            double lengthSquared,
            double currentProgress) {
        double previousDx = previousX - legStartX;
        double previousDz = previousZ - legStartZ;
        // Progress of the previous tick's position; the larger of the two is used so a pass counts
        // if either end was at least 72% along the leg.
        double previousProgress = (previousDx * dx + previousDz * dz) / lengthSquared;
        double effectiveProgress = Math.max(previousProgress, currentProgress);
        if (effectiveProgress < 0.72D) {
            return false;
        }

        // Between 2r and r+24, whichever is larger, capped at 192: radius 4 gives 28, radius 30
        // gives 60, radius 100 gives 192.
        double recoveryRadius = Math.min(192.0D, Math.max(radius * 2.0D, radius + 24.0D));
        double recoveryRadiusSquared = recoveryRadius * recoveryRadius;
        // Closest approach of this tick's whole movement, not only its end points.
        double tickDistanceSquared = segmentDistanceSq(previousX, previousZ, currentX, currentZ, targetX, targetZ);
        if (tickDistanceSquared > recoveryRadiusSquared) {
            return false;
        }

        double previousDistance = Math.sqrt(distanceSquared(previousX, previousZ, targetX, targetZ));
        double currentDistance = Math.sqrt(distanceSquared(currentX, currentZ, targetX, targetZ));
        // The distance must grow by at least 0.25 blocks, or by 0.6% of the radius once the radius
        // exceeds about 41.7.
        double movingAwayMargin = Math.max(0.25D, radius * 0.006D);
        if (currentDistance <= previousDistance + movingAwayMargin) {
            return false;
        }

        // Recovery 28 allows up to 224 blocks away; recovery 192 allows 480.
        double maximumRecoveredDistance = Math.max(recoveryRadius * 2.5D, 224.0D);
        return currentDistance <= maximumRecoveredDistance;
    }

    /**
     * Squared distance from point p to the segment a-b.
     */
    public static double segmentDistanceSq(
            double ax,
            double az,
            double bx,
            double bz,
            double px,
            double pz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // A segment with no length, as when the aircraft did not move, is treated as the single
        // point a.
        if (lengthSquared <= 1.0e-9D) {
            return distanceSquared(ax, az, px, pz);
        }
        double t = ((px - ax) * dx + (pz - az) * dz) / lengthSquared;
        // Clamping t keeps the closest point on the segment, so points beyond either end measure
        // to that end.
        t = Math.max(0.0D, Math.min(1.0D, t));
        return distanceSquared(ax + dx * t, az + dz * t, px, pz);
    }

    private static double distanceSquared(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }
}
