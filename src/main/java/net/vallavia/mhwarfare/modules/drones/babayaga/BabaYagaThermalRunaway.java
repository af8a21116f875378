/*
 * Blows up a Baba Yaga drone on the server. It counts the loaded payload slots and scales the
 * blast radius, core damage, glass shattering, sound volume and particle counts by that count. It
 * broadcasts the explosion visual and camera shake, then damages living entities and other
 * controllable drones inside the radius with quadratic falloff. Last, it clears the drone's
 * battery-fire mask and ticks and removes the drone.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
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

public final class BabaYagaThermalRunaway {
    private BabaYagaThermalRunaway() {
    }

    public static void detonate(BabaYagaEntity drone) {
        // Nothing happens unless the drone is in a ServerLevel and its m_213877_ check is false.
        if (!(drone.m_9236_() instanceof ServerLevel serverLevel) || drone.m_213877_()) {
            return;
        }

        int loadedPayloads = 0;
        for (int index = 0; index < BabaYagaPayloadRules.PAYLOAD_SLOT_COUNT; index++) {
            if (drone.hasPayload(index)) {
                loadedPayloads++;
            }
        }

        // The blast origin is raised to 44% of the drone's height, so the distances below are
        // measured from the body rather than the feet.
        Vec3 origin = drone.m_20182_().m_82520_(0.0D, drone.m_20206_() * 0.44D, 0.0D);
        // Example: four loaded payloads give a radius of 5.2 + 4 × 0.55 = 7.4 and core damage of
        // 13 + 4 × 3.2 = 25.8. An empty bay gives 5.2 and 13.
        double damageRadius = 5.2D + loadedPayloads * 0.55D;
        float coreDamage = 13.0F + loadedPayloads * 3.2F;

        DroneGlassBlastService.shatter(
                serverLevel,
                origin,
                DroneGlassBlastProfile.battery(damageRadius, 0.90D + loadedPayloads * 0.10D)
        );
        DroneViewSessionManager.broadcastExplosionVisual(serverLevel, origin, (float) damageRadius);
        ExplosionCameraShakeService.broadcast(serverLevel, origin, ExplosionCameraShakeProfile.BABA_RUNAWAY);
        serverLevel.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11913_,
                SoundSource.BLOCKS, 2.4F + loadedPayloads * 0.12F,
                0.72F + serverLevel.f_46441_.m_188501_() * 0.10F);
        serverLevel.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                4 + loadedPayloads, 0.55D, 0.36D, 0.55D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                44 + loadedPayloads * 8, 1.35D, 0.88D, 1.35D, 0.10D);
        serverLevel.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                20 + loadedPayloads * 4, 1.05D, 0.72D, 1.05D, 0.18D);

        // The search box is a cube reaching the radius on each side. damage() then drops targets
        // in its corners by checking true distance from the origin.
        AABB search = new AABB(origin, origin).m_82400_(damageRadius);
        for (LivingEntity target : serverLevel.m_6443_(
                LivingEntity.class,
                search,
                entity -> entity.m_6084_() && !entity.m_5833_())) {
            damage(serverLevel, target, origin, damageRadius, coreDamage, 1.0F);
        }
        // This second pass hits only other controllable drones, using a 1.22 multiplier. The
        // detonating drone is excluded.
        for (Entity target : serverLevel.m_6249_(
                drone,
                search,
                candidate -> DroneEntityResolver.isControllableDrone(candidate) && candidate != drone)) {
            damage(serverLevel, target, origin, damageRadius, coreDamage, 1.22F);
        }

        BoundedExplosionVisuals.spawnSurfaceDebris(serverLevel, origin, (float) damageRadius);
        // The battery-fire state is reset before the drone is removed.
        drone.setBatteryFireMask(0);
        drone.setBatteryFireTicks(0);
        drone.m_146870_();
    }

    // Damage and knockback fall off quadratically with distance from the blast origin.
    private static void damage(ServerLevel level, Entity target, Vec3 origin,
                               double radius, float coreDamage, float multiplier) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        double distance = origin.m_82554_(targetCenter);
        if (distance > radius) {
            return;
        }

        // Example: with radius 7.4, core 25.8 and a target 3.7 away, normalized is 0.5 and damage
        // is (2 + 25.8 × 0.25) × 1 = 8.45. At the edge of the radius only the flat 2 × multiplier
        // remains.
        double normalized = 1.0D - Mth.m_14008_(distance / radius, 0.0D, 1.0D);
        float damage = (float) (2.0D + coreDamage * normalized * normalized) * multiplier;
        target.m_6469_(level.m_269111_().m_269264_(), damage);

        Vec3 direction = targetCenter.m_82546_(origin);
        // A target centred exactly on the origin gets no knockback, because a zero vector has no
        // direction to normalize.
        if (direction.m_82556_() > 1.0E-6D) {
            direction = direction.m_82541_();
            // Push scales like damage. Example: normalized 0.5 and multiplier 1.0 give 0.25 × 0.90
            // = 0.225 horizontally and 0.10 + 0.072 = 0.172 upward.
            double push = normalized * normalized * (0.76D + multiplier * 0.14D);
            target.m_5997_(direction.f_82479_ * push, 0.10D + push * 0.32D, direction.f_82481_ * push);
            target.f_19864_ = true;
        }
    }
}
