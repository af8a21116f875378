/*
 * Defines the three energy source kinds a drone can use; the enum itself has no behaviour.
 */
package net.vallavia.mhwarfare.modules.drones.energy;

public enum DroneEnergySourceType {
    ELECTRIC_BATTERY,
    GASOLINE,
    HEAVY_FUEL
}
