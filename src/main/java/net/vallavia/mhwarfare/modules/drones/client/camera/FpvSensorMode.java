/*
 * The three FPV sensor modes. Each carries a full and a short translation key and a HUD colour
 * value. next cycles DAY, NIGHT_VISION, THERMAL and back to DAY in declaration order.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

public enum FpvSensorMode {
    DAY("screen.mhwarfare.fpv.sensor.day", "screen.mhwarfare.fpv.sensor.short.day", 0xFFD7E7EC),
    NIGHT_VISION("screen.mhwarfare.fpv.sensor.night_vision", "screen.mhwarfare.fpv.sensor.short.night_vision", 0xFFE4E8EA),
    THERMAL("screen.mhwarfare.fpv.sensor.thermal", "screen.mhwarfare.fpv.sensor.short.thermal", 0xFFFF8A3D);

    private final String translationKey;
    private final String shortTranslationKey;
    private final int hudColor;

    FpvSensorMode(String translationKey, String shortTranslationKey, int hudColor) {
        this.translationKey = translationKey;
        this.shortTranslationKey = shortTranslationKey;
        this.hudColor = hudColor;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public String getShortTranslationKey() {
        return shortTranslationKey;
    }

    public int getHudColor() {
        return hudColor;
    }

    /**
     * Wraps with modulo, so a constant added to the enum joins the cycle with no change here.
     */
    public FpvSensorMode next() {
        FpvSensorMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
