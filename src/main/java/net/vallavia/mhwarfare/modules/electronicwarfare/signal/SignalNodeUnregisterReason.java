package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/** Reason a signal node was removed from the graph. */
public enum SignalNodeUnregisterReason {
    /**
     * SignalNetworkEvents passes ENTITY_LEAVE and PLAYER_LOGOUT.
     */
    ENTITY_LEAVE,
    PLAYER_LOGOUT,
    INACTIVE_PRUNE,
    UNSPECIFIED
}
