/*
 * Five WildHornets flight states as plain constants with no data or behaviour of their own.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum WildHornetsFlightState {
    DISARMED,
    ARMED,
    FLYING,
    CRASHED,
    DISABLED
}
