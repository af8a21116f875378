/*
 * Describes which physical parts each drone type has and a per-type fragility value, and maps a
 * live entity to one of those descriptions. resolve() first rejects entities that are not
 * DronePhysicalDamageCarrier. It then matches WildHornetsEntity by type and every other type by
 * exact simple class name, returning null when nothing matches. Each constant owns one EnumSet
 * built at class load; parts() hands out copies while has() reads the shared set directly, so
 * nothing in this enum changes a set after construction.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import java.util.EnumSet;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.minecraft.world.entity.Entity;

public enum DronePhysicalProfile {
    /**
     * Four-rotor layout: front and rear motors and propellers with no arms, plus antenna and
     * battery.
     */
    WILD_HORNETS(1.12D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.ANTENNA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT)),
    /**
     * Same rotor layout as WILD_HORNETS plus four arms, but without ANTENNA; its fragility of 1.26
     * is second only to MOLNIYA_1.
     */
    MAVIC(1.26D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.ARM_FRONT_LEFT,
            DronePhysicalPart.ARM_FRONT_RIGHT,
            DronePhysicalPart.ARM_REAR_LEFT,
            DronePhysicalPart.ARM_REAR_RIGHT,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT)),
    /**
     * Holds exactly the WILD_HORNETS part set and differs only by its lower fragility of 1.04.
     */
    P1_SUN(1.04D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.ANTENNA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT)),
    /**
     * Winged layout with tail, two booms and a single rotor given as MOTOR_MIDDLE_LEFT and
     * PROPELLER_MIDDLE_LEFT; 1.34 is the highest fragility here.
     */
    MOLNIYA_1(1.34D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.TAIL,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.ANTENNA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.LEFT_BOOM,
            DronePhysicalPart.RIGHT_BOOM,
            DronePhysicalPart.MOTOR_MIDDLE_LEFT,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT)),
    /**
     * MOLNIYA_1's part set without the two booms, at fragility 1.08.
     */
    HORNET(1.08D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.TAIL,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.ANTENNA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.MOTOR_MIDDLE_LEFT,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT)),
    /**
     * Uses ENGINE instead of a motor and has no camera, antenna or battery; GERAN_2 is this set
     * without TAIL.
     */
    FP_1(0.96D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.TAIL,
            DronePhysicalPart.ENGINE,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.PAYLOAD_MOUNT)),
    GERAN_2(0.96D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.ENGINE,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.PAYLOAD_MOUNT)),
    /**
     * GERAN_2 minus its propeller, leaving no propeller part at all.
     */
    GERAN_3(0.94D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.ENGINE,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.PAYLOAD_MOUNT)),
    /**
     * FP_1's set without PROPELLER_MIDDLE_LEFT; 0.92 is the lowest fragility here.
     */
    UJ_25(0.92D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LEFT_WING,
            DronePhysicalPart.RIGHT_WING,
            DronePhysicalPart.TAIL,
            DronePhysicalPart.ENGINE,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.PAYLOAD_MOUNT)),
    /**
     * Six-rotor layout with arms, motors and propellers in front, middle and rear pairs plus
     * landing gear, 25 parts in all and the largest set.
     */
    BABA_YAGA(1.12D, EnumSet.of(
            DronePhysicalPart.STRUCTURE,
            DronePhysicalPart.LANDING_GEAR,
            DronePhysicalPart.CAMERA,
            DronePhysicalPart.ANTENNA,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.PAYLOAD_MOUNT,
            DronePhysicalPart.FLIGHT_CONTROLLER,
            DronePhysicalPart.ARM_FRONT_LEFT,
            DronePhysicalPart.ARM_FRONT_RIGHT,
            DronePhysicalPart.ARM_REAR_LEFT,
            DronePhysicalPart.ARM_REAR_RIGHT,
            DronePhysicalPart.ARM_MIDDLE_LEFT,
            DronePhysicalPart.ARM_MIDDLE_RIGHT,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.MOTOR_MIDDLE_LEFT,
            DronePhysicalPart.MOTOR_MIDDLE_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
            DronePhysicalPart.PROPELLER_MIDDLE_RIGHT));

    /**
     * Exposed as given; nothing in this enum reads it.
     */
    private final double fragility;
    /**
     * Every profile includes STRUCTURE, FLIGHT_CONTROLLER and PAYLOAD_MOUNT, so has() on any of
     * those three returns true for every resolved profile.
     */
    private final EnumSet<DronePhysicalPart> parts;

    DronePhysicalProfile(double fragility, EnumSet<DronePhysicalPart> parts) {
        this.fragility = fragility;
        this.parts = parts;
    }

    public double fragility() { return fragility; }
    /**
     * Copies the stored set so that a caller adding or removing parts cannot alter the profile
     * shared by every drone of that type.
     */
    public EnumSet<DronePhysicalPart> parts() { return EnumSet.copyOf(parts); }
    public boolean has(DronePhysicalPart part) { return parts.contains(part); }

    /**
     * The carrier check comes first, so a WildHornetsEntity that is not a
     * DronePhysicalDamageCarrier gets null, and a null entity also gets null because instanceof is
     * false for null. Only WildHornetsEntity matches its subclasses. Every other type needs its
     * exact simple name, so a subclass of MavicEntity with a different name falls to the null
     * default.
     */
    public static DronePhysicalProfile resolve(Entity entity) {
        if (!(entity instanceof DronePhysicalDamageCarrier)) return null;
        if (entity instanceof WildHornetsEntity) return WILD_HORNETS;
        String name = entity.getClass().getSimpleName();
        return switch (name) {
            case "WildHornetsEntity" -> WILD_HORNETS;
            case "MavicEntity" -> MAVIC;
            case "P1SunEntity" -> P1_SUN;
            case "Molniya1Entity" -> MOLNIYA_1;
            case "HornetEntity" -> HORNET;
            case "FP1Entity" -> FP_1;
            case "Geran2Entity" -> GERAN_2;
            case "Geran3Entity" -> GERAN_3;
            case "UJ25Entity" -> UJ_25;
            case "BabaYagaEntity" -> BABA_YAGA;
            default -> null;
        };
    }
}
