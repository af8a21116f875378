package net.vallavia.mhwarfare.modules.drones.fp1;

/**
 * Requested FP1 mission mode.
 *
 * FLIGHT flies through the optional waypoint list.
 * STRIKE_POINT flies through the optional waypoint list and ends at the strike coordinate.
 */
public enum FP1MissionMode {
    FLIGHT(0),
    STRIKE_POINT(1);

    private final int id;

    FP1MissionMode(final int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Toggles between the two modes.
     */
    public FP1MissionMode next() {
        return this == FLIGHT ? STRIKE_POINT : FLIGHT;
    }

    public static FP1MissionMode fromId(final int id) {
        for (final FP1MissionMode value : values()) {
            if (value.id == id) {
                return value;
            }
        }

        // Unknown ids fall back to FLIGHT.
        return FLIGHT;
    }
}
