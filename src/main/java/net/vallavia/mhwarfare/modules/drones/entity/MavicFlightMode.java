/*
 * Four Mavic flight modes as plain constants with no data or behaviour of their own.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum MavicFlightMode {
    DISARMED,
    POSITION_HOLD,
    FLYING,
    CRASHED
}
