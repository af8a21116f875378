/*
 * Sych1 lifecycle states. fromId maps any index outside 0..10 to READY, and only GROUND_TAKEOFF
 * and FLYING allow both direct control and remote view.
 */
package net.vallavia.mhwarfare.modules.drones.entity;

public enum Sych1State {
    FOLDED,
    DEPLOYING,
    READY,
    ENGINE_STARTING,
    IDLE_ON_GROUND,
    HAND_LAUNCHING,
    GROUND_TAKEOFF,
    FLYING,
    LANDING,
    ENGINE_STOPPING,
    DISABLED;

    public static Sych1State fromId(int id) {
        Sych1State[] values = values();
        if (id < 0 || id >= values.length) {
            return READY;
        }

        return values[id];
    }

    public boolean supportsDirectControl() {
        return this == GROUND_TAKEOFF || this == FLYING;
    }

    public boolean supportsRemoteView() {
        return this == GROUND_TAKEOFF || this == FLYING;
    }
}
