/*
 * Describes which functional components each drone platform carries, as one DroneComponentV2 set
 * per constant, and maps an entity to its platform. resolve() matches WildHornetsEntity by type
 * and every other platform by exact simple class name, returning null for unknown classes. Unlike
 * DronePhysicalProfile, this enum has no fragility value and no DronePhysicalDamageCarrier check.
 * It also covers three more platforms: SYCH_1, LANCET and ALEXA_SPATIUM. components() returns
 * copies, so the per-constant sets stay as built.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import java.util.EnumSet;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.minecraft.world.entity.Entity;

public enum DronePlatformProfileV2 {
    /**
     * Winged layout with a single PROPULSION_LEFT, plus GIMBAL and LANDING_SYSTEM but no WARHEAD.
     */
    SYCH_1(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.BATTERY,
            DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK,
            DroneComponentV2.ANTENNA, DroneComponentV2.CAMERA, DroneComponentV2.GIMBAL,
            DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.LANDING_SYSTEM)),
    /**
     * Rotor layout listing PROPULSION_LEFT, PROPULSION_RIGHT and PROPULSION_AUX, with no lift
     * surfaces or tail, and carrying a WARHEAD.
     */
    WILD_HORNETS(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT,
            DroneComponentV2.PROPULSION_AUX, DroneComponentV2.BATTERY, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA,
            DroneComponentV2.CAMERA, DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.WARHEAD)),
    /**
     * WILD_HORNETS' set with GIMBAL in place of WARHEAD.
     */
    MAVIC(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT,
            DroneComponentV2.PROPULSION_AUX, DroneComponentV2.BATTERY, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA,
            DroneComponentV2.CAMERA, DroneComponentV2.GIMBAL, DroneComponentV2.PAYLOAD_MOUNT)),
    /**
     * Lift surfaces and tail with both PROPULSION_LEFT and PROPULSION_RIGHT, the only winged
     * platform here with two propulsion entries, whereas DronePhysicalProfile.P1_SUN lists four
     * rotors and no wings.
     */
    P1_SUN(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT,
            DroneComponentV2.BATTERY, DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER,
            DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA, DroneComponentV2.CAMERA,
            DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.WARHEAD)),
    /**
     * MOLNIYA_1, HORNET and LANCET hold identical component sets, so nothing derived from
     * components() can tell them apart.
     */
    MOLNIYA_1(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.BATTERY,
            DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK,
            DroneComponentV2.ANTENNA, DroneComponentV2.CAMERA, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.WARHEAD)),
    HORNET(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.BATTERY,
            DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK,
            DroneComponentV2.ANTENNA, DroneComponentV2.CAMERA, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.WARHEAD)),
    LANCET(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.BATTERY,
            DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK,
            DroneComponentV2.ANTENNA, DroneComponentV2.CAMERA, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.WARHEAD)),
    /**
     * Has no BATTERY and no CAMERA; UJ_25 holds the same set.
     */
    FP_1(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA,
            DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.WARHEAD)),
    /**
     * FP_1's set without TAIL; GERAN_3 is identical to it.
     */
    GERAN_2(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER,
            DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.WARHEAD)),
    GERAN_3(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.POWER_BUS, DroneComponentV2.FLIGHT_CONTROLLER,
            DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.WARHEAD)),
    UJ_25(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA,
            DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.WARHEAD)),
    /**
     * FP_1's set with CAMERA in place of ANTENNA.
     */
    ALEXA_SPATIUM(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.LEFT_LIFT_SURFACE, DroneComponentV2.RIGHT_LIFT_SURFACE,
            DroneComponentV2.TAIL, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.CAMERA,
            DroneComponentV2.PAYLOAD_MOUNT, DroneComponentV2.WARHEAD)),
    /**
     * MAVIC's set plus LANDING_SYSTEM.
     */
    BABA_YAGA(EnumSet.of(
            DroneComponentV2.STRUCTURE, DroneComponentV2.PROPULSION_LEFT, DroneComponentV2.PROPULSION_RIGHT,
            DroneComponentV2.PROPULSION_AUX, DroneComponentV2.BATTERY, DroneComponentV2.POWER_BUS,
            DroneComponentV2.FLIGHT_CONTROLLER, DroneComponentV2.CONTROL_LINK, DroneComponentV2.ANTENNA,
            DroneComponentV2.CAMERA, DroneComponentV2.GIMBAL, DroneComponentV2.PAYLOAD_MOUNT,
            DroneComponentV2.LANDING_SYSTEM));

    /**
     * Every platform includes STRUCTURE, PROPULSION_LEFT, POWER_BUS, FLIGHT_CONTROLLER,
     * CONTROL_LINK and PAYLOAD_MOUNT. BATTERY is absent from FP_1, GERAN_2, GERAN_3, UJ_25 and
     * ALEXA_SPATIUM.
     */
    private final EnumSet<DroneComponentV2> components;

    DronePlatformProfileV2(EnumSet<DroneComponentV2> components) {
        this.components = components;
    }

    public EnumSet<DroneComponentV2> components() {
        // The copy keeps a caller's edits from reaching the set that every drone of this platform
        // shares.
        return EnumSet.copyOf(components);
    }

    /**
     * A null entity fails the instanceof test and then throws NullPointerException at getClass(),
     * so callers must pass a non-null entity. Only WildHornetsEntity matches its subclasses. Any
     * other platform needs the exact simple name, so a class named MavicEntity in any package
     * resolves to MAVIC, while a differently named subclass does not.
     */
    public static DronePlatformProfileV2 resolve(Entity entity) {
        if (entity instanceof WildHornetsEntity) return WILD_HORNETS;

        String name = entity.getClass().getSimpleName();
        return switch (name) {
            case "Sych1Entity" -> SYCH_1;
            case "WildHornetsEntity" -> WILD_HORNETS;
            case "MavicEntity" -> MAVIC;
            case "P1SunEntity" -> P1_SUN;
            case "Molniya1Entity" -> MOLNIYA_1;
            case "HornetEntity" -> HORNET;
            case "LancetEntity" -> LANCET;
            case "FP1Entity" -> FP_1;
            case "Geran2Entity" -> GERAN_2;
            case "Geran3Entity" -> GERAN_3;
            case "UJ25Entity" -> UJ_25;
            case "AlexaSpatiumEntity" -> ALEXA_SPATIUM;
            case "BabaYagaEntity" -> BABA_YAGA;
            default -> null;
        };
    }
}
