/*
 * Lists the fuse kinds, each with a lowercase serialized name and a translation key such as
 * ordnance.mhwarfare.fuse_type.radio_proximity.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.Locale;

public enum OrdnanceFuseType {
    INERT,
    IMPACT,
    DELAYED_IMPACT,
    RADIO_PROXIMITY,
    COMMAND;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "ordnance.mhwarfare.fuse_type." + serializedName();
    }

    /**
     * Parsing ignores surrounding spaces and case. Null throws here, and an unknown name throws
     * from valueOf.
     */
    public static OrdnanceFuseType fromSerializedName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Ordnance fuse type cannot be null");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
