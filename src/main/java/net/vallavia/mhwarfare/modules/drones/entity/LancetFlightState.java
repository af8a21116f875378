/*
 * Five flight states, from disarmed through armed and flying to crashed or disabled.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum LancetFlightState
{
    DISARMED,
    ARMED,
    FLYING,
    CRASHED,
    DISABLED
}
