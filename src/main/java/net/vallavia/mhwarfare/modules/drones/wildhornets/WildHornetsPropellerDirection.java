/*
 * Rotation directions a propeller can have, including no rotation.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public enum WildHornetsPropellerDirection {
    NONE,
    CW,
    CCW
}
