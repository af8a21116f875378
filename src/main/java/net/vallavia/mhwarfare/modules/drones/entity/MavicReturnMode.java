/*
 * Three Mavic return targets: none, the controller, or a ground station.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum MavicReturnMode {
    NONE,
    CONTROLLER,
    GROUND_STATION
}
