/*
 * Lists the roles an ordnance definition can claim, each with a lowercase serialized name and a
 * translation key such as ordnance.mhwarfare.role.drone_payload.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.Locale;

public enum OrdnanceRole {
    DRONE_PAYLOAD,
    MORTAR_82MM,
    RPG_AMMUNITION,
    WEAPON_AMMUNITION,
    DIRECTIONAL,
    FUTURE_PLACEABLE_MINE,
    FUTURE_DEMOLITION_CHARGE,
    TRAINING;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "ordnance.mhwarfare.role." + serializedName();
    }

    /**
     * Reverses serializedName after trimming and uppercasing, so "mortar_82mm" yields MORTAR_82MM.
     * Null and unknown names throw IllegalArgumentException.
     */
    public static OrdnanceRole fromSerializedName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Ordnance role cannot be null");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
