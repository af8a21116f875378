/*
 * Lists the kinds of ordnance damage, each with a lowercase serialized name and a translation key
 * built from it.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.Locale;

public enum OrdnanceDamageType {
    INERT,
    BLAST,
    FRAGMENTATION,
    SHAPED_CHARGE,
    INCENDIARY;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "ordnance.mhwarfare.damage_type." + serializedName();
    }

    /**
     * Trims and uppercases before valueOf, so " Blast " parses to BLAST. An unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    public static OrdnanceDamageType fromSerializedName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Ordnance damage type cannot be null");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
