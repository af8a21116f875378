/*
 * Turns hits and impacts on an Alexa Spatium into damage on one breakable part, and reads the
 * resulting part and component conditions back as authorities for flight, payload and camera.
 * External and impact damage pick a part, scale a damage fraction and hand it to
 * DroneBreakablePartsRuntime.damage, spawning debris for each part it reports as newly detached.
 * The authority readers combine part(), the breakable-part authority, with component(), the V2
 * component authority, usually by taking the weaker physical input and multiplying by the
 * component. tick polls those authorities and flips the aircraft to crashed, after which
 * propulsion and control read zero.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import java.util.List;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartDefinition;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartHitLocalization;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfile;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartProfiles;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartState;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneLocalizedHit;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25DamageResponseMath;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage response of the Alexa Spatium over its breakable parts (DroneBreakablePartProfiles
 * .ALEXA_SPATIUM) and its V2 components. The jet response rules are shared with the UJ-25.
 */
public final class AlexaSpatiumDamageController {
    /**
     * Part ids shared by tick, the damage paths and the authority readers; each must name a part
     * in the ALEXA_SPATIUM profile for its authority to reflect that part's damage.
     */
    private static final String STRUCTURE = "structure";
    private static final String LEFT_WING = "left_wing";
    private static final String RIGHT_WING = "right_wing";
    private static final String TAIL = "tail";
    private static final String ENGINE = "engine";
    private static final String CAMERA = "camera";
    private static final String FLIGHT_CONTROLLER = "flight_controller";
    private static final String PAYLOAD_MOUNT = "payload_mount";
    /** A surface below this authority breaks off when the airframe fails. */
    private static final double BREAK_OFF_AUTHORITY = 0.055D;

    private AlexaSpatiumDamageController() {
    }

    /**
     * Only a released, not yet crashed aircraft is checked. On the catastrophic transition the
     * crash flag is set and the failed surfaces break off as visual debris.
     */
    public static void tick(AlexaSpatiumEntity aircraft) {
        // Nothing happens for a null or removed aircraft, or when the level's f_46443_ flag is
        // set.
        if (aircraft == null || aircraft.m_9236_().f_46443_ || aircraft.m_213877_()) {
            return;
        }
        // The isCrashed test makes this a one-time transition: once setCrashed(true) runs, later
        // ticks stop here, so this method breaks surfaces off at most once per crash.
        if (!aircraft.isFlightReleased() || aircraft.isCrashed() || !isCatastrophicDamageState(aircraft)) {
            return;
        }
        aircraft.setCrashed(true);
        // Only these three surfaces can break off here, and the test reads the bare part
        // authority, not surfaceAuthority, so an intact wing on a failed structure stays on.
        // Example: a left wing part at 0.04 detaches, one at 0.06 does not.
        for (String part : new String[]{LEFT_WING, RIGHT_WING, TAIL}) {
            if (part(aircraft, part) < BREAK_OFF_AUTHORITY) {
                spawnDebris(aircraft, DroneBreakablePartsRuntime.detach(aircraft, part));
            }
        }
    }

    public static boolean isCatastrophicDamageState(AlexaSpatiumEntity aircraft) {
        return aircraft != null && UJ25DamageResponseMath.catastrophic(
                leftWingAuthority(aircraft), rightWingAuthority(aircraft), structureAuthority(aircraft));
    }

    /** A crashed aircraft has no propulsion. */
    public static double propulsionAuthority(AlexaSpatiumEntity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) {
            return 0.0D;
        }
        // Physical input is the weaker of the structure and engine parts; of the propulsion
        // components only PROPULSION_LEFT is read, alongside the power bus.
        return UJ25DamageResponseMath.propulsionAuthority(
                Math.min(part(aircraft, STRUCTURE), part(aircraft, ENGINE)),
                component(aircraft, DroneComponentV2.PROPULSION_LEFT),
                component(aircraft, DroneComponentV2.POWER_BUS));
    }

    public static double controlAuthority(AlexaSpatiumEntity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) {
            return 0.0D;
        }
        // The electronic side is limited by the weaker of flight controller and control link.
        double electronic = Math.min(
                component(aircraft, DroneComponentV2.FLIGHT_CONTROLLER),
                component(aircraft, DroneComponentV2.CONTROL_LINK));
        // Physical input is the weaker of the structure and flight-controller parts; the three
        // surface authorities go to UJ25DamageResponseMath as separate values.
        return UJ25DamageResponseMath.controlAuthority(
                Math.min(part(aircraft, STRUCTURE), part(aircraft, FLIGHT_CONTROLLER)),
                electronic,
                tailAuthority(aircraft),
                leftWingAuthority(aircraft),
                rightWingAuthority(aircraft));
    }

    /** Not gated on the crash flag, so a crashed aircraft keeps its payload authority. */
    public static double payloadAuthority(AlexaSpatiumEntity aircraft) {
        if (aircraft == null) {
            return 0.0D;
        }
        // Each side takes its weaker input and the two are multiplied: 0.8 physical and 0.5
        // electronic give 0.4.
        double physical = Math.min(part(aircraft, STRUCTURE), part(aircraft, PAYLOAD_MOUNT));
        double electronic = Math.min(
                component(aircraft, DroneComponentV2.PAYLOAD_MOUNT),
                component(aircraft, DroneComponentV2.WARHEAD));
        return Mth.m_14008_(physical * electronic, 0.0D, 1.0D);
    }

    public static double cameraAuthority(AlexaSpatiumEntity aircraft) {
        if (aircraft == null) {
            return 0.0D;
        }
        return Mth.m_14008_(part(aircraft, CAMERA) * component(aircraft, DroneComponentV2.CAMERA), 0.0D, 1.0D);
    }

    public static double leftWingAuthority(AlexaSpatiumEntity aircraft) {
        return surfaceAuthority(aircraft, LEFT_WING, DroneComponentV2.LEFT_LIFT_SURFACE);
    }

    public static double rightWingAuthority(AlexaSpatiumEntity aircraft) {
        return surfaceAuthority(aircraft, RIGHT_WING, DroneComponentV2.RIGHT_LIFT_SURFACE);
    }

    public static double tailAuthority(AlexaSpatiumEntity aircraft) {
        return surfaceAuthority(aircraft, TAIL, DroneComponentV2.TAIL);
    }

    public static double structureAuthority(AlexaSpatiumEntity aircraft) {
        return Mth.m_14008_(part(aircraft, STRUCTURE) * component(aircraft, DroneComponentV2.STRUCTURE), 0.0D, 1.0D);
    }

    public static FlightAdjustment adjustFlight(AlexaSpatiumEntity aircraft, Vec3 velocity, Vec3 angularRates) {
        // Null or non-finite vectors become Vec3.f_82478_ first, so even a null aircraft returns
        // usable vectors.
        Vec3 safeVelocity = finite(velocity);
        Vec3 safeRates = finite(angularRates);
        if (aircraft == null) {
            return new FlightAdjustment(safeVelocity, safeRates);
        }
        // The entity id term keeps the disturbances of different aircraft out of phase.
        double phase = (aircraft.f_19797_ + aircraft.m_19879_() * 13L) * 0.17D;
        // Phase example: f_19797_ at 100 and m_19879_ at 2 give (100 + 26) × 0.17 = 21.42.
        UJ25DamageResponseMath.Adjustment adjusted = UJ25DamageResponseMath.adjustFlight(
                safeVelocity, safeRates,
                leftWingAuthority(aircraft), rightWingAuthority(aircraft),
                tailAuthority(aircraft), structureAuthority(aircraft), phase);
        return new FlightAdjustment(adjusted.velocity(), adjusted.angularRates());
    }

    /**
     * A kinetic hit that localizes to a named part damages only that part; every other hit is
     * spread over the profile's candidates by attack direction.
     */
    public static void applyExternalDamage(AlexaSpatiumEntity aircraft, DamageSource source, float incomingDamage) {
        if (aircraft == null || aircraft.m_9236_().f_46443_ || incomingDamage <= 0.0F) {
            return;
        }
        DroneDamageTypeV2 type = DroneDamageSystemV2.classify(source);
        String hitPart = DroneLocalizedHit.damagePart(aircraft, source);
        // A kinetic hit on a localized part uses 4.5% of the damage as its fraction, capped at
        // 0.5: 6 damage gives 0.27, 12 gives 0.5 instead of 0.54. Other damage types ignore a
        // localized part even when one is found.
        if (hitPart != null && type == DroneDamageTypeV2.KINETIC) {
            damagePart(aircraft, hitPart, Math.min(0.50D, incomingDamage * 0.045D));
            return;
        }
        // The first source entity is preferred; when it is missing or is the aircraft itself, the
        // source's other entity is used instead, and a null attacker is still passed to
        // attackVector.
        Entity attacker = source == null ? null : source.m_7640_();
        if (attacker == null || attacker == aircraft) {
            attacker = source == null ? null : source.m_7639_();
        }
        Vec3 attack = DronePhysicalDamageSystem.attackVector(aircraft, attacker);
        applyLocalized(aircraft, type, attack.f_82479_, attack.f_82481_, incomingDamage);
    }

    /** Impacts at or below 0.18 blocks per tick do nothing; damage is 4.2 per block per tick. */
    public static void applyImpactDamage(AlexaSpatiumEntity aircraft, double speedBlocksPerTick, boolean undersideImpact) {
        if (aircraft == null || aircraft.m_9236_().f_46443_ || speedBlocksPerTick <= 0.18D) {
            return;
        }
        // An underside impact has no sideways bias; otherwise the right offset is a random draw
        // minus 0.5, and forward is +0.65 or -0.65 by the sign of m_20184_() dotted with the
        // camera forward vector. Example: 0.5 blocks per tick deals 2.1.
        double right = undersideImpact ? 0.0D : aircraft.m_9236_().f_46441_.m_188500_() - 0.5D;
        double forward = aircraft.m_20184_().m_82526_(aircraft.getCameraForwardVector()) >= 0.0D ? 0.65D : -0.65D;
        applyLocalized(aircraft, DroneDamageTypeV2.STRUCTURAL, right, forward, (float) (speedBlocksPerTick * 4.2D));
    }

    private static void applyLocalized(AlexaSpatiumEntity aircraft, DroneDamageTypeV2 type,
                                       double right, double forward, float incomingDamage) {
        DroneBreakablePartProfile profile = DroneBreakablePartProfiles.ALEXA_SPATIUM;
        List<DroneBreakablePartDefinition> candidates = profile.damageCandidates(type);
        if (candidates.isEmpty()) {
            return;
        }
        DroneBreakablePartDefinition selected = weightedCandidate(candidates, right, forward, aircraft.m_9236_().f_46441_);
        // The fraction is 5.5% of the damage, floored at 0.012, times the profile's fragility,
        // capped at 0.72. Example: 2.1 damage at fragility 1.0 gives 0.1155; 0.1 damage gets the
        // 0.012 floor.
        double fraction = Math.min(0.72D, Math.max(0.012D, incomingDamage * 0.055D) * profile.fragility());
        damagePart(aircraft, selected.id(), fraction);
    }

    private static void damagePart(AlexaSpatiumEntity aircraft, String partId, double fraction) {
        // A null result spawns nothing; otherwise each id in newlyDetachedPartIds gets one debris
        // spawn.
        DroneBreakablePartState.DamageResult result = DroneBreakablePartsRuntime.damage(aircraft, partId, fraction, true);
        if (result != null) {
            spawnDebris(aircraft, result.newlyDetachedPartIds());
        }
    }

    private static void spawnDebris(AlexaSpatiumEntity aircraft, Set<String> detachedPartIds) {
        for (String id : detachedPartIds) {
            AlexaSpatiumVisualDebrisSpawner.spawn(aircraft, id);
        }
    }

    /** Roulette selection weighted by hit localization; the list is never empty here. */
    private static DroneBreakablePartDefinition weightedCandidate(List<DroneBreakablePartDefinition> candidates,
                                                                  double right, double forward, RandomSource random) {
        // Example with weights 1 and 3: total 4, a draw of 0.5 sets the cursor to 2, which is 1
        // after the first candidate and -2 after the second, so the second wins. The 1e-6 floor
        // handles an all-zero total, and the last candidate is returned when rounding leaves the
        // cursor above zero.
        double total = 0.0D;
        for (DroneBreakablePartDefinition candidate : candidates) {
            total += DroneBreakablePartHitLocalization.weight(candidate, right, forward);
        }
        double cursor = random.m_188500_() * Math.max(total, 1.0e-6D);
        for (DroneBreakablePartDefinition candidate : candidates) {
            cursor -= DroneBreakablePartHitLocalization.weight(candidate, right, forward);
            if (cursor <= 0.0D) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /** Every surface is also limited by the structure. */
    private static double surfaceAuthority(AlexaSpatiumEntity aircraft, String partId, DroneComponentV2 component) {
        if (aircraft == null) {
            return 0.0D;
        }
        // Example: structure 0.6, wing 0.9 and component 0.5 give min(0.6, 0.9) × 0.5 = 0.3.
        return Mth.m_14008_(Math.min(part(aircraft, STRUCTURE), part(aircraft, partId))
                * component(aircraft, component), 0.0D, 1.0D);
    }

    private static double part(AlexaSpatiumEntity aircraft, String partId) {
        return DroneBreakablePartsRuntime.authority(aircraft, partId, 0.0D);
    }

    private static double component(AlexaSpatiumEntity aircraft, DroneComponentV2 component) {
        return DroneDamageMathV2.authority(DroneDamageSystemV2.condition(aircraft, component), 0.0D);
    }

    private static Vec3 finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    public record FlightAdjustment(Vec3 velocity, Vec3 angularRates) {
    }
}
