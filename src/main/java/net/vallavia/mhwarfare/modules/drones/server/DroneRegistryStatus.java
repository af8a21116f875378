/*
 * The availability states a drone registry menu row can report.
 */
package net.vallavia.mhwarfare.modules.drones.server;

public enum DroneRegistryStatus {
    ACTIVE,
    OUT_OF_RANGE,
    OFFLINE,
    FIBER_CONNECTED,
    FIBER_DISCONNECTED,
    FIBER_BROKEN
}
