/*
 * Ways a transmission is keyed (held key, toggled key, or voice activation), with cycling helpers
 * and lenient parsing from config text.
 */
package net.vallavia.mhwarfare.modules.voice.voice;

import java.util.Locale;

public enum VoiceActivationMode {
    HOLD,
    TOGGLE,
    VOICE;

    public VoiceActivationMode next() {
        return switch (this) {
            case HOLD -> TOGGLE;
            case TOGGLE -> VOICE;
            case VOICE -> HOLD;
        };
    }

    /**
     * From both HOLD and VOICE this returns TOGGLE; only TOGGLE goes back to HOLD.
     */
    public VoiceActivationMode nextRadioMode() {
        // Radio only alternates between hold and toggle.
        return this == TOGGLE ? HOLD : TOGGLE;
    }


    public String configValue() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding spaces; null, blank or unknown text falls back to
     * HOLD.
     */
    public static VoiceActivationMode fromConfig(String value) {
        if (value == null || value.isBlank()) {
            return HOLD;
        }
        try {
            return VoiceActivationMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return HOLD;
        }
    }
}
