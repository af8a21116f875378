package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/** How a route path was obtained. */
public enum SignalRouteType {
    DIRECT,
    RELAY
}
