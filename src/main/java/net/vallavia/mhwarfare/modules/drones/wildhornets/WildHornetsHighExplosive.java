/*
 * Detonates a drone's built-in high-explosive charge on the server. Every effect is centred on one
 * origin set at 45% of the drone's height. In order, it shatters glass, broadcasts explosion
 * visuals and camera shake, plays sound and particles, damages EW stations, and applies fragment
 * damage and knockback to living entities and controllable drones within FRAGMENT_RADIUS_BLOCKS.
 * Each target's damage is WildHornetsHighExplosiveProfile.damageAtDistance, scaled by how many of
 * five line-of-sight rays reach the target, a random ±12% variation and an airframe multiplier.
 * m_146870_ on the drone runs last, after every effect has read its position.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WildHornetsHighExplosive {
    /**
     * Both radii are re-exported from WildHornetsHighExplosiveProfile, so the falloff curve and
     * the search area here keep one value.
     */
    public static final double FRAGMENT_RADIUS_BLOCKS = WildHornetsHighExplosiveProfile.FRAGMENT_RADIUS_BLOCKS;
    public static final double LETHAL_RADIUS_BLOCKS = WildHornetsHighExplosiveProfile.LETHAL_RADIUS_BLOCKS;

    private WildHornetsHighExplosive() {
    }

    public static void detonate(WildHornetsEntity drone) {
        // Only a ServerLevel proceeds, since the glass, damage and particle calls need one. A
        // drone for which m_213877_ is true produces no effect.
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }
        // Lifting the origin by 0.45 of m_20206_ keeps it off the ground under the drone. For
        // example, a height of 0.5 puts it 0.225 above the drone's position.
        Vec3 origin = drone.m_20182_().m_82520_(0, drone.m_20206_() * 0.45, 0);
        // Glass uses the point-blank value from the damage curve (48 at distance 0) and the full
        // 20-block fragment radius.
        DroneGlassBlastService.shatter(
                level,
                origin,
                DroneGlassBlastProfile.gameplay(
                        FRAGMENT_RADIUS_BLOCKS,
                        WildHornetsHighExplosiveProfile.damageAtDistance(0),
                        0.78
                )
        );
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, (float) FRAGMENT_RADIUS_BLOCKS);
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.FPV_PAYLOAD);
        renderExplosion(level, origin);
        // 1650 fills the slot that WildHornetsPayloadDetonation computes as stationDamagePermille,
        // where that value is clamped to 650–2600.
        EwStationBlastDamage.apply(level, drone, origin, FRAGMENT_RADIUS_BLOCKS, 1650);
        applyFragmentDamage(level, drone, origin);
        drone.m_146870_();
    }

    /**
     * Runs two queries over the same cube: living entities get multiplier 1.0, controllable drones
     * get 1.25. The cube's corners reach about 34.6 blocks, so applyDamageToTarget re-checks the
     * true distance.
     */
    private static void applyFragmentDamage(ServerLevel level, WildHornetsEntity drone, Vec3 origin) {
        AABB search = new AABB(origin, origin).m_82400_(FRAGMENT_RADIUS_BLOCKS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search, entity -> entity.m_6084_() && !entity.m_5833_())) {
            applyDamageToTarget(level, drone, origin, target, 1.0F);
        }
        // The detonating drone is passed as the excluded entity, so it never damages itself
        // through this loop.
        for (Entity target : level.m_6249_(
                drone,
                search,
                DroneEntityResolver::isControllableDrone
        )) {
            applyDamageToTarget(level, drone, origin, target, 1.25F);
        }
    }

    /**
     * Aborts at three points, in order: outside the sphere, no ray reaching the target, or final
     * damage below 0.35. Knockback is applied only when damage is dealt. Example: a living target
     * 5 blocks away has base 48+(20−48)·0.4=36.8; with 3 of 5 rays clear (0.6) and variation 1.0,
     * it takes 22.08.
     */
    private static void applyDamageToTarget(
            ServerLevel level,
            WildHornetsEntity drone,
            Vec3 origin,
            Entity target,
            float airframeMultiplier
    ) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        double distance = origin.m_82554_(targetCenter);
        if (distance > FRAGMENT_RADIUS_BLOCKS) {
            return;
        }
        float exposure = fragmentExposure(level, drone, origin, target);
        if (exposure <= 0.0F) {
            return;
        }
        float baseDamage = WildHornetsHighExplosiveProfile.damageAtDistance(distance);
        // m_188501_ yields a float in [0,1), so the variation spans 0.88 up to just under 1.12.
        float fragmentVariation = 0.88F + level.f_46441_.m_188501_() * 0.24F;
        float damage = baseDamage * exposure * fragmentVariation * airframeMultiplier;
        // Weak hits are dropped entirely, including their knockback. For example, at the 1.5 edge
        // damage with 1 of 5 rays clear and variation 0.88, the result is 0.264 and is skipped.
        if (damage < 0.35F) {
            return;
        }
        if (target instanceof BabaYagaEntity babaYaga) {
            // A hit counts as direct contact when the origin lies inside the Baba Yaga's box grown
            // by 1.25 blocks on every side.
            boolean directContact = babaYaga.m_20191_().m_82400_(1.25).m_82390_(origin);
            BabaYagaDamageSystem.applyFpvWarheadBlast(babaYaga, origin, damage, directContact);
        } else {
            target.m_6469_(level.m_269111_().m_269264_(), damage);
        }
        applyKnockback(target, origin, distance, exposure);
    }

    /**
     * Casts rays from the origin to five points on the target's box: its centre, just under its
     * top, just above its bottom, and just inside each x face at centre height. Rays stop at block
     * colliders and ignore fluids. The result is the clear fraction, one of 0, 0.2, 0.4, 0.6, 0.8
     * or 1.0.
     */
    private static float fragmentExposure(ServerLevel level, WildHornetsEntity source, Vec3 origin, Entity target) {
        AABB box = target.m_20191_();
        Vec3 center = box.m_82399_();
        Vec3[] samples = {
                center,
                new Vec3(center.f_82479_, box.f_82292_ - 0.08, center.f_82481_),
                new Vec3(center.f_82479_, box.f_82289_ + 0.12, center.f_82481_),
                new Vec3(box.f_82288_ + 0.08, center.f_82480_, center.f_82481_),
                new Vec3(box.f_82291_ - 0.08, center.f_82480_, center.f_82481_)
        };
        int visible = 0;
        for (Vec3 sample : samples) {
            HitResult hit = level.m_45547_(new ClipContext(origin, sample, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            // A ray also counts as clear when it stops within 0.2 blocks of the sample (squared
            // distance 0.04), so a point sitting against a block face is not treated as hidden.
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(sample) < 0.04) {
                visible++;
            }
        }
        return (float) visible / (float) samples.length;
    }

    private static void applyKnockback(Entity target, Vec3 origin, double distance, float exposure) {
        // Push direction runs from the origin to the target's mid-height. A near-zero vector falls
        // back to straight up, which avoids normalising a zero length.
        Vec3 direction = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(origin);
        if (direction.m_82556_() < 1.0e-6) {
            direction = new Vec3(0, 1, 0);
        } else {
            direction = direction.m_82541_();
        }
        // Strength falls off quadratically from 1.35 at the origin to 0 at the radius. At 10
        // blocks with full exposure, normalized is 0.5 and strength is 0.3375. The vertical part
        // adds strength·0.24 (0.081 here) and is never below 0.08.
        double normalized = 1.0 - Mth.m_14008_(distance / FRAGMENT_RADIUS_BLOCKS, 0.0, 1.0);
        double strength = normalized * normalized * 1.35 * exposure;
        target.m_5997_(direction.f_82479_ * strength, Math.max(0.08, direction.f_82480_ * strength + strength * 0.24), direction.f_82481_ * strength);
        target.f_19864_ = true;
    }

    private static void renderExplosion(ServerLevel level, Vec3 origin) {
        // Volume is 4.0 and pitch varies between 0.86 and 1.02.
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, 0.86F + level.f_46441_.m_188501_() * 0.16F);
        // One particle at the exact centre with no spread, then 42 and 28 particles scattered
        // within the given x/y/z offsets.
        level.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 42, 1.8, 1.2, 1.8, 0.16);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 28, 1.25, 0.85, 1.25, 0.09);
        BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, (float) FRAGMENT_RADIUS_BLOCKS);
    }
}
