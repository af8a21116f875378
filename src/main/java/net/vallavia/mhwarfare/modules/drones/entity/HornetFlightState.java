/*
 * Five flight states, from disarmed through armed and flying to crashed or disabled.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum HornetFlightState
{
    DISARMED,
    ARMED,
    FLYING,
    CRASHED,
    DISABLED
}
