package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/**
 * Operational purpose carried by a route.
 */
public enum SignalRole {
    CONTROL,
    VIDEO,
    TELEMETRY,
    NAVIGATION
}
