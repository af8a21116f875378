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
     * Unknown names read as SAFE.
     */
    public static OrdnanceArmingState fromSerializedName(String value) {
        for (OrdnanceArmingState state : values()) {
            if (state.serializedName().equals(value)) {
                return state;
            }
        }
        return SAFE;
    }
}
