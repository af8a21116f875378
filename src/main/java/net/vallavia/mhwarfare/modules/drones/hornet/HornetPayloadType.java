/*
 * Lists the Hornet payload choices, each with a translation key for its screen label; isExplosive
 * counts every value except NONE as explosive.
 */
package net.vallavia.mhwarfare.modules.drones.hornet;

public enum HornetPayloadType {
    NONE("screen.mhwarfare.hornet.payload.none"),

    // Simplified explosive payload used for gameplay.
    GAMEPLAY_STRIKE_CHARGE("screen.mhwarfare.hornet.payload.gameplay_strike_charge");

    private final String translationKey;

    HornetPayloadType(String translationKey) {
        this.translationKey = translationKey;
    }

    public boolean isExplosive() {
        return this != NONE;
    }

    public String translationKey() {
        return translationKey;
    }
}
