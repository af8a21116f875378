/*
 * Five Molniya1 flight states as plain constants with no data or behaviour of their own.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum Molniya1FlightState {
    DISARMED,
    ARMED,
    FLYING,
    CRASHED,
    DISABLED
}
