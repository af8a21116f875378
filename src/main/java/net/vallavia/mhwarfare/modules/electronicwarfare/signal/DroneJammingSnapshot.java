/*
 * Carries jamming percents for control, video and telemetry plus the number of stations causing
 * them. The constructor clamps each percent to 0–100 and any negative count to 0. Each loss check
 * uses the same 80 percent threshold that DroneJammingControl treats as lost control.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.minecraft.util.Mth;

public record DroneJammingSnapshot(
    double controlPercent,
    double videoPercent,
    double telemetryPercent,
    int affectingStationCount
) {
    public static final DroneJammingSnapshot NONE = new DroneJammingSnapshot(0.0, 0.0, 0.0, 0);

    public DroneJammingSnapshot {
        controlPercent = percent(controlPercent);
        videoPercent = percent(videoPercent);
        telemetryPercent = percent(telemetryPercent);
        affectingStationCount = Math.max(0, affectingStationCount);
    }

    /**
     * The worst of the three channels, used as a single overall jamming level.
     */
    public double maximumPercent() {
        return Math.max(controlPercent, Math.max(videoPercent, telemetryPercent));
    }

    public boolean videoLost() {
        return videoPercent >= 80.0;
    }

    public boolean telemetryLost() {
        return telemetryPercent >= 80.0;
    }

    public boolean controlLost() {
        return controlPercent >= 80.0;
    }

    /**
     * Non-finite input becomes 0, not a clamped bound: 130 → 100, −5 → 0, NaN → 0, positive
     * infinity → 0.
     */
    private static double percent(double value) {
        return Double.isFinite(value) ? Mth.m_14008_(value, 0.0, 100.0) : 0.0;
    }
}
