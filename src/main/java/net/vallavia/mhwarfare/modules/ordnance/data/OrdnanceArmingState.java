package net.vallavia.mhwarfare.modules.ordnance.data;

import java.util.Locale;

public enum OrdnanceArmingState {
    SAFE,
    ARMED;

    /**
     * Lower-case under Locale.ROOT, so ARMED becomes "armed" in any default locale.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "ordnance.mhwarfare.arming_state." + serializedName();
    }

    /**
     * Read on every inventory tick, so it never throws: null, blank or unknown names read as SAFE.
     */
    public static OrdnanceArmingState fromSerializedName(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (OrdnanceArmingState state : values()) {
                if (state.serializedName().equalsIgnoreCase(trimmed)) {
                    return state;
                }
            }
        }
        return SAFE;
    }
}
