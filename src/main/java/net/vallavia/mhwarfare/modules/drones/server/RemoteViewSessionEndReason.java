/*
 * Declares eleven constants naming how a remote view session ended, covering the player, the view
 * source, session replacement and server stop.
 */
package net.vallavia.mhwarfare.modules.drones.server;

public enum RemoteViewSessionEndReason {
    REPLACED_BY_NEW_SESSION,
    START_REJECTED,
    USER_REQUEST,
    VIEW_SOURCE_STOPPED,
    SOURCE_REJECTED,
    WRONG_DIMENSION,
    PLAYER_DISCONNECTED,
    PLAYER_LOGOUT,
    PLAYER_DIMENSION_CHANGE,
    PLAYER_DEATH,
    SERVER_STOP
}
