/*
 * Decides what a bullet does when it meets a surface, and clips a ray against an axis-aligned box.
 * respond first tests for a glancing ricochet off HARD material. If there is none, it subtracts a
 * fixed cost plus a material resistance, scaled by thickness and armor condition, from the
 * bullet's energy. It then either keeps the bullet moving at reduced speed or stops it. interval
 * is independent and returns the entry and exit ray parameters inside the box.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

public final class BulletSurfaceMath {

    public enum Material {
        HARD, GLASS, WOOD, FOLIAGE, SOFT
    }

    public record Response(boolean ricochet, boolean penetrates, BulletPhysics.Vector velocity) {}

    private BulletSurfaceMath() {}

    public static Response respond(Material material, BulletPhysics.Parameters ballistics,
                                   BulletPhysics.Vector velocity, BulletPhysics.Vector normal,
                                   double thickness, double armorCondition) {
        double speed = velocity.speed();
        double impact = velocity.x() * normal.x() + velocity.y() * normal.y() + velocity.z() * normal.z();
        // A ricochet needs a HARD surface, speed above 90, motion into the surface (negative dot
        // product with the normal), and a normal component under 30% of the speed; e.g. speed 100
        // with impact -20 gives 0.2 and ricochets.
        if (material == Material.HARD && speed > 90.0 && impact < 0.0 && (-impact) / speed < 0.30) {
            var tangent = new BulletPhysics.Vector(
                    velocity.x() - impact * normal.x(), velocity.y() - impact * normal.y(),
                    velocity.z() - impact * normal.z());
            // The tangential part is kept at 72% and the inward normal part is flipped outward at
            // 32%, so the bullet leaves the surface.
            return new Response(true, false, new BulletPhysics.Vector(
                    tangent.x() * 0.72 - impact * normal.x() * 0.32,
                    tangent.y() * 0.72 - impact * normal.y() * 0.32,
                    tangent.z() * 0.72 - impact * normal.z() * 0.32));
        }
        double resistance = switch (material) {
            case GLASS -> 180.0;
            case WOOD -> 1400.0;
            case FOLIAGE -> 25.0;
            // HARD and SOFT get infinite resistance, so the residual is not finite, the check
            // below fails and the bullet stops.
            default -> Double.POSITIVE_INFINITY;
        };
        double energy = ballistics.energy(speed);
        // Thickness is floored at 0.005, and armorCondition 1 cuts resistance by 35%; e.g. GLASS
        // 0.01 thick with condition 0 costs 12 + 1.8 = 13.8.
        double residual = energy - 12.0 - resistance * Math.max(0.005, thickness) * (1.0 - 0.35 * armorCondition);
        if (residual > 8.0 && Double.isFinite(residual) && speed > 1.0e-9) {
            // Each velocity component is scaled by the square root of the share of energy left,
            // keeping the direction unchanged.
            double ratio = Math.sqrt(residual / energy);
            return new Response(false, true, new BulletPhysics.Vector(velocity.x() * ratio, velocity.y() * ratio, velocity.z() * ratio));
        }
        return new Response(false, false, new BulletPhysics.Vector(0.0, 0.0, 0.0));
    }

    /**
     * Slab test with the ray parameter limited to 0..4 direction lengths. It returns null on a
     * miss or when entry and exit coincide.
     */
    public static double[] interval(double[] origin, double[] direction, double[] min, double[] max) {
        double enter = 0.0, exit = 4.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(direction[i]) < 1.0e-12) {
                // A ray parallel to this axis hits only if the origin already lies between the two
                // planes.
                if (origin[i] < min[i] || origin[i] > max[i]) return null;
                continue;
            }
            double t0 = (min[i] - origin[i]) / direction[i], t1 = (max[i] - origin[i]) / direction[i];
            enter = Math.max(enter, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
            if (exit < enter) return null;
        }
        return exit > enter ? new double[]{enter, exit} : null;
    }
}
