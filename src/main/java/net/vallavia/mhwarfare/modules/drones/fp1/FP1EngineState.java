package net.vallavia.mhwarfare.modules.drones.fp1;

/**
 * Engine states addressed by ordinal; fromId returns OFF for any id outside 0..6.
 */
public enum FP1EngineState {
    OFF,
    STARTING,
    IDLE,
    RUNNING,
    STOPPING,
    FUEL_STARVED,
    FAILED;

    public static FP1EngineState fromId(int id) {
        FP1EngineState[] values = values();
        return id >= 0 && id < values.length ? values[id] : OFF;
    }
}
