package net.vallavia.mhwarfare.modules.electronicwarfare.station;

/**
 * Signal domains that can be attacked by a jamming station.
 */
public enum EwJammingChannel {
    CONTROL,
    VIDEO,
    /**
     * TELEMETRY has no switch of its own; it follows the video jamming setting.
     */
    TELEMETRY,
    RADIO
}
