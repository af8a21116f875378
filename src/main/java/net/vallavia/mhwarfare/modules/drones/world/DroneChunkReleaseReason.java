/*
 * Reasons for releasing chunks held for a drone; this only names them.
 */
package net.vallavia.mhwarfare.modules.drones.world;

public enum DroneChunkReleaseReason {
    ENTITY_LEAVE,
    REMOVED_OR_DEAD,
    DIMENSION_CHANGE,
    LEVEL_UNAVAILABLE,
    SERVER_MISMATCH,
    UNLOAD_RECOVERY_TIMEOUT,
    EXPLICIT_RELEASE,
    SERVER_STOP
}
