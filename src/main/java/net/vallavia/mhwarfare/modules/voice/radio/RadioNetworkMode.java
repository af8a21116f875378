/*
 * Enumerates the radio network modes, each with a numeric network id, a translation key and a
 * short label, and converts between modes and ids.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

public enum RadioNetworkMode {
    OPEN(0, "radio_mode.mhwarfare.open", "OPEN"),
    TEAM(1, "radio_mode.mhwarfare.team", "TEAM"),
    SECURE(2, "radio_mode.mhwarfare.secure", "SEC");

    private final int networkId;
    private final String translationKey;
    private final String shortLabel;

    RadioNetworkMode(int networkId, String translationKey, String shortLabel) {
        this.networkId = networkId;
        this.translationKey = translationKey;
        this.shortLabel = shortLabel;
    }

    public int networkId() {
        return networkId;
    }

    public String translationKey() {
        return translationKey;
    }

    public String shortLabel() {
        return shortLabel;
    }

    public RadioNetworkMode next() {
        RadioNetworkMode[] values = values();
        // Cycles in declaration order and wraps around, so SECURE (ordinal 2) gives (2 + 1) % 3 =
        // 0, which is OPEN.
        return values[(ordinal() + 1) % values.length];
    }

    public static RadioNetworkMode fromNetworkId(int id) {
        for (RadioNetworkMode mode : values()) {
            if (mode.networkId == id) {
                return mode;
            }
        }

        // An unknown id, such as 7, falls back to OPEN rather than failing.
        return OPEN;
    }
}
