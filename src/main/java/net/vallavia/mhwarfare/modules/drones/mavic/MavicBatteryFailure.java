/*
 * Plays out a Mavic drone's battery failure as a small explosion at the drone's mid-body. It
 * shatters glass, broadcasts explosion visuals and camera shake, plays a sound and three particle
 * bursts, then damages living entities and other controllable drones within 4.5 blocks, spawns
 * surface debris and removes the drone. Damage and knockback fall off with the square of exposure,
 * measured from the origin to each target's bounding-box centre.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MavicBatteryFailure {
    private static final double DAMAGE_RADIUS = 4.5D;

    private MavicBatteryFailure() {
    }

    public static void detonate(MavicEntity drone) {
        // Runs only on the server and only for a drone not yet removed, so a repeat call after the
        // drone is discarded does nothing.
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }

        // The blast origin sits 0.42 of the drone's height above its position.
        Vec3 origin = drone.m_20182_().m_82520_(0.0D, drone.m_20206_() * 0.42D, 0.0D);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.battery(DAMAGE_RADIUS, 0.72D));
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, (float) DAMAGE_RADIUS);
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.MAVIC_BATTERY);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.9F, 1.02F + level.f_46441_.m_188501_() * 0.18F);
        level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 2, 0.15D, 0.12D, 0.15D, 0.0D);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 24, 0.75D, 0.48D, 0.75D, 0.08D);
        level.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 18, 0.65D, 0.42D, 0.65D, 0.17D);

        // A cube with a half-width of 4.5 around the origin. Its corners reach past the radius,
        // and damageTarget drops those targets with its own distance check.
        AABB search = new AABB(origin, origin).m_82400_(DAMAGE_RADIUS);
        List<LivingEntity> livingTargets = level.m_6443_(
                LivingEntity.class,
                search,
                candidate -> candidate.m_6084_() && !candidate.m_5833_()
        );
        for (LivingEntity target : livingTargets) {
            damageTarget(level, target, origin);
        }

        // The detonating drone is excluded from the query, so it never damages itself.
        List<Entity> droneTargets = level.m_6249_(
                drone,
                search,
                DroneEntityResolver::isControllableDrone
        );
        for (Entity target : droneTargets) {
            damageTarget(level, target, origin);
        }

        BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, (float) DAMAGE_RADIUS);
        // The drone is removed last, after every effect and damage pass has used its level and
        // position.
        drone.m_146870_();
    }

    /**
     * exposure = 1 − distance / 4.5, clamped. At distance 0 this gives 12 damage and a push of
     * 0.62; at 2.25, exposure 0.5 gives 1.5 + 0.25 × 10.5 = 4.125 damage and a push of 0.155; at
     * 4.5 the floor of 1.5 damage remains.
     */
    private static void damageTarget(ServerLevel level, Entity target, Vec3 origin) {
        double distance = origin.m_82554_(target.m_20191_().m_82399_());
        if (distance > DAMAGE_RADIUS) {
            return;
        }

        double exposure = 1.0D - Mth.m_14008_(distance / DAMAGE_RADIUS, 0.0D, 1.0D);
        float damage = (float) (1.5D + exposure * exposure * 10.5D);
        target.m_6469_(level.m_269111_().m_269264_(), damage);

        Vec3 direction = target.m_20191_().m_82399_().m_82546_(origin);
        // A zero-length offset cannot be normalised. A target centred exactly on the origin is
        // damaged but not pushed.
        if (direction.m_82556_() > 1.0E-6D) {
            direction = direction.m_82541_();
            double push = exposure * exposure * 0.62D;
            // Horizontal push follows the direction away from the origin. The vertical lift is a
            // flat 0.08 plus a quarter of the push, so even a target at the edge with zero
            // exposure gets 0.08 upward.
            target.m_5997_(direction.f_82479_ * push, 0.08D + push * 0.24D, direction.f_82481_ * push);
            target.f_19864_ = true;
        }
    }
}
