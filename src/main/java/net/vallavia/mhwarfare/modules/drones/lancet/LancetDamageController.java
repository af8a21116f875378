/*
 * Converts incoming damage into fractional wear on the Lancet's breakable parts, and only on the
 * server. Combat hits enter through applyExternalDamage and crashes through applyImpactDamage. A
 * kinetic hit that the localizer ties to a named part damages that part directly. Any other hit is
 * reduced to a right/forward direction, which applyLocalized uses to draw one part by weighted
 * chance from the Lancet profile's candidates for the damage type. When a hit newly detaches
 * parts, it triggers one particle burst and one sound through playDetachmentPresentation.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartDefinition;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartHitLocalization;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfile;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfiles;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartState;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Routes incoming combat and impact damage to the Lancet's breakable parts.
 */
public final class LancetDamageController {
    private LancetDamageController() { }

    /**
     * Delegates to the shared parts runtime, which every damage call in this class also goes
     * through.
     */
    public static void initialize(LancetEntity drone) { DroneBreakablePartsRuntime.initialize(drone); }

    public static void applyExternalDamage(LancetEntity drone, DamageSource source, float incomingDamage) {
        // Nothing happens on the client side or for zero or negative damage, so part state changes
        // only on the server.
        if (drone.m_9236_().f_46443_ || incomingDamage <= 0f) return;
        String hitPart = DroneLocalizedHit.damagePart(drone, source);
        // A kinetic hit on a localized part skips the weighted draw. That part takes damage times
        // 0.045, capped at 0.50, so 8 damage gives 0.36 and anything above about 11.1 gives 0.50.
        if (hitPart != null && DroneDamageSystemV2.classify(source) == DroneDamageTypeV2.KINETIC) {
            DroneBreakablePartState.DamageResult hitResult =
                    DroneBreakablePartsRuntime.damage(drone, hitPart, Math.min(0.50, incomingDamage * 0.045), true);
            if (hitResult != null && !hitResult.newlyDetachedPartIds().isEmpty()) {
                playDetachmentPresentation(drone, hitResult.newlyDetachedPartIds().size());
            }
            // Returning here keeps the same hit from being applied a second time through
            // applyLocalized.
            return;
        }
        DroneDamageTypeV2 type = DroneDamageSystemV2.classify(source);
        // The source's direct entity is preferred; if it is missing or is the drone itself, the
        // causing entity is used instead, and a null source leaves both null.
        Entity directAttacker = source == null ? null : source.m_7640_();
        if (directAttacker == null || directAttacker == drone) {
            directAttacker = source == null ? null : source.m_7639_();
        }
        Vec3 attack = DronePhysicalDamageSystem.attackVector(drone, directAttacker);
        // Only the x and z components of the attack vector are passed on, as the right and forward
        // offsets.
        applyLocalized(drone, type, attack.f_82479_, attack.f_82481_, incomingDamage);
    }

    public static void applyImpactDamage(LancetEntity drone, double speedBlocksPerTick, boolean undersideImpact) {
        // Speeds of 0.18 blocks per tick or less cause no damage.
        if (drone.m_9236_().f_46443_ || speedBlocksPerTick <= 0.18) return;
        // An underside impact is centred sideways; any other impact gets a random lateral offset
        // in [-0.5, 0.5) to spread the hit.
        double right = undersideImpact ? 0.0 : drone.m_9236_().f_46441_.m_188500_() - 0.5;
        double forwardLoad = drone.m_20184_().m_82526_(drone.getCameraForwardVector());
        // The sign of the motion along the camera forward vector picks the front (0.65) or the
        // back (-0.65) of the frame.
        double forward = forwardLoad >= 0.0 ? 0.65 : -0.65;
        // Damage scales linearly with speed, so 0.5 blocks per tick gives 2.1.
        applyLocalized(drone, DroneDamageTypeV2.STRUCTURAL, right, forward, (float) (speedBlocksPerTick * 4.2));
    }

    private static void applyLocalized(LancetEntity drone, DroneDamageTypeV2 type,
                                       double right, double forward, float incomingDamage) {
        DroneBreakablePartProfile profile = DroneBreakablePartProfiles.LANCET;
        List<DroneBreakablePartDefinition> candidates = profile.damageCandidates(type);
        // A damage type with no candidate parts leaves the drone untouched.
        if (candidates.isEmpty()) return;
        var random = drone.m_9236_().f_46441_;
        DroneBreakablePartDefinition selected =
                weightedCandidate(candidates, right, forward, random);
        // The fraction is damage times 0.055, raised to at least 0.012, then scaled by the
        // profile's fragility and capped at 0.72. With fragility 1, 10 damage gives 0.55 and 0.1
        // damage gives 0.012.
        double fraction = Math.min(0.72, Math.max(0.012, incomingDamage * 0.055) * profile.fragility());
        DroneBreakablePartState.DamageResult result = DroneBreakablePartsRuntime.damage(drone, selected.id(), fraction, true);
        if (result != null && !result.newlyDetachedPartIds().isEmpty()) {
            playDetachmentPresentation(drone, result.newlyDetachedPartIds().size());
        }
    }

    /**
     * Roulette-wheel selection: a random point in [0, total) is walked through the weights in list
     * order. With weights 1 and 3, the total is 4, and a random 0.5 puts the cursor at 2. The
     * cursor stays positive after the first weight and drops to -2 at the second, so the second
     * part is returned. The 1.0e-6 floor keeps the range positive when every weight is zero.
     */
    private static DroneBreakablePartDefinition weightedCandidate(
            List<DroneBreakablePartDefinition> candidates, double right, double forward,
            net.minecraft.util.RandomSource random) {
        double total = 0.0;
        for (DroneBreakablePartDefinition candidate : candidates) {
            total += DroneBreakablePartHitLocalization.weight(candidate, right, forward);
        }
        double cursor = random.m_188500_() * Math.max(total, 1.0e-6);
        for (DroneBreakablePartDefinition candidate : candidates) {
            cursor -= DroneBreakablePartHitLocalization.weight(candidate, right, forward);
            if (cursor <= 0.0) return candidate;
        }
        // Reached when rounding leaves the cursor slightly positive after the last weight, or when
        // every weight is zero and the draw is above zero.
        return candidates.get(candidates.size() - 1);
    }

    private static void playDetachmentPresentation(LancetEntity drone, int detachedCount) {
        if (drone.m_9236_() instanceof ServerLevel serverLevel) {
            // The particle count grows with the number of parts that broke off, so two detached
            // parts give 11.
            serverLevel.m_8767_(ParticleTypes.f_123796_, drone.m_20185_(), drone.m_20186_() + 0.10,
                    drone.m_20189_(), 5 + detachedCount * 3, 0.35, 0.18, 0.35, 0.08);
            serverLevel.m_5594_(null, drone.m_20183_(), SoundEvents.f_12018_,
                    SoundSource.NEUTRAL, 1.0f, 0.72f + randomPitch(serverLevel.f_46441_));
        }
    }

    /**
     * Adds a value in [0, 0.18) to the 0.72 base, so the detachment sound's pitch falls between
     * 0.72 and 0.90.
     */
    private static float randomPitch(net.minecraft.util.RandomSource random) {
        return random.m_188501_() * 0.18f;
    }
}
