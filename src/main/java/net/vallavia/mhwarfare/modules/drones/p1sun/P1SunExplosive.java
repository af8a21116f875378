/*
 * Resolves a P1-SUN warhead blast on the server from the warhead tier's radius, mass and base
 * damage. detonate does nothing off the server, with a null tier, or when m_213877_() is already
 * true for the drone. Otherwise it runs glass shattering, visual broadcast, tier camera shake,
 * local effects, electronic-warfare station damage and entity damage, and removes the drone last.
 * applyDamage scales each target's damage by distance falloff, line-of-sight exposure from
 * exposure(), and a drone airframe multiplier. FP1 targets are offered to the heavy-drone kill
 * resolver before normal damage.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfiles;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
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

import org.jetbrains.annotations.Nullable;

/** Server-side resolution of a P1-SUN warhead blast. */
public final class P1SunExplosive {

    /**
     * The effective drone multiplier is 1.28 × 2.50 = 3.2.
     */
    static final float BASE_DRONE_AIRFRAME_MULTIPLIER = 1.28F;
    static final float ANTI_DRONE_DAMAGE_SCALE = 2.50F;
    static final float DRONE_AIRFRAME_MULTIPLIER =
            BASE_DRONE_AIRFRAME_MULTIPLIER * ANTI_DRONE_DAMAGE_SCALE;

    private P1SunExplosive() {}

    public static void detonate(P1SunEntity drone, P1SunWarheadTier tier) {
        detonate(drone, tier, null);
    }

    public static void detonate(P1SunEntity drone,
                                @Nullable P1SunWarheadTier tier,
                                @Nullable Entity directContactTarget) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || tier == null || drone.m_213877_()) return;
        Vec3 origin = drone.m_20191_().m_82399_();
        DroneGlassBlastService.shatter(
                level,
                origin,
                DroneGlassBlastProfile.gameplay(
                        tier.blastRadiusBlocks(),
                        tier.massGrams() / 1_000.0D,
                        tier.baseDamage(),
                        0.92D));
        DroneViewSessionManager.broadcastExplosionVisual(level, origin, tier.blastRadiusBlocks());
        ExplosionCameraShakeService.broadcast(
                level, origin, ExplosionCameraShakeProfiles.forP1SunTier(tier.tier()));
        render(level, origin, tier);
        // The value passed is 750 + 250 × tier; for example, tier 2 gives 1250.
        EwStationBlastDamage.apply(level, drone, origin, tier.blastRadiusBlocks(), 750 + tier.tier() * 250);
        applyDamage(level, drone, origin, tier, directContactTarget);
        drone.m_146870_();
    }

    private static void applyDamage(ServerLevel level,
                                    P1SunEntity source,
                                    Vec3 origin,
                                    P1SunWarheadTier tier,
                                    @Nullable Entity directContactTarget) {
        double radius = tier.blastRadiusBlocks();
        AABB search = new AABB(origin, origin).m_82400_(radius);
        List<Entity> targets = level.m_6249_(source, search, candidate ->
                candidate.m_6084_()
                        && (candidate instanceof LivingEntity
                        || DroneEntityResolver.isControllableDrone(candidate)));
        for (Entity target : targets) {
            // The target list is collected before any damage is dealt, so each target is checked
            // again here at the moment it is reached.
            if (target.m_213877_() || !target.m_6084_()) continue;
            Vec3 center = target.m_20191_().m_82399_();
            double distance = origin.m_82554_(center);
            if (distance > radius) continue;
            float exposure = exposure(level, source, origin, target);
            if (exposure <= 0.0F) continue;
            // Worked example with baseDamage 20 at half the radius: normalized is 0.5, the falloff
            // factor is 0.18 + 0.82 × 0.25 = 0.385, and with exposure 0.6 damage is 4.62, or about
            // 14.8 on a drone. At the edge only 18% of base damage is left.
            double normalized = 1.0D - Mth.m_14008_(distance / radius, 0.0D, 1.0D);
            float airframe = DroneEntityResolver.isControllableDrone(target) ? DRONE_AIRFRAME_MULTIPLIER : 1.0F;
            float damage = (float) (tier.baseDamage()
                    * (0.18D + 0.82D * normalized * normalized)
                    * exposure * airframe);
            // Hits under 0.35 are skipped entirely, including their knockback.
            if (damage < 0.35F) continue;
            // When the resolver reports it handled the FP1 target, normal damage is skipped, but
            // knockback below still applies if the target was not removed.
            boolean heavyKillHandled = target instanceof FP1Entity heavyTarget
                    && P1SunHeavyDroneKillResolver.tryApplyWarheadBlast(
                    source,
                    heavyTarget,
                    damage,
                    target == directContactTarget);
            if (!heavyKillHandled) {
                target.m_6469_(level.m_269111_().m_269264_(), damage);
            }
            Vec3 push = center.m_82546_(origin);
            // A target centred exactly on the origin is pushed straight up instead of normalizing
            // a zero vector.
            if (push.m_82556_() < 1.0E-6D) {
                push = new Vec3(0.0D, 1.0D, 0.0D);
            } else {
                push = push.m_82541_();
            }
            // Vertical push always has at least 0.10 lift. A fully exposed target directly above
            // the origin gets 1.70 + 0.374 = 2.074.
            double strength = normalized * normalized * 1.70D * exposure;
            if (!target.m_213877_()) {
                target.m_5997_(push.f_82479_ * strength,
                        Math.max(0.10D, push.f_82480_ * strength + strength * 0.22D),
                        push.f_82481_ * strength);
                target.f_19864_ = true;
            }
        }
    }

    /** Fraction of five sample points on the target's box that have a clear line from the origin. */
    private static float exposure(ServerLevel level,
                                  Entity source,
                                  Vec3 origin,
                                  Entity target) {
        // The samples are the centre plus points 0.08 inside the top, bottom and both x faces; the
        // z faces are not sampled. For example, three clear rays give exposure 0.6.
        AABB box = target.m_20191_();
        Vec3 center = box.m_82399_();
        Vec3[] samples = {
                center,
                new Vec3(center.f_82479_, box.f_82292_ - 0.08D, center.f_82481_),
                new Vec3(center.f_82479_, box.f_82289_ + 0.08D, center.f_82481_),
                new Vec3(box.f_82288_ + 0.08D, center.f_82480_, center.f_82481_),
                new Vec3(box.f_82291_ - 0.08D, center.f_82480_, center.f_82481_)
        };
        int visible = 0;
        for (Vec3 sample : samples) {
            HitResult hit = level.m_45547_(new ClipContext(
                    origin,
                    sample,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    source));
            // A ray also counts as clear when it stops within 0.2 blocks of the sample point
            // (squared distance 0.04), so a block touching the target's surface does not shield
            // it.
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(sample) < 0.04D) {
                visible++;
            }
        }
        return (float) visible / samples.length;
    }

    private static void render(ServerLevel level, Vec3 origin, P1SunWarheadTier tier) {
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS,
                3.0F + tier.tier() * 0.25F, 0.92F - tier.tier() * 0.025F);
        level.m_8767_(ParticleTypes.f_123812_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Both sound and particles scale with tier: tier 2 gives volume 3.5, pitch 0.87, 42 spread
        // particles and 22 of the second kind.
        int particles = 24 + tier.tier() * 9;
        level.m_8767_(ParticleTypes.f_123759_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                particles, tier.blastRadiusBlocks() * 0.34D, tier.blastRadiusBlocks() * 0.24D,
                tier.blastRadiusBlocks() * 0.34D, 0.14D);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                12 + tier.tier() * 5, 0.9D, 0.65D, 0.9D, 0.08D);
        BoundedExplosionVisuals.spawnSurfaceDebris(level, origin, tier.blastRadiusBlocks());
    }
}
