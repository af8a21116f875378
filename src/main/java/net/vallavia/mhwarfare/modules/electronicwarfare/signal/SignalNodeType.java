package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/**
 * High level node categories supported by the EW signal graph.
 */
public enum SignalNodeType {
    OPERATOR,
    DRONE,
    RADIO,
    /**
     * Sych1RelaySignalNode reports itself with this type.
     */
    RELAY,
    EW_STATION
}
