/*
 * Finds where a straight segment from start to end first touches an axis-aligned box, using the
 * slab method. Each axis narrows a shared [enter, exit] window of the segment fraction, and
 * contact exists only if that window stays non-empty and overlaps [0, 1]. It works on plain
 * doubles, with no level objects.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

/** Swept point-versus-box contact math, free of Minecraft types. */
public final class DroneSweptContactMath {
    private static final double EPSILON = 1.0e-12;

    private DroneSweptContactMath() {
    }

    /**
     * Returns the first contact fraction in [0, 1], or NaN when no contact occurs.
     */
    public static double firstContactFraction(double startX, double startY, double startZ,
                                              double endX, double endY, double endZ,
                                              double minX, double minY, double minZ,
                                              double maxX, double maxY, double maxZ) {
        // Non-finite inputs or an inverted box report no contact instead of yielding a meaningless
        // fraction.
        if (!Double.isFinite(startX) || !Double.isFinite(startY) || !Double.isFinite(startZ)
                || !Double.isFinite(endX) || !Double.isFinite(endY) || !Double.isFinite(endZ)
                || !Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || minX > maxX || minY > maxY || minZ > maxZ) {
            return Double.NaN;
        }

        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        double enter = 0.0;
        double exit = 1.0;

        // An axis with no movement never narrows the window, so the start point must already lie
        // within that slab or the segment can never touch the box.
        if (Math.abs(dx) <= EPSILON) {
            if (startX < minX || startX > maxX) {
                return Double.NaN;
            }
        } else {
            // Example: start x 0, end x 10 and box x from 2 to 4 give 0.2 and 0.4; moving in the
            // negative direction the two come out reversed, hence the swap.
            double tx1 = (minX - startX) / dx;
            double tx2 = (maxX - startX) / dx;
            if (tx1 > tx2) {
                double swap = tx1;
                tx1 = tx2;
                tx2 = swap;
            }
            enter = Math.max(enter, tx1);
            exit = Math.min(exit, tx2);
            // Stops early when the windows no longer overlap, the box lies wholly behind the
            // start, or it begins past the end.
            if (enter > exit || exit < 0.0 || enter > 1.0) {
                return Double.NaN;
            }
        }

        if (Math.abs(dy) <= EPSILON) {
            if (startY < minY || startY > maxY) {
                return Double.NaN;
            }
        } else {
            double ty1 = (minY - startY) / dy;
            double ty2 = (maxY - startY) / dy;
            if (ty1 > ty2) {
                double swap = ty1;
                ty1 = ty2;
                ty2 = swap;
            }
            enter = Math.max(enter, ty1);
            exit = Math.min(exit, ty2);
            if (enter > exit || exit < 0.0 || enter > 1.0) {
                return Double.NaN;
            }
        }

        if (Math.abs(dz) <= EPSILON) {
            if (startZ < minZ || startZ > maxZ) {
                return Double.NaN;
            }
        } else {
            double tz1 = (minZ - startZ) / dz;
            double tz2 = (maxZ - startZ) / dz;
            if (tz1 > tz2) {
                double swap = tz1;
                tz1 = tz2;
                tz2 = swap;
            }
            enter = Math.max(enter, tz1);
            exit = Math.min(exit, tz2);
            if (enter > exit || exit < 0.0 || enter > 1.0) {
                return Double.NaN;
            }
        }

        // A start point already inside the box keeps enter at 0, so it reports contact at fraction
        // 0.
        return Math.max(0.0, Math.min(1.0, enter));
    }
}
