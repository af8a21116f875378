/*
 * Decides whether an interceptor hit on a flying FP1-family drone is a kill and, if it is, carries
 * out the terminal outcome. The public entry points pass kinetic strikes and warhead blasts into
 * tryApply. tryApply accepts a hit when its amplified damage would empty the target's health or
 * when it is a decisive direct contact, and it routes the damage through DroneDamageSystemV2. It
 * then rolls an airburst against a chance that depends on the target type, and otherwise sends the
 * target into catastrophicFall. That fall leaves a low-health wreck, damages its parts, adds spin
 * and marks it crashed. The chosen outcome is written under a single persistent-data tag,
 * replacing any earlier value.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1HeavyImpactEffects;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1ImpactExplosionService;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25PayloadDetonation;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class P1SunHeavyDroneKillResolver {
    /**
     * recordOutcome overwrites this key, so it holds only the most recent outcome.
     */
    private static final String LAST_OUTCOME_TAG = "MHWarfareP1SunHeavyKillOutcome";
    /**
     * keepWreckAlive sets health to max(1, maximum * 0.0125); for example, a maximum of 200 gives
     * 2.5 and a maximum of 40 gives 0.5, which is raised to 1.
     */
    private static final float SURVIVING_WRECK_HEALTH_FRACTION = 0.0125F;
    /**
     * Part damage handed to DronePhysicalDamageSystem on a kill; catastrophicFall uses the engine
     * and structure values.
     */
    private static final double ENGINE_KILL_DAMAGE = 2.0D;
    private static final double CONTROL_KILL_DAMAGE = 2.0D;
    private static final double WING_KILL_DAMAGE = 2.0D;
    private static final double TAIL_KILL_DAMAGE = 2.0D;
    private static final double STRUCTURE_KILL_DAMAGE = 2.0D;
    /**
     * A kinetic direct contact at or above this speed kills even when the damage alone would not.
     */
    private static final double DECISIVE_KINETIC_CONTACT_SPEED = 1.35D;
    /**
     * Used for Geran2, the exact FP1 class, and UJ-25 or Geran3 targets whose payload was live
     * before the hit.
     */
    private static final double P1SUN_AIRBURST_CHANCE = 0.98D;

    private P1SunHeavyDroneKillResolver() {
    }

    /**
     * Kinetic strikes are always passed as direct contact, so an impact speed of at least 1.35 is
     * enough for a kill.
     */
    public static boolean tryApplyKineticStrike(P1SunEntity interceptor, FP1Entity target, float incomingDamage,
            double impactSpeed) {
        return tryApply(interceptor, target, DroneDamageTypeV2.KINETIC, incomingDamage, impactSpeed, true);
    }

    public static boolean tryApplyWarheadBlast(P1SunEntity interceptor, FP1Entity target, float incomingDamage,
            boolean directBodyContact) {
        return tryApply(interceptor, target, DroneDamageTypeV2.BLAST, incomingDamage, 0.0D,
                directBodyContact);
    }

    /**
     * Without a direct-contact flag, a blast kills only if its damage crosses the health
     * threshold.
     */
    public static boolean tryApplyWarheadBlast(P1SunEntity interceptor, FP1Entity target,
            float incomingDamage) {
        return tryApplyWarheadBlast(interceptor, target, incomingDamage, false);
    }

    /**
     * Takes the same path as the P1-Sun blast; the interceptor is only used as the damage source
     * and for attack vectors.
     */
    public static boolean tryApplyAlexaWarheadBlast(AlexaSpatiumEntity interceptor, FP1Entity target,
            float damage, boolean directBodyContact) {
        return tryApply(interceptor, target, DroneDamageTypeV2.BLAST, damage, 0.0D, directBodyContact);
    }

    /**
     * Returns false and leaves the target untouched when the hit is rejected or not lethal, and
     * returns true once it has been handled as a kill, including when the target is removed.
     */
    private static boolean tryApply(Entity interceptor, FP1Entity target, DroneDamageTypeV2 damageType,
            float incomingDamage, double impactSpeed, boolean directBodyContact) {
        // Non-finite or non-positive damage is refused here, so NaN and infinities never reach the
        // health arithmetic.
        if (interceptor == null || target == null || target.m_213877_()
                || target.isCrashed() || !target.isFlightReleased()
                || !(target.m_9236_() instanceof ServerLevel level)
                || !Float.isFinite(incomingDamage) || incomingDamage <= 0.0F) {
            return false;
        }
        float damage = Math.max(0.0F, incomingDamage);
        float healthBefore = target.getHealthValue();
        // Damage counts 2.15 times against health: at 100 health, a hit of 40 leaves 14 (not
        // lethal), while a hit of 50 leaves -7.5 (lethal).
        float rawHealthAfter = healthBefore - damage * 2.15F;
        // Payload state is captured before the hit is applied.
        boolean uj25PayloadLiveBeforeHit = target instanceof UJ25Entity uj25
                && UJ25PayloadDetonation.hasLivePayload(uj25);
        boolean geran3PayloadLiveBeforeHit = target instanceof Geran3Entity geran3
                && Geran3PayloadDetonation.hasLivePayload(geran3);
        boolean legacyLethal = rawHealthAfter <= 0.0F;
        boolean decisiveDirectInterception = directBodyContact && (damageType == DroneDamageTypeV2.BLAST
                || (damageType == DroneDamageTypeV2.KINETIC
                && impactSpeed >= DECISIVE_KINETIC_CONTACT_SPEED));
        if (!legacyLethal && !decisiveDirectInterception) {
            return false;
        }

        // A lethal hit keeps its negative health, which feeds the overkill fraction below; a
        // decisive but non-lethal contact is set to exactly zero.
        target.setHealthValue(legacyLethal ? rawHealthAfter : 0.0F);
        // Route the damage through the V2 system before the terminal outcome is chosen.
        DroneDamageSystemV2.applyDirectedDamage(target, damageType, interceptor, damage);
        target.f_19864_ = true;
        // When the V2 damage pass has removed the target, no outcome is recorded, but the hit
        // still counts as handled.
        if (target.m_213877_()) {
            return true;
        }

        // Overkill as a fraction of maximum health.
        double maximumHealth = Math.max(1.0D, target.getMaximumHealthValue());
        // With a maximum of 100 and a raw result of -7.5, overkill is 0.075; a decisive non-lethal
        // hit contributes 0.
        double overkillFraction = legacyLethal
                ? Mth.m_14008_((-rawHealthAfter) / maximumHealth, 0.0D, 1.0D)
                : 0.0D;
        // Kinetic severity scales with impact speed, blast severity with damage.
        double speedSeverity = damageType == DroneDamageTypeV2.KINETIC
                ? Mth.m_14008_((impactSpeed - 0.55D) / 1.35D, 0.0D, 1.0D)
                : Mth.m_14008_(damage / 110.0D, 0.0D, 1.0D);
        // Using the numbers above, 0.075 * 0.45 + 0.333 * 0.55 ≈ 0.217.
        double severity = Mth.m_14008_(overkillFraction * 0.45D + speedSeverity * 0.55D, 0.0D, 1.0D);
        double airburstChance = airburstChance(target, severity, uj25PayloadLiveBeforeHit,
                geran3PayloadLiveBeforeHit);
        // The roll is uniform in [0, 1) and the comparison is strict, so a chance of 0 never
        // produces an airburst.
        double roll = level.f_46441_.m_188500_();
        if (roll < airburstChance) {
            // AIRBURST is recorded before the detonation attempt; if detonation returns false,
            // catastrophicFall overwrites the tag with CATASTROPHIC_FALL.
            if (target instanceof Geran3Entity geran3) {
                recordOutcome(target, Outcome.AIRBURST);
                if (Geran3PayloadDetonation.detonateFromLethalDamage(
                        geran3, OrdnanceBurstGeometry.AIRBURST, geran3PayloadLiveBeforeHit)) {
                    return true;
                }
                catastrophicFall(target, interceptor, severity);
                return true;
            }
            if (target instanceof UJ25Entity uj25) {
                recordOutcome(target, Outcome.AIRBURST);
                if (UJ25PayloadDetonation.detonateFromLethalDamage(
                        uj25, OrdnanceBurstGeometry.AIRBURST, uj25PayloadLiveBeforeHit)) {
                    return true;
                }
                catastrophicFall(target, interceptor, severity);
                return true;
            }
            // Other types detonate through the explosion service and then play the visual-only
            // heavy effects.
            recordOutcome(target, Outcome.AIRBURST);
            FP1ImpactExplosionService.detonate(target);
            FP1HeavyImpactEffects.detonateVisualOnly(target);
            return true;
        }
        catastrophicFall(target, interceptor, severity);
        return true;
    }

    /**
     * Order matters: UJ-25 and Geran3 are checked before the general cases, and the exact-class
     * test means FP1 subclasses not listed here get the severity formula, for example 0.16 + 0.217
     * * 0.18 ≈ 0.199, capped at 0.34.
     */
    private static double airburstChance(FP1Entity target, double severity,
            boolean uj25PayloadLiveBeforeHit, boolean geran3PayloadLiveBeforeHit) {
        if (target instanceof UJ25Entity) {
            // Only a live payload can airburst.
            return uj25PayloadLiveBeforeHit ? P1SUN_AIRBURST_CHANCE : 0.0D;
        }
        if (target instanceof Geran3Entity) {
            // Same rule as the UJ-25.
            return geran3PayloadLiveBeforeHit ? P1SUN_AIRBURST_CHANCE : 0.0D;
        }
        if (target instanceof Geran2Entity) {
            return P1SUN_AIRBURST_CHANCE;
        }
        if (target.getClass() == FP1Entity.class) {
            return P1SUN_AIRBURST_CHANCE;
        }
        return Mth.m_14008_(0.16D + severity * 0.18D, 0.16D, 0.34D);
    }

    private static void engineOutGlide(FP1Entity target) {
        keepWreckAlive(target);
        DronePhysicalDamageSystem.applyFocusedDamage(
                target, DronePhysicalPart.ENGINE, ENGINE_KILL_DAMAGE, false);
        target.setAutopilotPhase(FP1AutopilotPhase.FAILED);
        target.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        target.setPowerCommand(0.0F);
        recordOutcome(target, Outcome.ENGINE_OUT_GLIDE);
    }

    private static void controlLossDescent(FP1Entity target, Entity interceptor, double severity) {
        keepWreckAlive(target);
        DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.ENGINE,
                ENGINE_KILL_DAMAGE, false);
        DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.FLIGHT_CONTROLLER,
                CONTROL_KILL_DAMAGE, false);
        DroneDamageSystemV2.applyFocusedDamage(target, DroneComponentV2.FLIGHT_CONTROLLER,
                CONTROL_KILL_DAMAGE);
        disableMissionControl(target);
        addImpactRates(target, interceptor, severity, 0.55D);
        recordOutcome(target, Outcome.CONTROL_LOSS_DESCENT);
    }

    private static void asymmetricStructuralBreak(FP1Entity target, Entity interceptor,
            double severity) {
        keepWreckAlive(target);
        DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.ENGINE,
                ENGINE_KILL_DAMAGE, false);
        Vec3 localAttack = DronePhysicalDamageSystem.attackVector(target, interceptor);
        DronePhysicalPart detachedPart = selectStructuralBreakPart(target, localAttack);
        double detachDamage = detachedPart == DronePhysicalPart.TAIL
                ? TAIL_KILL_DAMAGE
                : STRUCTURE_KILL_DAMAGE;
        DronePhysicalDamageSystem.applyFocusedDamage(target, detachedPart, detachDamage, true);
        disableMissionControl(target);
        addImpactRates(target, interceptor, severity, detachedPart == DronePhysicalPart.TAIL
                ? 0.9D : 1.0D);
        Outcome outcome = switch (detachedPart) {
            case LEFT_WING -> Outcome.LEFT_WING_BREAK;
            case RIGHT_WING -> Outcome.RIGHT_WING_BREAK;
            case TAIL -> Outcome.TAIL_BREAK;
            default -> throw new IllegalStateException(
                    "Unsupported structural break part: " + detachedPart);
        };
        recordOutcome(target, outcome);
    }

    private static DronePhysicalPart selectStructuralBreakPart(FP1Entity target, Vec3 localAttack) {
        // Geran airframes skip the tail roll and always lose a wing.
        if (!(target instanceof Geran2Entity) && !(target instanceof Geran3Entity)) {
            double tailChance = localAttack.f_82481_ < -0.25D ? 0.65D
                    : Math.abs(localAttack.f_82479_) < 0.16D ? 0.34D : 0.22D;
            if (target.m_9236_().f_46441_.m_188500_() < tailChance) {
                return DronePhysicalPart.TAIL;
            }
        }
        if (localAttack.f_82479_ > 0.08D) {
            return DronePhysicalPart.RIGHT_WING;
        }
        if (localAttack.f_82479_ < -0.08D) {
            return DronePhysicalPart.LEFT_WING;
        }
        return target.m_9236_().f_46441_.m_188499_()
                ? DronePhysicalPart.LEFT_WING
                : DronePhysicalPart.RIGHT_WING;
    }

    /**
     * keepWreckAlive runs first so the wreck carries a small positive health instead of the zero
     * or negative value set in tryApply; setCrashed makes any later tryApply on this target return
     * false.
     */
    private static void catastrophicFall(FP1Entity target, Entity interceptor, double severity) {
        keepWreckAlive(target);
        DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.ENGINE,
                ENGINE_KILL_DAMAGE, false);
        DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.STRUCTURE,
                STRUCTURE_KILL_DAMAGE, false);
        // Geran airframes lose no tail here, matching their wing-only structure handling.
        if (!(target instanceof Geran2Entity) && !(target instanceof Geran3Entity)) {
            DronePhysicalDamageSystem.applyFocusedDamage(target, DronePhysicalPart.TAIL,
                    1.25D, true);
        }
        addImpactRates(target, interceptor, severity, 1.30D);
        target.setCrashed(true);
        recordOutcome(target, Outcome.CATASTROPHIC_FALL);
    }

    private static void keepWreckAlive(FP1Entity target) {
        float minimum = Math.max(1.0F, target.getMaximumHealthValue() * SURVIVING_WRECK_HEALTH_FRACTION);
        target.setHealthValue(minimum);
    }

    private static void disableMissionControl(FP1Entity target) {
        target.setAutopilotPhase(FP1AutopilotPhase.FAILED);
        target.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        target.setPowerCommand(0.0F);
    }

    /**
     * Rates are added to the current ones, so repeated calls accumulate spin.
     */
    private static void addImpactRates(FP1Entity target, Entity interceptor, double severity,
            double scale) {
        Vec3 localAttack = DronePhysicalDamageSystem.attackVector(target, interceptor);
        // Side follows the sign of the attack vector's x component when its magnitude exceeds
        // 0.08; otherwise a random coin flip picks it.
        double side = Math.abs(localAttack.f_82479_) > 0.08D
                ? Math.signum(localAttack.f_82479_)
                : target.m_9236_().f_46441_.m_188499_() ? 1.0D : -1.0D;
        // For severity 0.217 and scale 1.30, this gives (0.55 + 0.163) * 1.30 ≈ 0.927, so roll
        // grows by about 10.2 degrees per second, converted to radians.
        double severityScale = (0.55D + severity * 0.75D) * scale;
        target.setAngularRates(
                target.getAngularPitchRadiansPerSecond()
                        + Math.toRadians(-4.0D * localAttack.f_82480_ * severityScale),
                target.getAngularYawRadiansPerSecond()
                        + Math.toRadians(5.5D * side * severityScale),
                target.getAngularRollRadiansPerSecond()
                        + Math.toRadians(11.0D * side * severityScale));
    }

    private static void recordOutcome(FP1Entity target, Outcome outcome) {
        CompoundTag persistent = target.getPersistentData();
        persistent.m_128359_(LAST_OUTCOME_TAG, outcome.name());
    }

    /**
     * Constants are stored by name as strings, so renaming one changes the saved values.
     */
    private enum Outcome {
        AIRBURST,
        ENGINE_OUT_GLIDE,
        CONTROL_LOSS_DESCENT,
        LEFT_WING_BREAK,
        RIGHT_WING_BREAK,
        TAIL_BREAK,
        CATASTROPHIC_FALL
    }
}
