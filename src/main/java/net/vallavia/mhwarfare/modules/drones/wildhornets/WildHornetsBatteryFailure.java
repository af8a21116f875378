/*
 * Server-side battery detonation for a small drone. From a point partway up the drone it
 * broadcasts glass shattering, an explosion visual and camera shake, plays a sound and spawns two
 * particle bursts. It then damages and pushes entities within 5 blocks, and makes its final call
 * on the drone itself. Living entities and controllable drones are found in two separate searches,
 * and drones take 1.15 times the damage.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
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

public final class WildHornetsBatteryFailure {
    private static final double DAMAGE_RADIUS = 5.0;

    private WildHornetsBatteryFailure() {
    }

    public static void detonate(WildHornetsEntity drone) {
        // Does nothing unless the drone's level is a server level, and also stops when the
        // drone-state check returns true.
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) return;

        Vec3 origin = drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.45, 0.0);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.battery(DAMAGE_RADIUS, 0.78));
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, (float) DAMAGE_RADIUS);
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.WILD_HORNETS_BATTERY);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS, 2.0F,
                1.15F + level.f_46441_.m_188501_() * 0.18F);
        level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                3, 0.35, 0.25, 0.35, 0.02);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                34, 1.05, 0.75, 1.05, 0.08);

        // A cube of half-width 5 around the origin; its corners lie beyond the radius, so
        // damageTarget rechecks the true distance.
        AABB search = new AABB(origin, origin).m_82400_(DAMAGE_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_() && !entity.m_5833_())) {
            damageTarget(level, target, origin, 1.0F);
        }
        // Second pass for controllable drones, with the detonating drone passed as the first
        // argument.
        for (Entity target : level.m_6249_(drone, search, DroneEntityResolver::isControllableDrone)) {
            damageTarget(level, target, origin, 1.15F);
        }
        BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, (float) DAMAGE_RADIUS);

        drone.m_146870_();
    }

    /**
     * Damage grows with the square of closeness, from 12 at the centre to 1 at the edge. Example:
     * 2.5 blocks away gives normalized 0.5 and 1 + 0.25 × 11 = 3.75, or about 4.31 for a drone.
     */
    private static void damageTarget(ServerLevel level, Entity target, Vec3 origin, float airframeMultiplier) {
        double distance = origin.m_82554_(target.m_20191_().m_82399_());
        if (distance > DAMAGE_RADIUS) return;

        double normalized = 1.0 - Mth.m_14008_(distance / DAMAGE_RADIUS, 0.0, 1.0);
        float damage = (float) (1.0 + normalized * normalized * 11.0) * airframeMultiplier;
        target.m_6469_(level.m_269111_().m_269264_(), damage);
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(origin);
        // Skips the push when the target's centre sits on the origin, since a zero vector cannot
        // be normalized.
        if (direction.m_82556_() > 1.0e-6) {
            direction = direction.m_82541_();
            // Horizontal push reaches 0.75 at the centre, and the vertical part always includes a
            // 0.08 lift.
            double push = normalized * normalized * 0.75;
            target.m_5997_(direction.f_82479_ * push, 0.08 + push * 0.28, direction.f_82481_ * push);
            target.f_19864_ = true;
        }
    }
}
