/*
 * Names the ten kinds of drone part; electronics() switches on these to choose stats.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public enum WildHornetsComponentType {
    MOTOR,
    PROPELLER,
    BATTERY,
    CAMERA,
    FLIGHT_CONTROLLER,
    ESC,
    VIDEO_TRANSMITTER,
    CONTROL_RECEIVER,
    ANTENNA,
    WARHEAD
}
