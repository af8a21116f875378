/*
 * Doubles damage when a shot segment passes through an estimated head sphere. Ender dragon parts
 * count as head hits by their part name, and other living targets by a sphere placed just below
 * the eye. Dead or non-living entities always take base damage.
 */
package net.vallavia.mhwarfare.modules.weapons.damage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.phys.Vec3;

/** Headshot damage from a segment-versus-head-sphere test. */
public final class WeaponHeadshots {
    public static final float MULTIPLIER = 2.0f;
    private WeaponHeadshots() {}

    public static float damage(Entity entity, Vec3 start, Vec3 end, float baseDamage) {
        if (entity instanceof EnderDragonPart part) {
            return "head".equals(part.f_31011_) ? baseDamage * MULTIPLIER : baseDamage;
        }
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return baseDamage;
        Vec3 eye = living.m_146892_();
        // The head radius is the smaller of 42% of width and 22% of height, with a floor of 0.08.
        // For example, width 0.6 and height 1.95 give 0.252, with the centre 0.063 below the eye.
        double radius = Math.max(0.08d, Math.min(living.m_20205_() * 0.42d,
            living.m_20206_() * 0.22d));
        Vec3 center = eye.m_82520_(0.0d, -radius * 0.25d, 0.0d);
        return intersects(start.f_82479_, start.f_82480_, start.f_82481_,
            end.f_82479_, end.f_82480_, end.f_82481_,
            center.f_82479_, center.f_82480_, center.f_82481_, radius)
            ? baseDamage * MULTIPLIER : baseDamage;
    }

    public static boolean intersects(double ox, double oy, double oz, double ex, double ey, double ez,
        double hx, double hy, double hz, double radius) {
        double dx = ex - ox, dy = ey - oy, dz = ez - oz;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        if (!Double.isFinite(lengthSq) || lengthSq < 1.0e-12d
            || !Double.isFinite(radius) || radius <= 0.0d) return false;
        // Projects the head centre onto the segment and clamps the result to its ends, then tests
        // the closest point against the radius; zero-length segments and invalid radii return
        // false.
        double time = ((hx - ox) * dx + (hy - oy) * dy + (hz - oz) * dz) / lengthSq;
        time = Math.max(0.0d, Math.min(1.0d, time));
        double cx = ox + dx * time - hx, cy = oy + dy * time - hy, cz = oz + dz * time - hz;
        return cx * cx + cy * cy + cz * cz <= radius * radius;
    }
}
