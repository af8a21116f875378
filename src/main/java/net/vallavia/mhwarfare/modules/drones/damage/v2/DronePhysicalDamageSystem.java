/*
 * Turns incoming damage into wear on individual drone parts and reads that wear back as condition,
 * detachment and flight authority. External, directed and impact damage pick a part by damage
 * category, hit direction or contact type, scale the amount by the profile's fragility, then pass
 * it to damagePart, which writes to DroneBreakablePartsRuntime and plays debris and effects when a
 * part newly comes off. Most entry points call initialize before writing part state. Reads such as
 * condition, isDetached and the authority helpers return neutral values (1.0 or false) for
 * entities without a physical profile, so callers can query any entity.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartDefinition;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartHitLocalization;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfile;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfiles;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartState;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsAccess;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DronePartKind;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1VisualDebrisSpawner;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Routes external, impact and focused damage to localized drone components. */
public final class DronePhysicalDamageSystem {
    public static final int DATA_VERSION = 4;
    /**
     * Reattachment threshold passed to the runtime repair call; how it is applied is up to
     * DroneBreakablePartsRuntime.repair.
     */
    private static final float REATTACH_THRESHOLD = 0.58f;

    private DronePhysicalDamageSystem() {}

    public static boolean supports(Entity entity) {
        return DroneBreakablePartsRuntime.supports(entity);
    }

    public static void initialize(Entity entity) {
        DroneBreakablePartsRuntime.initialize(entity);
    }

    /**
     * Kinetic hits that DroneLocalizedHit ties to a named part go straight to that part. Every
     * other case, including non-kinetic hits and kinetic hits with no localized part, goes to
     * directed damage using the attacker's direction.
     */
    public static void applyExternalDamage(Entity entity, DroneDamageTypeV2 category, DamageSource source, float amount) {
        String localized = DroneLocalizedHit.damagePart(entity, source);
        if (category == DroneDamageTypeV2.KINETIC && localized != null && DronePhysicalProfile.resolve(entity) != null) {
            double componentAmount = DroneDamageMathV2.componentDamage(amount, category)
                    * DronePhysicalProfile.resolve(entity).fragility();
            // FP1 scaling by localized id: an id containing control_surface keeps 0.95,
            // payload_mount keeps 0.065 and anything else keeps 0.25, so a component amount of 10
            // becomes 9.5, 0.65 or 2.5.
            if (entity instanceof FP1Entity) componentAmount *= localized.contains("control_surface") ? 0.95
                    : localized.equals("payload_mount") ? 0.065 : 0.25;
            applyLocalizedPartDamage(entity, localized, componentAmount);
        } else applyDirectedDamage(entity, category, attackVector(entity, source), amount);
    }

    public static void applyDirectedDamage(Entity entity, DroneDamageTypeV2 category, Entity attacker, float amount) {
        // Rejects client-side levels, a null category and NaN, infinite, zero or negative amounts
        // before any attack vector is computed.
        if (entity == null || entity.m_9236_().f_46443_ || category == null
                || !Float.isFinite(amount) || amount <= 0.0F) return;
        applyDirectedDamage(entity, category, attackVector(entity, attacker), amount);
    }

    private static void applyDirectedDamage(Entity entity, DroneDamageTypeV2 category,
            Vec3 vector, float amount) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        // Repeats the checks because applyExternalDamage calls this overload directly; entities
        // without a profile take no part damage.
        if (profile == null || entity.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F) return;
        initialize(entity);
        List<DronePhysicalPart> candidates = candidates(profile, category);
        if (candidates.isEmpty()) return;
        // Spreading categories roll several parts: blast rolls 4, fragmentation 3, structural,
        // heat and fire 2, and all others 1.
        int hits = switch (category) {
            case BLAST -> 4;
            case FRAGMENTATION -> 3;
            case STRUCTURAL, HEAT, FIRE -> 2;
            default -> 1;
        };
        double base = DroneDamageMathV2.componentDamage(amount, category) * profile.fragility();
        RandomSource random = entity.m_9236_().f_46441_;
        for (int i = 0; i < hits; i++) {
            DronePhysicalPart part = weightedPart(candidates, vector, random, profile);
            // The first rolled part takes full damage and later rolls take 0.64 each. With a base
            // of 10, blast deals 10 plus three rolls of 6.4, plus the 5.2 structure share added
            // below. The same part can be rolled more than once.
            double multiplier = i == 0 ? 1.0 : 0.64;
            damagePart(entity, part, base * multiplier, true);
            // Only the first roll of a kinetic or fragmentation hit can ignite, and it passes the
            // raw amount rather than the scaled one.
            if (i == 0 && (category == DroneDamageTypeV2.KINETIC || category == DroneDamageTypeV2.FRAGMENTATION)) {
                DroneDamageSystemV2.tryIgnite(entity, part.key(), amount);
            }
        }
        if (category == DroneDamageTypeV2.BLAST) {
            damagePart(entity, DronePhysicalPart.STRUCTURE, base * 0.52, true);
        } else if (category == DroneDamageTypeV2.ELECTRICAL) {
            // Electrical damage also reaches the flight controller at 0.78 of base with detachment
            // disabled, so it can wear that part down but never knock it off.
            damagePart(entity, DronePhysicalPart.FLIGHT_CONTROLLER, base * 0.78, false);
        }
    }

    public static void applyFocusedDamage(Entity entity, DronePhysicalPart part, double amount, boolean allowDetach) {
        // Unlike the directed path, this skips the amount check; damagePart later drops amounts of
        // zero or less and parts the profile lacks.
        if (entity == null || entity.m_9236_().f_46443_) return;
        initialize(entity);
        damagePart(entity, part, amount, allowDetach);
    }

    public static void applyLocalizedPartDamage(Entity entity, String id, double amount) {
        // Ids that match a DronePhysicalPart key go through the focused path. Other ids, such as
        // finer control-surface ids, go straight to the runtime below with detachment allowed.
        for (DronePhysicalPart part : DronePhysicalPart.values()) {
            if (part.key().equals(id)) { applyFocusedDamage(entity, part, amount, true); return; }
        }
        if (entity.m_9236_().f_46443_) return;
        DroneBreakablePartState.DamageResult result = DroneBreakablePartsRuntime.damage(entity, id, amount, true);
        // Reacts to any newly detached id, not just the requested one. The effect is placed at the
        // left wing when the id starts with "left" and at the right wing otherwise.
        if (result != null && !result.newlyDetachedPartIds().isEmpty()) {
            if (entity instanceof FP1Entity fp1) FP1VisualDebrisSpawner.spawnControlSurface(fp1, id);
            playDetachmentEffect(entity, id.startsWith("left") ? DronePhysicalPart.LEFT_WING
                    : DronePhysicalPart.RIGHT_WING);
        }
    }

    /** Landing contact hits the landing gear first; other impacts hit a random structural part. The frame always takes a share. */
    public static void applyImpactDamage(Entity entity, double impactSpeed, boolean groundContact) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        // Speeds of 0.38 or less are ignored. The smallest accepted speed therefore yields (0.38 -
        // 0.34) * 17 = 0.68 rather than zero.
        if (profile == null || entity.m_9236_().f_46443_ || impactSpeed <= 0.38) return;
        initialize(entity);
        // Linear ramp clamped to 0..18. Speed 0.5 gives 0.16 * 17 = 2.72, and speed 1.5 gives
        // 19.72, which is capped at 18.
        double localizedAmount = Mth.m_14008_((impactSpeed - 0.34) * 17.0, 0.0, 18.0);
        double base = DroneDamageMathV2.componentDamage(localizedAmount, DroneDamageTypeV2.STRUCTURAL)
                * profile.fragility();
        if (groundContact && profile.has(DronePhysicalPart.LANDING_GEAR)) {
            damagePart(entity, DronePhysicalPart.LANDING_GEAR, base * 1.12, true);
        } else {
            List<DronePhysicalPart> outer = candidates(profile, DroneDamageTypeV2.STRUCTURAL);
            if (!outer.isEmpty()) {
                // Picks a structural candidate uniformly, with no direction weighting, because
                // impacts carry no attacker vector.
                DronePhysicalPart part = outer.get(entity.m_9236_().f_46441_.m_188503_(outer.size()));
                damagePart(entity, part, base, true);
            }
        }
        // The structure share is always applied with detachment off, so impacts alone never detach
        // the frame through this call.
        damagePart(entity, DronePhysicalPart.STRUCTURE, base * 0.62, false);
    }

    public static void tick(Entity entity) {
        // Runs on a server level only, once every 6 ticks. Adding the entity id staggers drones so
        // they do not all emit on the same tick.
        if (entity == null || entity.m_9236_().f_46443_
                || !(entity.m_9236_() instanceof ServerLevel level)
                || (entity.f_19797_ + entity.m_19879_()) % 6 != 0) return;
        DroneBreakablePartProfile profile = DroneBreakablePartsAccess.profile(entity);
        if (profile == null) return;
        int emitted = 0;
        for (DroneBreakablePartDefinition part : profile.parts()) {
            float condition = DroneBreakablePartsAccess.condition(entity, part.id());
            // Only parts at or below 0.65 condition that are still attached produce effects.
            if (condition > 0.65F || DroneBreakablePartsAccess.isDetached(entity, part.id())) continue;
            boolean powered = switch (part.kind()) {
                case ENGINE, MOTOR, BATTERY, POWER_BUS, FLIGHT_CONTROLLER -> true; default -> false;
            };
            // Places the emitter at mid-height, offset sideways by side sign times 0.35 of width.
            // Engines sit 0.3 of width behind centre; other parts sit forward or back by station
            // sign times 0.25 of width.
            Vec3 forward = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
            double yaw = Math.toRadians(entity.m_146908_());
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            Vec3 point = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0)
                    .m_82549_(right.m_82490_(part.side().sign() * entity.m_20205_() * 0.35))
                    .m_82549_(forward.m_82490_(part.kind() == DronePartKind.ENGINE ? -entity.m_20205_() * 0.3
                            : part.station().sign() * entity.m_20205_() * 0.25));
            // Powered parts smoke, heavier below 0.25, and add a second particle below 0.35 on
            // every third pass; unpowered parts emit only below 0.30 while moving.
            if (powered) {
                level.m_8767_(condition < 0.25F ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                        point.f_82479_, point.f_82480_, point.f_82481_, condition < 0.25F ? 3 : 1, 0.08, 0.06, 0.08, 0.015);
                // The pass index ((tick + id) / 6) % 3 is zero every third run, so this extra
                // burst appears every 18 ticks.
                if (condition < 0.35F && ((entity.f_19797_ + entity.m_19879_()) / 6) % 3 == 0)
                    level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.07, 0.04, 0.07, 0.1);
            } else if (condition < 0.30F && entity.m_20184_().m_82556_() > 0.08) {
                level.m_8767_(ParticleTypes.f_123759_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.06, 0.03, 0.06, 0.006);
            }
            // At most two parts are handled per pass. The counter also counts unpowered parts that
            // emitted nothing, so they can use up the budget.
            if (++emitted >= 2) break;
        }
    }

    public static float condition(Entity entity, DronePhysicalPart part) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        // Parts the profile lacks, a null part and entities without a profile all read as fully
        // intact (1.0).
        return profile == null || part == null || !profile.has(part) ? 1.0F
                : DroneBreakablePartsRuntime.condition(entity, part.key());
    }

    public static boolean isDetached(Entity entity, DronePhysicalPart part) {
        if (entity == null || part == null) return false;
        // Client-side levels have no runtime state to read, so they ask the entity through
        // DronePhysicalDamageCarrier. Entities that do not implement it report not detached.
        if (entity.m_9236_().f_46443_) return entity instanceof DronePhysicalDamageCarrier carrier
                && carrier.isPhysicalPartDetached(part);
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        return profile != null && profile.has(part)
                && DroneBreakablePartsRuntime.isDetached(entity, part.key());
    }

    /** Lowest authority across the given parts; any detached part gives zero. */
    public static double authority(Entity entity, DronePhysicalPart... parts) {
        // With no parts passed, the result is 1.0. Any detached part short-circuits to 0.0;
        // otherwise the weakest part's authority wins.
        double value = 1.0;
        for (DronePhysicalPart part : parts) {
            if (isDetached(entity, part)) return 0.0;
            value = Math.min(value, DroneDamageMathV2.authority(condition(entity, part), 0.0));
        }
        return Mth.m_14008_(value, 0.0, 1.0);
    }

    public static double rotorAuthority(Entity entity, DronePhysicalPart arm, DronePhysicalPart motor,
            DronePhysicalPart propeller) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        if (profile == null) return 1.0;
        // Chain members the profile lacks are skipped, so a drone with none of the three parts
        // gets full authority from the empty call.
        List<DronePhysicalPart> chain = new ArrayList<>(3);
        if (profile.has(arm)) chain.add(arm);
        if (profile.has(motor)) chain.add(motor);
        if (profile.has(propeller)) chain.add(propeller);
        return authority(entity, chain.toArray(DronePhysicalPart[]::new));
    }

    public static double fixedWingSurfaceAuthority(Entity entity, DronePhysicalPart wing, DronePhysicalPart boom) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        if (profile == null) return 1.0;
        // A missing boom is left out instead of being read as intact, so only the wing decides
        // authority then.
        return profile.has(boom) ? authority(entity, wing, boom) : authority(entity, wing);
    }

    public static double controlAuthority(Entity entity) {
        // Control depends on both the frame and the flight controller; the weaker of the two
        // limits it.
        return authority(entity, DronePhysicalPart.STRUCTURE, DronePhysicalPart.FLIGHT_CONTROLLER);
    }

    /** Repairs the part in the worst condition through the runtime part state. */
    public static boolean repairMostDamaged(Entity entity, double amount) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        if (profile == null || amount <= 0.0) return false;
        initialize(entity);
        // Scans every part in the profile and chooses the lowest condition; if conditions tie, the
        // min search keeps the earlier part in the profile's order.
        DronePhysicalPart worst = profile.parts().stream()
                .min(Comparator.comparingDouble(part -> condition(entity, part))).orElse(null);
        // Condition 0.999 or above counts as fully repaired, so nothing is spent and false is
        // returned.
        if (worst == null || condition(entity, worst) >= 0.999F) return false;
        DroneBreakablePartState.RepairResult result = DroneBreakablePartsRuntime.repair(
                entity, worst.key(), amount, REATTACH_THRESHOLD);
        // Success means the condition actually rose, not only that the runtime returned a result.
        return result != null && result.conditionAfter() > result.conditionBefore();
    }

    private static void damagePart(Entity entity, DronePhysicalPart part, double amount, boolean allowDetach) {
        DronePhysicalProfile profile = DronePhysicalProfile.resolve(entity);
        if (profile == null || part == null || !profile.has(part) || amount <= 0.0) return;
        // Detachment is read before damaging, so a part that was already off does not spawn debris
        // or effects again.
        boolean wasDetached = isDetached(entity, part);
        DroneBreakablePartState.DamageResult result = DroneBreakablePartsRuntime.damage(
                entity, part.key(), amount, allowDetach);
        // Only this part's own detachment triggers effects, even if the runtime reports other
        // newly detached ids.
        if (result != null && !wasDetached && result.newlyDetachedPartIds().contains(part.key())) afterDetached(entity, part);
    }

    private static void afterDetached(Entity entity, DronePhysicalPart part) {
        if (entity instanceof FP1Entity fp1) FP1VisualDebrisSpawner.spawn(fp1, part);
        playDetachmentEffect(entity, part);
    }

    /** Parts a damage type can reach; falls back to every part of the profile. */
    private static List<DronePhysicalPart> candidates(DronePhysicalProfile profile, DroneDamageTypeV2 category) {
        // Only parts present in the profile are added, in the listed order; weightedPart relies on
        // that order when weights tie.
        List<DronePhysicalPart> out = new ArrayList<>();
        switch (category) {
            case KINETIC, FRAGMENTATION -> add(out, profile, DronePhysicalPart.STRUCTURE,
                    DronePhysicalPart.LEFT_WING, DronePhysicalPart.RIGHT_WING, DronePhysicalPart.TAIL,
                    DronePhysicalPart.CAMERA, DronePhysicalPart.BATTERY,
                    DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_RIGHT,
                    DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.ARM_REAR_RIGHT,
                    DronePhysicalPart.ARM_MIDDLE_LEFT, DronePhysicalPart.ARM_MIDDLE_RIGHT,
                    DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_RIGHT,
                    DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_RIGHT,
                    DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.MOTOR_MIDDLE_RIGHT,
                    DronePhysicalPart.ENGINE, DronePhysicalPart.PROPELLER_FRONT_LEFT,
                    DronePhysicalPart.PROPELLER_FRONT_RIGHT, DronePhysicalPart.PROPELLER_REAR_LEFT,
                    DronePhysicalPart.PROPELLER_REAR_RIGHT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
                    DronePhysicalPart.PROPELLER_MIDDLE_RIGHT);
            case BLAST, STRUCTURAL -> add(out, profile, DronePhysicalPart.STRUCTURE,
                    DronePhysicalPart.LEFT_WING, DronePhysicalPart.RIGHT_WING, DronePhysicalPart.TAIL,
                    DronePhysicalPart.LANDING_GEAR, DronePhysicalPart.PAYLOAD_MOUNT,
                    DronePhysicalPart.LEFT_BOOM, DronePhysicalPart.RIGHT_BOOM,
                    DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.ARM_FRONT_RIGHT,
                    DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.ARM_REAR_RIGHT,
                    DronePhysicalPart.ARM_MIDDLE_LEFT, DronePhysicalPart.ARM_MIDDLE_RIGHT);
            case FIRE, HEAT -> add(out, profile, DronePhysicalPart.BATTERY, DronePhysicalPart.STRUCTURE,
                    DronePhysicalPart.MOTOR_FRONT_LEFT,
                    DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.MOTOR_REAR_LEFT,
                    DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.MOTOR_MIDDLE_LEFT,
                    DronePhysicalPart.MOTOR_MIDDLE_RIGHT, DronePhysicalPart.ENGINE);
            case ELECTRICAL, WATER -> add(out, profile, DronePhysicalPart.FLIGHT_CONTROLLER,
                    DronePhysicalPart.CAMERA, DronePhysicalPart.BATTERY, DronePhysicalPart.STRUCTURE);
            // Categories not listed here add nothing, which sends them to the whole-profile
            // fallback below.
            default -> {}
        }
        if (out.isEmpty()) out.addAll(profile.parts());
        return out;
    }

    private static void add(List<DronePhysicalPart> out, DronePhysicalProfile profile,
                            DronePhysicalPart... parts) {
        for (DronePhysicalPart part : parts) if (profile.has(part)) out.add(part);
    }

    private static DronePhysicalPart weightedPart(List<DronePhysicalPart> candidates, Vec3 vector,
            RandomSource random, DronePhysicalProfile profile) {
        double[] weights = new double[candidates.size()];
        double total = 0.0;
        // Weights come from the universal part definition for each legacy key, using the
        // horizontal components x (right) and z (forward) of the attack vector.
        DroneBreakablePartProfile universalProfile = DroneBreakablePartProfiles.forLegacyProfile(profile);
        for (int i = 0; i < candidates.size(); i++) {
            DronePhysicalPart part = candidates.get(i);
            DroneBreakablePartDefinition definition = universalProfile.part(part.key());
            double weight = DroneBreakablePartHitLocalization.weight(
                    definition, vector.f_82479_, vector.f_82481_);
            int hitSide = DroneDamageSideLocalizationMath.hitSide(vector.f_82479_);
            int partSide = definition.side().sign();
            // On FP-1, Geran-2, Geran-3 and UJ-25 profiles, a side part gets zero weight when
            // allowsFp1PartSide rejects it for the hit side. Centred parts or a hit with no side
            // skip this filter.
            if (isHeavyStrikeFixedWingProfile(profile) && partSide != 0 && hitSide != 0
                    && !DroneDamageSideLocalizationMath.allowsFp1PartSide(hitSide, partSide)) {
                weight = 0.0;
            }
            weights[i] = weight;
            total += weight;
        }
        // Roulette pick. With weights [1, 3] and a roll of 0.5, cursor 2 passes the first part (1
        // left) and lands on the second (-2). The small floor keeps an all-zero total from
        // collapsing the range.
        double cursor = random.m_188500_() * Math.max(total, 0.000001);
        for (int i = 0; i < candidates.size(); i++) {
            cursor -= weights[i];
            if (cursor <= 0.0) return candidates.get(i);
        }
        // Reached when every remaining weight is zero or rounding leaves the cursor positive; the
        // last candidate is taken.
        return candidates.get(candidates.size() - 1);
    }

    static Vec3 attackVector(Entity entity, DamageSource source) {
        Entity attacker = null;
        if (source != null) {
            attacker = source.m_7640_();
            // Prefers the m_7640_ entity. It falls back to m_7639_ when that is missing or is the
            // damaged drone itself, as with self-inflicted sources.
            if (attacker == null || attacker == entity) attacker = source.m_7639_();
        }
        return attackVector(entity, attacker);
    }

    public static Vec3 attackVector(Entity entity, Entity attacker) {
        // A zero vector means no direction, which weightedPart and hitSide receive as a centred
        // hit.
        if (entity == null || attacker == null || attacker == entity) return Vec3.f_82478_;
        Vec3 relative = attacker.m_20182_().m_82546_(entity.m_20182_());
        if (relative.m_82556_() < 1.0E-8) return Vec3.f_82478_;
        double yaw = Math.toRadians(entity.m_146908_());
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Projects the attacker offset onto the drone's yaw frame: x along right, y unchanged, z
        // along forward, then normalizes. At yaw 0, right is (-1,0,0) and forward is (0,0,1), so
        // an attacker 2 blocks along +z maps to (0,0,1), directly ahead.
        return new Vec3(relative.m_82526_(right), relative.f_82480_, relative.m_82526_(forward)).m_82541_();
    }

    private static boolean isHeavyStrikeFixedWingProfile(DronePhysicalProfile profile) {
        return profile == DronePhysicalProfile.FP_1
                || profile == DronePhysicalProfile.GERAN_2
                || profile == DronePhysicalProfile.GERAN_3
                || profile == DronePhysicalProfile.UJ_25;
    }

    private static void playDetachmentEffect(Entity entity, DronePhysicalPart part) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Effects play at the part's rough location on the body, not at the entity origin.
        Vec3 point = partOrigin(entity, part);
        level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                12, 0.18, 0.12, 0.18, 0.24);
        level.m_8767_(ParticleTypes.f_123759_, point.f_82479_, point.f_82480_, point.f_82481_,
                7, 0.14, 0.10, 0.14, 0.08);
        level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                5, 0.12, 0.08, 0.12, 0.16);
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12058_,
                SoundSource.NEUTRAL, 0.72F, 1.25F + level.f_46441_.m_188501_() * 0.2F);
    }

    private static Vec3 partOrigin(Entity entity, DronePhysicalPart part) {
        DronePhysicalProfile legacyProfile = DronePhysicalProfile.resolve(entity);
        DroneBreakablePartProfile universalProfile = DroneBreakablePartProfiles.forLegacyProfile(legacyProfile);
        // Parts with no definition, or entities with no universal profile, fall back to the centre
        // at 0.52 of entity height.
        DroneBreakablePartDefinition definition = universalProfile == null ? null : universalProfile.part(part.key());
        int side = definition == null ? 0 : definition.side().sign();
        int station = definition == null ? 0 : definition.station().sign();
        // Minimum offsets of 0.20 sideways and 0.18 lengthwise keep small drones from stacking
        // effects on the centre. For example, width 1.0 gives 0.42 and 0.30.
        double lateral = side * Math.max(0.20, entity.m_20205_() * 0.42);
        double forward = station * Math.max(0.18, entity.m_20205_() * 0.30);
        double yaw = Math.toRadians(entity.m_146908_());
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 front = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.52, 0.0)
                .m_82549_(right.m_82490_(lateral)).m_82549_(front.m_82490_(forward));
    }
}
