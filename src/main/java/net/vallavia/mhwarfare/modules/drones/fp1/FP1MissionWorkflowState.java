package net.vallavia.mhwarfare.modules.drones.fp1;

/**
 * Lists the workflow stages a summary can show, from prelaunch through the flight phases to final
 * outcomes, each with an integer id; fromId returns OFFLINE for any id outside 0 to 12.
 */
public enum FP1MissionWorkflowState {
    READY(0),
    ENGINE_STARTING(1),
    ENGINE_READY(2),
    LAUNCH_READY(3),
    BOOST(4),
    CLIMB(5),
    CRUISE(6),
    APPROACH(7),
    TERMINAL(8),
    COMPLETE(9),
    ABORTED(10),
    FAILED(11),
    OFFLINE(12);

    private final int id;

    FP1MissionWorkflowState(final int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static FP1MissionWorkflowState fromId(final int id) {
        for (final FP1MissionWorkflowState value : values()) {
            if (value.id == id) {
                return value;
            }
        }

        return OFFLINE;
    }
}
