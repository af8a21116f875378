/*
 * Ordered autopilot phases, each carrying an explicit integer id.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

public enum FP1AutopilotPhase {
    PRELAUNCH(0),
    BOOST(1),
    CLIMB(2),
    CRUISE(3),
    APPROACH(4),
    TERMINAL(5),
    ABORT(6),
    FAILED(7);

    private final int id;

    FP1AutopilotPhase(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Linear lookup by id. Any id without a match, such as 8 or −1, returns PRELAUNCH.
     */
    public static FP1AutopilotPhase fromId(int id) {
        for (FP1AutopilotPhase phase : values()) {
            if (phase.id == id) {
                return phase;
            }
        }
        return PRELAUNCH;
    }
}
