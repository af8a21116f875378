/*
 * Camera sensor kinds a drone link can report; NONE is the value the link records substitute when
 * no sensor is given.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

public enum CameraSensorType {
    DAY_COLOR,
    LOW_LIGHT_COLOR,
    NIGHT_VISION,
    THERMAL,
    MULTISENSOR,
    NONE
}
