/*
 * Enumerates the camera module kinds a Mavic can take, including NONE.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

public enum MavicCameraModule {
    NONE,
    DAY,
    NIGHT_VISION,
    THERMAL,
    MULTISENSOR
}
