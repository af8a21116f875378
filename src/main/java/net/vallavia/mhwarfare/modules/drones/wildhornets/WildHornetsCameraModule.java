/*
 * Camera module options; tooltips print the chosen constant's name.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public enum WildHornetsCameraModule {
    NONE,
    DAY,
    NIGHT_VISION,
    THERMAL,
    MULTISENSOR
}
