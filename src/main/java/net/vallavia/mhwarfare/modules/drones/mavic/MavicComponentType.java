/*
 * Lists the kinds of part that can be fitted to the drone frame.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

public enum MavicComponentType {
    MOTOR,
    PROPELLER,
    BATTERY,
    CAMERA,
    FLIGHT_CONTROLLER,
    CONTROL_MODULE,
    OBSTACLE_SENSOR,
    PAYLOAD_RELEASE,
    MINI_PAYLOAD
}
