/*
 * Lateral side of a part, each with a sign: LEFT -1, CENTER 0, RIGHT 1.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

public enum DronePartSide {
    LEFT(-1),
    CENTER(0),
    RIGHT(1);

    private final int sign;

    DronePartSide(int sign) {
        this.sign = sign;
    }

    public int sign() {
        return sign;
    }
}
