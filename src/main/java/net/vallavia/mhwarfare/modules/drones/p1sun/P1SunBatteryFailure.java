/*
 * Resolves a P1-SUN battery failure as a small blast with a fixed 5.5-block radius that does not
 * depend on any warhead. detonate runs on the server only and works in order: glass shattering,
 * explosion visual broadcast, camera shake, sound and particles, damage to living entities, extra
 * damage to controllable drones, surface debris, and finally m_146870_ on the drone. damage
 * applies a quadratic falloff from the blast centre and a matching knockback.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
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

public final class P1SunBatteryFailure {
    private static final double DAMAGE_RADIUS = 5.5D;

    private P1SunBatteryFailure() {
    }

    public static void detonate(P1SunEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }
        // The origin is raised to 0.46 of the drone's height, so the blast is centred near its
        // body rather than at its feet.
        Vec3 origin = drone.m_20182_().m_82520_(0.0D, drone.m_20206_() * 0.46D, 0.0D);
        DroneGlassBlastService.shatter(
                level,
                origin,
                DroneGlassBlastProfile.battery(DAMAGE_RADIUS, 0.86D));
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, (float) DAMAGE_RADIUS);
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.P1SUN_BATTERY);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS, 2.0F, 0.94F + level.f_46441_.m_188501_() * 0.16F);
        level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                3, 0.28D, 0.20D, 0.28D, 0.0D);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                38, 1.05D, 0.72D, 1.05D, 0.08D);
        level.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                22, 0.85D, 0.60D, 0.85D, 0.16D);
        // The search box is a cube, so its corners reach past the radius; damage() measures the
        // real distance and rejects anything outside the sphere.
        AABB search = new AABB(origin, origin).m_82400_(DAMAGE_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_() && !entity.m_5833_())) {
            damage(level, target, origin, 1.0F);
        }
        // Controllable drones take 1.18 times the normal damage. An entity that passes both
        // filters is hit by both loops.
        for (Entity target : level.m_6249_(drone, search, DroneEntityResolver::isControllableDrone)) {
            damage(level, target, origin, 1.18F);
        }
        BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, (float) DAMAGE_RADIUS);
        // The drone is removed last, so every earlier call still sees it as present in the level.
        drone.m_146870_();
    }

    private static void damage(ServerLevel level,
                               Entity target,
                               Vec3 origin,
                               float multiplier) {
        double distance = origin.m_82554_(target.m_20191_().m_82399_());
        if (distance > DAMAGE_RADIUS) {
            return;
        }
        // Damage falls off with the square of closeness. At distance 0, normalized is 1 and damage
        // is 1.5 + 13 = 14.5, or about 17.1 on a drone. At 2.75 blocks it is 1.5 + 0.25 × 13 =
        // 4.75. At the edge it is 1.5.
        double normalized = 1.0D - Mth.m_14008_(distance / DAMAGE_RADIUS, 0.0D, 1.0D);
        float damage = (float) (1.5D + normalized * normalized * 13.0D) * multiplier;
        target.m_6469_(level.m_269111_().m_269264_(), damage);
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(origin);
        // An entity centred almost exactly on the origin takes damage but no knockback, because
        // its direction vector is too short to normalize.
        if (direction.m_82556_() > 1.0E-6D) {
            direction = direction.m_82541_();
            // At the centre the horizontal push is 0.82 and the vertical push is 0.10 + 0.246 =
            // 0.346; at the edge only the 0.10 lift remains.
            double push = normalized * normalized * 0.82D;
            target.m_5997_(direction.f_82479_ * push, 0.10D + push * 0.30D, direction.f_82481_ * push);
            target.f_19864_ = true;
        }
    }
}
