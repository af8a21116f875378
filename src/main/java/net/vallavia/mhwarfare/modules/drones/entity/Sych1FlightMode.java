/*
 * Two Sych1 flight modes that alternate through next; fromId maps any index outside 0..1 to
 * STABILIZED.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum Sych1FlightMode {
    STABILIZED,
    ACROBAT;

    public static Sych1FlightMode fromId(int id) {
        Sych1FlightMode[] values = values();
        if (id < 0 || id >= values.length) {
            return STABILIZED;
        }

        return values[id];
    }

    public Sych1FlightMode next() {
        return switch (this) {
            case STABILIZED -> ACROBAT;
            case ACROBAT -> STABILIZED;
        };
    }
}
