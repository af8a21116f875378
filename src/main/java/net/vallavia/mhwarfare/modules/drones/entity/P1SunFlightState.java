/*
 * Five P1Sun flight states, with GUIDANCE listed alongside the armed, flying and crashed states.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum P1SunFlightState {
    DISARMED,
    ARMED,
    FLYING,
    GUIDANCE,
    CRASHED
}
