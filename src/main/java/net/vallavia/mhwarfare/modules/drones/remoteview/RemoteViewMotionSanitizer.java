/*
 * Turns an entity's velocity into a value fit for visual use. It returns the Vec3 constant
 * f_82478_ for a null entity or for any non-finite component.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RemoteViewMotionSanitizer {
    private RemoteViewMotionSanitizer() {}

    public static Vec3 visualVelocity(@Nullable Entity entity) {
        if (entity == null) {
            return Vec3.f_82478_;
        }

        Vec3 velocity = entity.m_20184_();
        if (!isFinite(velocity)) {
            return Vec3.f_82478_;
        }
        // Drop downward velocity while the entity is on the ground or colliding vertically.
        if ((entity.m_20096_() || entity.f_19863_) && velocity.f_82480_ < 0.0D) {
            // Only the middle component is replaced: a grounded entity moving at (1.5, -0.4, 2.0)
            // yields (1.5, 0.0, 2.0), while an upward value passes through unchanged.
            return new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
        }
        return velocity;
    }

    private static boolean isFinite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }
}
