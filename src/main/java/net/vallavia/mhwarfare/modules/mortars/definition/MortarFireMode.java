/*
 * Two fire modes, each with a network id, a serialized id and a translation key. Both lookups scan
 * the values and fall back to AUTO_DROP_FIRE for anything that does not match.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

public enum MortarFireMode {
    AUTO_DROP_FIRE(0, "auto_drop_fire", "screen.mhwarfare.mortar_82mm.fire_mode.auto"),
    MANUAL_COMMAND(1, "manual_command", "screen.mhwarfare.mortar_82mm.fire_mode.manual");

    private final int networkId;
    private final String serializedId;
    private final String translationKey;

    MortarFireMode(int networkId, String serializedId, String translationKey) {
        this.networkId = networkId;
        this.serializedId = serializedId;
        this.translationKey = translationKey;
    }

    public int networkId() {
        return networkId;
    }

    public String serializedId() {
        return serializedId;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * For example, byNetworkId(5) returns AUTO_DROP_FIRE.
     */
    public static MortarFireMode byNetworkId(int networkId) {
        for (MortarFireMode mode : values()) {
            if (mode.networkId == networkId) return mode;
        }
        return AUTO_DROP_FIRE;
    }

    /**
     * A null or unknown string matches nothing, since equals on the non-null serialized id returns
     * false, so it yields AUTO_DROP_FIRE.
     */
    public static MortarFireMode bySerializedId(String serializedId) {
        for (MortarFireMode mode : values()) {
            if (mode.serializedId.equals(serializedId)) return mode;
        }
        return AUTO_DROP_FIRE;
    }
}
