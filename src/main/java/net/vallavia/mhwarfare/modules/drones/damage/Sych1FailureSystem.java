/*
 * Runs the battery-fire failure of a Sych1 drone and keeps its detached-part bit flags in step
 * with subsystem condition. Hits and impacts go through afterDamage and afterImpact, which roll a
 * chance to ignite the battery. Once it is lit, tick counts fire ticks, burns subsystems every ten
 * ticks and forces a spinning fall. It detonates when the fuse runs out or the battery is nearly
 * spent. Detonation shatters glass, broadcasts visual and camera-shake effects, damages and pushes
 * nearby living entities and controllable drones, then destroys the drone. All state lives on the
 * entity: the burning flag, fire ticks, fuse ticks and damage flags.
 */
package net.vallavia.mhwarfare.modules.drones.damage;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeProfile;
import net.vallavia.mhwarfare.modules.drones.combat.ExplosionCameraShakeService;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Sych1FailureSystem {
    /**
     * Seven distinct bits (0 to 6), OR-ed into the entity's damage flags, one per part that can be
     * shown as detached.
     */
    public static final int LEFT_WING_DETACHED = 1;
    public static final int RIGHT_WING_DETACHED = 1 << 1;
    public static final int PROPELLER_DETACHED = 1 << 2;
    public static final int MOTOR_DETACHED = 1 << 3;
    public static final int ANTENNA_DETACHED = 1 << 4;
    public static final int CAMERA_DETACHED = 1 << 5;
    public static final int LANDING_GEAR_DETACHED = 1 << 6;

    /**
     * Radius in blocks, used for the target search box, the damage and push falloff, and the
     * glass-shatter profile.
     */
    private static final double DAMAGE_RADIUS = 5.5;
    /**
     * A part whose condition is at or below this counts as detached; between this and
     * RESTORE_THRESHOLD its flag keeps its previous value.
     */
    private static final float DETACHED_THRESHOLD = 0.085F;
    private static final float RESTORE_THRESHOLD = 0.34F;

    private Sych1FailureSystem() {
    }

    /**
     * Flags are refreshed with effects before the burning check, so parts can still detach from
     * hits while the battery is already on fire.
     */
    public static void afterDamage(Sych1Entity drone, DamageSource source, float finalDamage) {
        if (drone == null || source == null || finalDamage <= 0.0F || drone.m_9236_().f_46443_ || drone.m_213877_()) {
            return;
        }
        refreshDetachedParts(drone, true);
        if (drone.isBatteryBurning()) {
            return;
        }

        double batteryCondition = DroneDamageSystem.getCondition(drone, DroneSubsystem.BATTERY);
        // Damage of 24 or more saturates severity at 1.
        double severity = Mth.m_14008_(finalDamage / 24.0, 0.0, 1.0);
        double batteryDamage = 1.0 - batteryCondition;
        // Example: 12 damage gives severity 0.5, and a battery at condition 0.75 gives
        // batteryDamage 0.25, so chance = 0.018 + 0.10 + 0.06 = 0.178 before any tag bonuses.
        double chance = 0.018 + severity * 0.20 + batteryDamage * 0.24;
        // Each of the three tag checks and the non-null m_7640_ check adds its own bonus, and the
        // bonuses stack.
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            chance += 0.42;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            chance += 0.16;
        }
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            chance += 0.035;
        }
        if (source.m_7640_() != null) {
            chance += 0.035;
        }
        // Continuing the example, the 0.42 and 0.16 tag bonuses would reach 0.758, which the cap
        // brings down to 0.72.
        chance = Mth.m_14008_(chance, 0.0, 0.72);
        if (drone.m_9236_().f_46441_.m_188500_() < chance) {
            igniteBattery(drone);
        }
    }

    /**
     * Severity is not clamped on entry, but the chance is capped at 0.48. Example: severity 1.0
     * with the battery at 0.5 gives 0.20 + 0.09 = 0.29.
     */
    public static void afterImpact(Sych1Entity drone, double severity) {
        if (drone == null || drone.m_9236_().f_46443_ || drone.m_213877_() || severity <= 0.0) {
            return;
        }
        refreshDetachedParts(drone, true);
        if (drone.isBatteryBurning()) {
            return;
        }
        double batteryCondition = DroneDamageSystem.getCondition(drone, DroneSubsystem.BATTERY);
        double chance = Mth.m_14008_(severity * 0.20 + (1.0 - batteryCondition) * 0.18, 0.0, 0.48);
        if (drone.m_9236_().f_46441_.m_188500_() < chance) {
            igniteBattery(drone);
        }
    }

    /**
     * While the battery is not burning, this refreshes flags without effects, keeps the fire
     * counter at zero and emits damage smoke. While it is burning, it advances the fire.
     */
    public static void tick(Sych1Entity drone) {
        if (drone == null || drone.m_9236_().f_46443_ || drone.m_213877_()) {
            return;
        }
        refreshDetachedParts(drone, false);
        if (!drone.isBatteryBurning()) {
            drone.setBatteryFireTicks(0);
            if (drone.m_9236_() instanceof ServerLevel level) {
                emitDamagedSystemParticles(level, drone);
            }
            return;
        }

        // The counter is incremented before the modulo check, so the first burn damage lands on
        // fire tick 10, not tick 0.
        int fireTicks = drone.getBatteryFireTicks() + 1;
        drone.setBatteryFireTicks(fireTicks);
        if (drone.m_9236_() instanceof ServerLevel level) {
            emitFireParticles(level, drone, fireTicks);
        }
        if (fireTicks % 10 == 0) {
            DroneDamageSystem.damage(drone, DroneSubsystem.BATTERY, 0.024);
            DroneDamageSystem.damage(drone, DroneSubsystem.STRUCTURE, 0.006);
            DroneDamageSystem.damage(drone, DroneSubsystem.FLIGHT_CONTROLLER, 0.004);
            // Burn damage can push a part below the detach threshold, so flags are refreshed
            // again, this time with effects.
            refreshDetachedParts(drone, true);
        }

        applyFailureFall(drone, fireTicks);
        double batteryCondition = DroneDamageSystem.getCondition(drone, DroneSubsystem.BATTERY);
        // Detonation happens on whichever comes first: the fuse rolled in igniteBattery or battery
        // condition falling to 0.015 or below.
        boolean fuseExpired = fireTicks >= drone.getBatteryFireFuseTicks();
        boolean criticallyBurned = batteryCondition <= 0.015;
        if (fuseExpired || criticallyBurned) {
            detonateBattery(drone);
        }
    }

    /**
     * Returns early if the battery is already burning, so repeated ignition never re-rolls the
     * fuse or restarts the counter. The fuse is 105 ticks plus a random offset bounded by 116. The
     * drone is disabled with reason "battery_fire", and the sound pitch varies between 0.76 and
     * 0.94.
     */
    public static void igniteBattery(Sych1Entity drone) {
        if (drone == null || drone.m_9236_().f_46443_ || drone.m_213877_() || drone.isBatteryBurning()) {
            return;
        }
        drone.setBatteryBurning(true);
        drone.setBatteryFireTicks(0);
        drone.setBatteryFireFuseTicks(105 + drone.m_9236_().f_46441_.m_188503_(116));
        DroneDamageSystem.disable(drone, "battery_fire");
        drone.m_9236_().m_5594_(
                null,
                drone.m_20183_(),
                SoundEvents.f_11874_,
                SoundSource.NEUTRAL,
                1.0F,
                0.76F + drone.m_9236_().f_46441_.m_188501_() * 0.18F
        );
    }

    /**
     * Unlike the other entry points, this needs only a non-null, burning drone. Resetting fire
     * ticks means a later ignition starts a fresh count, and the effects play only when the level
     * is a ServerLevel.
     */
    public static void extinguishBattery(Sych1Entity drone) {
        if (drone == null || !drone.isBatteryBurning()) {
            return;
        }
        drone.setBatteryBurning(false);
        drone.setBatteryFireTicks(0);
        if (drone.m_9236_() instanceof ServerLevel level) {
            Vec3 origin = damageOrigin(drone);
            level.m_8767_(ParticleTypes.f_123796_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 18, 0.48, 0.28, 0.48, 0.035);
            level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11937_, SoundSource.NEUTRAL, 0.9F, 1.05F);
        }
    }

    /**
     * Recomputes all seven detach bits from current condition and writes them back only when
     * something changed. next & ~previous keeps only the bits that turned on. Example: previous
     * 0b0001 and next 0b0101 give 0b0100, the propeller. Reattachments clear bits silently.
     */
    public static void refreshDetachedParts(Sych1Entity drone, boolean playEffects) {
        int previous = drone.getDamageFlags();
        int next = previous;
        next = updateFlag(next, LEFT_WING_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.LEFT_WING));
        next = updateFlag(next, RIGHT_WING_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.RIGHT_WING));
        next = updateFlag(next, PROPELLER_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.PROPELLER));
        next = updateFlag(next, MOTOR_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.MOTOR));
        next = updateFlag(next, ANTENNA_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.ANTENNA));
        next = updateFlag(next, CAMERA_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.CAMERA));
        next = updateFlag(next, LANDING_GEAR_DETACHED, DroneDamageSystem.getCondition(drone, DroneSubsystem.LANDING_GEAR));
        if (next == previous) {
            return;
        }
        drone.setDamageFlags(next);
        int newlyDetached = next & ~previous;
        if (playEffects && newlyDetached != 0) {
            playDetachmentEffect(drone, newlyDetached);
        }
    }

    // Hysteresis: a part detaches at a low condition and only reattaches once repaired well above it.
    private static int updateFlag(int flags, int bit, double condition) {
        if (condition <= DETACHED_THRESHOLD) {
            return flags | bit;
        }
        // Example: a part detached at 0.05 and repaired to 0.2 stays detached; only at 0.34 or
        // above is the bit cleared.
        if (condition >= RESTORE_THRESHOLD) {
            return flags & ~bit;
        }
        return flags;
    }

    private static void playDetachmentEffect(Sych1Entity drone, int newlyDetached) {
        if (!(drone.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 origin = damageOrigin(drone);
        // Effect size grows with the number of parts detached at once. Two parts give 20 and 11
        // particles.
        int count = Integer.bitCount(newlyDetached);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12058_, SoundSource.NEUTRAL, 0.95F, 0.72F + level.f_46441_.m_188501_() * 0.18F);
        level.m_8767_(ParticleTypes.f_123797_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 10 + count * 5, 0.72, 0.30, 0.72, 0.30);
        level.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 5 + count * 3, 0.52, 0.25, 0.52, 0.15);

        Vec3 movement = drone.m_20184_();
        double wingBias = 0.0;
        // A detached left wing nudges velocity +0.18 on x and a right wing −0.18, so losing both
        // at once cancels out and leaves only the −0.025 drop.
        if ((newlyDetached & LEFT_WING_DETACHED) != 0) {
            wingBias += 0.18;
        }
        if ((newlyDetached & RIGHT_WING_DETACHED) != 0) {
            wingBias -= 0.18;
        }
        drone.m_20256_(movement.m_82520_(wingBias, -0.025, 0.0));
        drone.f_19812_ = true;
    }

    private static void applyFailureFall(Sych1Entity drone, int fireTicks) {
        if (drone.m_20096_()) {
            return;
        }
        // The spin direction comes from the lowest bit of the entity's UUID, so each drone always
        // spins the same way.
        double direction = (drone.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        // Intensity ramps from 0.25 to 1.0 over the first 90 fire ticks. At tick 45 it is 0.5.
        double intensity = Mth.m_14008_(fireTicks / 90.0, 0.25, 1.0);
        Vec3 velocity = drone.m_20184_();
        // Horizontal speed decays by 0.3% per tick, and extra downward speed of 0.012 + 0.012 ×
        // intensity is added (0.018 at tick 45, 0.024 from tick 90 on).
        drone.m_20334_(
                velocity.f_82479_ * 0.997,
                velocity.f_82480_ - 0.012 - 0.012 * intensity,
                velocity.f_82481_ * 0.997
        );
        // Per tick, yaw turns by up to 1.5, pitch by up to 0.55 and roll by up to 3.6, each scaled
        // by intensity.
        drone.m_146922_(Mth.m_14177_(drone.m_146908_() + (float) (1.5 * direction * intensity)));
        drone.m_146926_(Mth.m_14177_(drone.m_146909_() + (float) (0.55 * intensity)));
        Sych1FlightPhysics.setFailureVisualRoll(
                drone,
                Sych1FlightPhysics.getRollDegrees(drone) + (float) (3.6 * direction * intensity)
        );
        drone.f_19812_ = true;
    }

    /**
     * Smoke frequency rises as overall condition falls: every 12 ticks below 0.68, every 7 below
     * 0.48 and every 4 below 0.30. The particle type also switches below 0.35. Example: overall
     * 0.40 emits every 7 ticks with the lighter type.
     */
    private static void emitDamagedSystemParticles(ServerLevel level, Sych1Entity drone) {
        double overall = DroneDamageSystem.getOverallCondition(drone);
        double motor = DroneDamageSystem.getCondition(drone, DroneSubsystem.MOTOR);
        double controller = DroneDamageSystem.getCondition(drone, DroneSubsystem.FLIGHT_CONTROLLER);
        long gameTime = level.m_46467_();
        Vec3 origin = damageOrigin(drone);

        if (overall < 0.68) {
            int interval = overall < 0.30 ? 4 : overall < 0.48 ? 7 : 12;
            if (gameTime % interval == 0L) {
                level.m_8767_(
                        overall < 0.35 ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                        origin.f_82479_,
                        origin.f_82480_,
                        origin.f_82481_,
                        1,
                        0.12,
                        0.08,
                        0.12,
                        0.012
                );
            }
        }
        // Motor smoke appears only while the engine runs. It is offset 0.22 on z from the shared
        // origin.
        if (drone.isEngineRunning() && motor < 0.42 && gameTime % 9L == 0L) {
            level.m_8767_(ParticleTypes.f_123762_, origin.f_82479_, origin.f_82480_ + 0.05, origin.f_82481_ + 0.22, 2, 0.08, 0.06, 0.08, 0.025);
        }
        if (controller < 0.28 && gameTime % 14L == 0L) {
            level.m_8767_(ParticleTypes.f_175830_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 2, 0.20, 0.12, 0.20, 0.10);
        }
    }

    /**
     * Three independent cadences (every 2nd, 3rd and 7th fire tick). All three coincide every 42
     * ticks.
     */
    private static void emitFireParticles(ServerLevel level, Sych1Entity drone, int fireTicks) {
        Vec3 origin = damageOrigin(drone);
        if ((fireTicks & 1) == 0) {
            level.m_8767_(ParticleTypes.f_123755_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 2, 0.18, 0.14, 0.18, 0.025);
        }
        if (fireTicks % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 2, 0.16, 0.12, 0.16, 0.035);
        }
        if (fireTicks % 7 == 0) {
            level.m_8767_(ParticleTypes.f_123777_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 1, 0.10, 0.08, 0.10, 0.012);
        }
    }

    private static void detonateBattery(Sych1Entity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }
        // Burning is cleared first, so if the entity is still present on a later tick, tick takes
        // the not-burning branch instead of detonating again.
        drone.setBatteryBurning(false);
        Vec3 origin = damageOrigin(drone);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.battery(DAMAGE_RADIUS, 0.82));
        DroneViewSessionManager.broadcastExplosionVisual(
                level,
                origin,
                5.0F
        );
        ExplosionCameraShakeService.broadcast(level, origin, ExplosionCameraShakeProfile.SYCH_BATTERY);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.9F, 0.92F + level.f_46441_.m_188501_() * 0.16F);
        level.m_8767_(ParticleTypes.f_123813_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 2, 0.18, 0.14, 0.18, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 28, 0.85, 0.50, 0.85, 0.09);

        // The box is a cube of half-width DAMAGE_RADIUS. damageTarget then drops targets in its
        // corners by measuring true distance.
        AABB search = new AABB(origin, origin).m_82400_(DAMAGE_RADIUS);
        List<Entity> targets = level.m_6249_(
                drone,
                search,
                candidate -> candidate instanceof LivingEntity || DroneEntityResolver.isControllableDrone(candidate)
        );
        for (Entity target : targets) {
            damageTarget(level, target, origin);
        }
        // Destruction comes last, after every target has been damaged, so the drone's own position
        // and state stay valid for the blast.
        drone.destroyFromFailure(level.m_269111_().m_269264_());
    }

    private static void damageTarget(ServerLevel level, Entity target, Vec3 origin) {
        // Distance is measured to the centre of the target's bounding box, not to its nearest
        // edge.
        double distance = origin.m_82554_(target.m_20191_().m_82399_());
        if (distance > DAMAGE_RADIUS) {
            return;
        }
        double normalized = 1.0 - Mth.m_14008_(distance / DAMAGE_RADIUS, 0.0, 1.0);
        // Damage falls off quadratically from 15 at the centre to 2 at the edge. Example: at 2.75
        // blocks, normalized is 0.5, giving 2 + 0.25 × 13 = 5.25.
        float damage = (float) (2.0 + normalized * normalized * 13.0);
        target.m_6469_(level.m_269111_().m_269264_(), damage);

        Vec3 direction = target.m_20191_().m_82399_().m_82546_(origin);
        // Push is skipped when the target's centre coincides with the origin, since a zero vector
        // has no direction; damage is still applied.
        if (direction.m_82556_() > 1.0E-6) {
            direction = direction.m_82541_();
            double push = normalized * normalized * 0.72;
            // Only the x and z parts of the direction are used. Vertical lift is a fixed 0.10 plus
            // 26% of the push. At normalized 0.5, push is 0.18 and lift is about 0.147.
            target.m_5997_(direction.f_82479_ * push, 0.10 + push * 0.26, direction.f_82481_ * push);
            target.f_19864_ = true;
        }
    }

    /**
     * This single point, 46% of the entity height up and shifted −0.10 on world z, is shared by
     * every particle, sound and blast calculation.
     */
    private static Vec3 damageOrigin(Sych1Entity drone) {
        return drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.46, -0.10);
    }
}
