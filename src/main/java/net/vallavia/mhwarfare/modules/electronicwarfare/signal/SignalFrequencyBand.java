package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/**
 * Carrier frequency band used by a channel.
 */
public enum SignalFrequencyBand {
    SUB_GHZ,
    GHZ_1_2,
    GHZ_2_4,
    GHZ_3_3,
    GHZ_5_8,
    GHZ_8_6,
    DUAL_2_4_5_8,
    MULTIBAND,
    SATELLITE,
    /**
     * Fallback band used when a snapshot is built with a null band.
     */
    NONE
}
