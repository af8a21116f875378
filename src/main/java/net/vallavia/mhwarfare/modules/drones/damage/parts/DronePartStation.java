/*
 * Fore-aft station with a sign: FRONT 1 and REAR -1, while MIDDLE and CENTER both give 0, so the
 * sign alone cannot tell them apart.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

public enum DronePartStation {
    FRONT(1),
    MIDDLE(0),
    REAR(-1),
    CENTER(0);

    private final int sign;

    DronePartStation(int sign) {
        this.sign = sign;
    }

    public int sign() {
        return sign;
    }
}
