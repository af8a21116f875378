/*
 * Operating modes of a jamming station, each holding a translation key and multipliers for energy,
 * heat and range. The multipliers are per-mode constants, and next and byOrdinal step through or
 * look up modes by declaration order.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.station;

import net.minecraft.util.Mth;

public enum EwStationMode {
    DRONE_CONTROL("screen.mhwarfare.ew_station.mode.drone_control", 1.0D, 1.0D, 1.0D),
    VIDEO_LINK("screen.mhwarfare.ew_station.mode.video_link", 1.25D, 1.2D, 0.95D),
    RADIO("screen.mhwarfare.ew_station.mode.radio", 0.8D, 0.75D, 1.1D),
    BROADBAND("screen.mhwarfare.ew_station.mode.broadband", 1.8D, 2.0D, 0.8D);

    private final String translationKey;
    private final double energyMultiplier;
    private final double heatMultiplier;
    private final double rangeMultiplier;

    EwStationMode(String translationKey, double energyMultiplier, double heatMultiplier, double rangeMultiplier) {
        this.translationKey = translationKey;
        this.energyMultiplier = energyMultiplier;
        this.heatMultiplier = heatMultiplier;
        this.rangeMultiplier = rangeMultiplier;
    }

    public String translationKey() {
        return translationKey;
    }

    public double energyMultiplier() {
        return energyMultiplier;
    }

    public double heatMultiplier() {
        return heatMultiplier;
    }

    public double rangeMultiplier() {
        return rangeMultiplier;
    }

    /**
     * Cycles in declaration order and wraps from BROADBAND back to DRONE_CONTROL.
     */
    public EwStationMode next() {
        EwStationMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Before indexing, the ordinal goes through Mth.m_14045_ with bounds 0 and values.length − 1.
     */
    public static EwStationMode byOrdinal(int ordinal) {
        EwStationMode[] values = values();
        return values[Mth.m_14045_(ordinal, 0, values.length - 1)];
    }
}
