/*
 * Lists the blocking problems a mission summary can report, each with an integer id; fromId
 * returns the matching constant, or OFFLINE for any id outside 0 to 10.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

public enum FP1MissionIssue {
    NONE(0),
    NO_MISSION(1),
    AUTOPILOT_STANDBY(2),
    ENGINE_NOT_READY(3),
    LAUNCHER_NOT_READY(4),
    BOOSTER_MISSING(5),
    FUEL_EMPTY(6),
    ENGINE_FAILED(7),
    CRASHED(8),
    ABORTED(9),
    OFFLINE(10);

    private final int id;

    FP1MissionIssue(final int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static FP1MissionIssue fromId(final int id) {
        for (final FP1MissionIssue value : values()) {
            if (value.id == id) {
                return value;
            }
        }

        return OFFLINE;
    }
}
