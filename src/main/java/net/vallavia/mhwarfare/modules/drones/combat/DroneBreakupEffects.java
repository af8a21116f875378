/*
 * Plays the server-side breakup of a destroyed drone at a point 45% up its height. It broadcasts
 * an explosion visual and an airframe camera shake, plays two sounds and emits four particle
 * bursts, then calls m_146870_ on the entity. Every size-dependent value picks between two
 * presets: the larger one when the drone is an FP1Entity, the smaller one otherwise. It keeps no
 * state, and each call acts once on the given entity.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side breakup of a destroyed drone: broadcasts the explosion visual and
 * camera shake, plays sounds, spawns particles and then discards the entity.
 */
public final class DroneBreakupEffects {
    private DroneBreakupEffects() {
    }

    public static void breakApart(Entity drone) {
        // Does nothing unless the entity's m_9236_ result is a ServerLevel. It also returns at
        // once when m_213877_ is already true.
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }
        // origin is captured before m_146870_ runs at the end; with a height of 2.0 it sits 0.9
        // blocks above the entity position.
        final Vec3 origin = drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.45, 0.0);
        final boolean heavyAirframe = drone instanceof FP1Entity;
        // The FP1Entity preset also raises the first sound's volume, 2.65 against 1.65, and every
        // particle count, for example 58 instead of 34 in the second burst.
        final float visualRadius = heavyAirframe ? 5.8f : 3.5f;
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, visualRadius);
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.DRONE_AIRFRAME);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS,
                heavyAirframe ? 2.65f : 1.65f,
                (heavyAirframe ? 0.92f : 1.12f) + level.f_46441_.m_188501_() * 0.22f);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_12059_, SoundSource.NEUTRAL, 0.75f, 1.35f);
        level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                heavyAirframe ? 4 : 2, 0.18, 0.14, 0.18, 0.02);
        level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                heavyAirframe ? 58 : 34, heavyAirframe ? 1.15 : 0.7,
                heavyAirframe ? 0.75 : 0.5, heavyAirframe ? 1.15 : 0.7, 0.14);
        level.m_8767_(ParticleTypes.f_123797_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                heavyAirframe ? 46 : 26, heavyAirframe ? 1.1 : 0.68,
                heavyAirframe ? 0.72 : 0.48, heavyAirframe ? 1.1 : 0.68, 0.30);
        level.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                heavyAirframe ? 28 : 18, heavyAirframe ? 0.85 : 0.52,
                heavyAirframe ? 0.56 : 0.35, heavyAirframe ? 0.85 : 0.52, 0.18);
        drone.m_146870_();
    }
}
