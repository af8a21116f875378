package net.vallavia.mhwarfare.modules.drones.damage.parts;

/**
 * Implemented by entity runtimes that receive breakable part snapshots for
 * synchronization.
 */
public interface DroneBreakablePartSyncCarrier {
    /**
     * Delivers the full part state: every condition and all detached ids together.
     */
    void syncBreakablePartSnapshot(DroneBreakablePartSnapshot snapshot);
}
