/*
 * Eighteen part kinds, from structure and lift surfaces through motors, sensors and power to
 * landing gear, plus CUSTOM.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

public enum DronePartKind {
    STRUCTURE,
    LIFT_SURFACE,
    TAIL,
    BOOM,
    ARM,
    MOTOR,
    ENGINE,
    PROPELLER,
    ANTENNA,
    CAMERA,
    GIMBAL,
    BATTERY,
    POWER_BUS,
    FLIGHT_CONTROLLER,
    CONTROL_LINK,
    PAYLOAD_MOUNT,
    LANDING_GEAR,
    CUSTOM
}
