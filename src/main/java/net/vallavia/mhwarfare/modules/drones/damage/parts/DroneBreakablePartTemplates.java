/*
 * Builds DroneBreakablePartDefinition values from fixed presets for each kind of drone part. Each
 * preset sets the kind, a side and station (some taken from the caller), whether the part can
 * detach, its detach threshold, the effects it contributes to and the damage types listed for it,
 * then goes through part(). Non-detachable presets pass a threshold of 0. Effect and damage lists
 * are collected into an EnumSet and copied into an immutable set, and custom reaches the same
 * constructor with every field supplied by the caller.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.BLAST;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.ELECTRICAL;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.FIRE;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.FRAGMENTATION;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.HEAT;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.KINETIC;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.STRUCTURAL;
import static net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2.WATER;

import java.util.EnumSet;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageTypeV2;

/**
 * Factories for common breakable part definitions.
 */
public final class DroneBreakablePartTemplates {
    private DroneBreakablePartTemplates() {
    }

    /**
     * Centered and not detachable, it contributes only STRUCTURAL_INTEGRITY and lists HEAT and
     * FIRE along with the impact types.
     */
    public static DroneBreakablePartDefinition structure(String id) {
        return part(id, DronePartKind.STRUCTURE, DronePartSide.CENTER, DronePartStation.CENTER,
                false, 0f, effects(DronePartEffect.STRUCTURAL_INTEGRITY),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, FIRE, STRUCTURAL));
    }

    /**
     * The caller picks the side; this is the only preset contributing LIFT, and
     * DroneBreakablePartState.damage detaches it once condition falls to 0.19 or below.
     */
    public static DroneBreakablePartDefinition wing(String id, DronePartSide side) {
        return part(id, DronePartKind.LIFT_SURFACE, side, DronePartStation.MIDDLE,
                true, 0.19f, effects(DronePartEffect.STRUCTURAL_INTEGRITY, DronePartEffect.LIFT),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Fixed at the rear centre; besides STRUCTURAL_INTEGRITY it contributes CONTROL, which
     * flightController and controlLink also carry.
     */
    public static DroneBreakablePartDefinition tail(String id) {
        return part(id, DronePartKind.TAIL, DronePartSide.CENTER, DronePartStation.REAR,
                true, 0.16f, effects(DronePartEffect.STRUCTURAL_INTEGRITY, DronePartEffect.CONTROL),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Uses the same 0.16 threshold as the tail but contributes only STRUCTURAL_INTEGRITY.
     */
    public static DroneBreakablePartDefinition boom(String id, DronePartSide side) {
        return part(id, DronePartKind.BOOM, side, DronePartStation.MIDDLE,
                true, 0.16f, effects(DronePartEffect.STRUCTURAL_INTEGRITY),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Unlike wing and boom, the caller supplies the station as well as the side.
     */
    public static DroneBreakablePartDefinition arm(String id, DronePartSide side, DronePartStation station) {
        return part(id, DronePartKind.ARM, side, station,
                true, 0.15f, effects(DronePartEffect.STRUCTURAL_INTEGRITY),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * A PROPULSION part whose damage list adds HEAT, FIRE and ELECTRICAL to the impact types.
     */
    public static DroneBreakablePartDefinition motor(String id, DronePartSide side, DronePartStation station) {
        return part(id, DronePartKind.MOTOR, side, station,
                true, 0.12f, effects(DronePartEffect.PROPULSION),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, FIRE, ELECTRICAL));
    }

    /**
     * Centered at the rear; it lists HEAT and FIRE but, unlike motor, not ELECTRICAL.
     */
    public static DroneBreakablePartDefinition engine(String id) {
        return part(id, DronePartKind.ENGINE, DronePartSide.CENTER, DronePartStation.REAR,
                true, 0.11f, effects(DronePartEffect.PROPULSION),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, FIRE));
    }

    /**
     * Its 0.22 threshold is the highest of these presets, so a propeller at 0.2 detaches while a
     * wing at 0.2 stays attached.
     */
    public static DroneBreakablePartDefinition propeller(String id, DronePartSide side, DronePartStation station) {
        return part(id, DronePartKind.PROPELLER, side, station,
                true, 0.22f, effects(DronePartEffect.PROPULSION),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Contributes SIGNAL and lists only KINETIC, FRAGMENTATION and BLAST, the shortest damage list
     * of any preset.
     */
    public static DroneBreakablePartDefinition antenna(String id) {
        return part(id, DronePartKind.ANTENNA, DronePartSide.CENTER, DronePartStation.MIDDLE,
                true, 0.09f, effects(DronePartEffect.SIGNAL),
                damage(KINETIC, FRAGMENTATION, BLAST));
    }

    /**
     * A forward SENSOR part whose list includes WATER and ELECTRICAL as well as HEAT.
     */
    public static DroneBreakablePartDefinition camera(String id) {
        return part(id, DronePartKind.CAMERA, DronePartSide.CENTER, DronePartStation.FRONT,
                true, 0.10f, effects(DronePartEffect.SENSOR),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, WATER, ELECTRICAL));
    }

    /**
     * Same placement, threshold and effect as camera, but its damage list leaves out HEAT.
     */
    public static DroneBreakablePartDefinition gimbal(String id) {
        return part(id, DronePartKind.GIMBAL, DronePartSide.CENTER, DronePartStation.FRONT,
                true, 0.10f, effects(DronePartEffect.SENSOR),
                damage(KINETIC, FRAGMENTATION, BLAST, WATER, ELECTRICAL));
    }

    /**
     * Its 0.055 threshold is the lowest here, so it stays attached until nearly destroyed; its
     * seven damage types are the most of any preset.
     */
    public static DroneBreakablePartDefinition battery(String id) {
        return part(id, DronePartKind.BATTERY, DronePartSide.CENTER, DronePartStation.MIDDLE,
                true, 0.055f, effects(DronePartEffect.POWER),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, FIRE, WATER, ELECTRICAL));
    }

    /**
     * Not detachable, so losing condition only lowers its CONTROL authority without removing the
     * part.
     */
    public static DroneBreakablePartDefinition flightController(String id) {
        return part(id, DronePartKind.FLIGHT_CONTROLLER, DronePartSide.CENTER, DronePartStation.MIDDLE,
                false, 0f, effects(DronePartEffect.CONTROL),
                damage(KINETIC, FRAGMENTATION, BLAST, HEAT, WATER, ELECTRICAL));
    }

    /**
     * Not detachable and carrying both SIGNAL and CONTROL; it is the only preset whose damage list
     * omits KINETIC and FRAGMENTATION.
     */
    public static DroneBreakablePartDefinition controlLink(String id) {
        return part(id, DronePartKind.CONTROL_LINK, DronePartSide.CENTER, DronePartStation.MIDDLE,
                false, 0f, effects(DronePartEffect.SIGNAL, DronePartEffect.CONTROL),
                damage(BLAST, HEAT, WATER, ELECTRICAL));
    }

    /**
     * Contributes PAYLOAD, detaching at 0.10 like the camera and gimbal.
     */
    public static DroneBreakablePartDefinition payloadMount(String id) {
        return part(id, DronePartKind.PAYLOAD_MOUNT, DronePartSide.CENTER, DronePartStation.MIDDLE,
                true, 0.10f, effects(DronePartEffect.PAYLOAD),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Contributes LANDING and uses the structural impact damage list shared by wing, tail, boom
     * and arm.
     */
    public static DroneBreakablePartDefinition landingGear(String id) {
        return part(id, DronePartKind.LANDING_GEAR, DronePartSide.CENTER, DronePartStation.MIDDLE,
                true, 0.14f, effects(DronePartEffect.LANDING),
                damage(KINETIC, FRAGMENTATION, BLAST, STRUCTURAL));
    }

    /**
     * Passes every argument unchanged to the same constructor the presets use, adding no checks of
     * its own.
     */
    public static DroneBreakablePartDefinition custom(String id,
                                                      DronePartKind kind,
                                                      DronePartSide side,
                                                      DronePartStation station,
                                                      boolean detachable,
                                                      float detachThreshold,
                                                      Set<DronePartEffect> effects,
                                                      Set<DroneDamageTypeV2> damageTypes) {
        return part(id, kind, side, station, detachable, detachThreshold, effects, damageTypes);
    }

    /**
     * Single construction point shared by all presets and custom.
     */
    private static DroneBreakablePartDefinition part(String id,
                                                     DronePartKind kind,
                                                     DronePartSide side,
                                                     DronePartStation station,
                                                     boolean detachable,
                                                     float detachThreshold,
                                                     Set<DronePartEffect> effects,
                                                     Set<DroneDamageTypeV2> damageTypes) {
        return new DroneBreakablePartDefinition(
                id, kind, side, station, detachable, detachThreshold, effects, damageTypes);
    }

    /**
     * Collecting into an EnumSet drops repeated values before the immutable copy is made; no
     * arguments give an empty set.
     */
    private static Set<DronePartEffect> effects(DronePartEffect... values) {
        EnumSet<DronePartEffect> set = EnumSet.noneOf(DronePartEffect.class);
        for (DronePartEffect value : values) set.add(value);
        return Set.copyOf(set);
    }

    /**
     * Same collection and copy steps as effects, applied to damage types.
     */
    private static Set<DroneDamageTypeV2> damage(DroneDamageTypeV2... values) {
        EnumSet<DroneDamageTypeV2> set = EnumSet.noneOf(DroneDamageTypeV2.class);
        for (DroneDamageTypeV2 value : values) set.add(value);
        return Set.copyOf(set);
    }
}
