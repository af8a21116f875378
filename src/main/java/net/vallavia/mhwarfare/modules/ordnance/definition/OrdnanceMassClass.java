/*
 * Groups ordnance into three mass classes, each with a lowercase serialized name and a translation
 * key derived from it.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.Locale;

public enum OrdnanceMassClass {
    LIGHT,
    MEDIUM,
    HEAVY;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "ordnance.mhwarfare.mass_class." + serializedName();
    }

    /**
     * Accepts any case and surrounding spaces, so " heavy " gives HEAVY. Unknown names throw
     * IllegalArgumentException.
     */
    public static OrdnanceMassClass fromSerializedName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Ordnance mass class cannot be null");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
