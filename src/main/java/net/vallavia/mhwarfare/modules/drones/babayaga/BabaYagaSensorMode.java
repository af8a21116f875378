/*
 * Sensor modes the drone view can use, each carrying a translation key for its display name.
 * next() cycles DAY, NIGHT_VISION, THERMAL and then wraps back to DAY.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

public enum BabaYagaSensorMode {
    DAY("sensor.mhwarfare.day"),
    NIGHT_VISION("sensor.mhwarfare.night_vision"),
    THERMAL("sensor.mhwarfare.thermal");

    private final String translationKey;

    BabaYagaSensorMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public BabaYagaSensorMode next() {
        BabaYagaSensorMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
