/*
 * Lists nine effect categories, from structural integrity through lift, control and power to
 * landing.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

public enum DronePartEffect {
    STRUCTURAL_INTEGRITY,
    LIFT,
    CONTROL,
    PROPULSION,
    SIGNAL,
    SENSOR,
    POWER,
    PAYLOAD,
    LANDING
}
