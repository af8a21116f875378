/*
 * Three speaking levels, each with a wire id, a config string, a hearing range in blocks and an
 * output gain. The router scales the range to decide who hears natural voice. Lookups by id or by
 * config text fall back to NORMAL instead of failing.
 */
package net.vallavia.mhwarfare.modules.voice.voice;

import java.util.Locale;

public enum ProximityVoiceMode {
    WHISPER(0, "whisper", 12.0D, 0.82D),
    NORMAL(1, "normal", 48.0D, 1.0D),
    SHOUT(2, "shout", 80.0D, 1.12D);

    private final int networkId;
    private final String configValue;
    private final double rangeBlocks;
    private final double outputGain;

    ProximityVoiceMode(int networkId, String configValue, double rangeBlocks, double outputGain) {
        this.networkId = networkId;
        this.configValue = configValue;
        this.rangeBlocks = rangeBlocks;
        this.outputGain = outputGain;
    }

    public int networkId() {
        return this.networkId;
    }

    public String configValue() {
        return this.configValue;
    }

    public double rangeBlocks() {
        return this.rangeBlocks;
    }

    /**
     * Squared range, for comparing against squared distances; SHOUT gives 6400.
     */
    public double rangeSquared() {
        return this.rangeBlocks * this.rangeBlocks;
    }

    public double outputGain() {
        return this.outputGain;
    }

    /**
     * Cycles in declaration order: WHISPER to NORMAL to SHOUT, then back to WHISPER.
     */
    public ProximityVoiceMode next() {
        ProximityVoiceMode[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }

    /**
     * Unknown ids fall back to NORMAL rather than throwing.
     */
    public static ProximityVoiceMode fromNetworkId(int id) {
        return switch (id) {
            case 0 -> WHISPER;
            case 1 -> NORMAL;
            case 2 -> SHOUT;
            default -> NORMAL;
        };
    }

    public static ProximityVoiceMode fromConfig(String value) {
        if (value == null) {
            return NORMAL;
        }
        // Trimmed and lowercased with Locale.ROOT, so " Shout " matches SHOUT; null or unmatched
        // text yields NORMAL.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (ProximityVoiceMode mode : values()) {
            if (mode.configValue.equals(normalized)) {
                return mode;
            }
        }
        return NORMAL;
    }
}
