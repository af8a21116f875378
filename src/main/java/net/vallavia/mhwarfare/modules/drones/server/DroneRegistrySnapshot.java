/*
 * One immutable registry menu row: a drone's status and its last known or live position.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.UUID;

public record DroneRegistrySnapshot(
        UUID droneUuid,
        String typeId,
        DroneRegistryStatus status,
        String dimension,
        int x,
        int y,
        int z) {
    /**
     * A null type or dimension becomes an empty string and a null status becomes OFFLINE.
     */
    public DroneRegistrySnapshot {
        typeId = typeId == null ? "" : typeId;
        status = status == null ? DroneRegistryStatus.OFFLINE : status;
        dimension = dimension == null ? "" : dimension;
    }

}
