/*
 * Lists the Lancet payload choices, each with the translation key used to label it on screen.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

public enum LancetPayloadType {
    NONE("screen.mhwarfare.lancet.payload.none"),
    GAMEPLAY_STRIKE_CHARGE("screen.mhwarfare.lancet.payload.gameplay_strike_charge");

    private final String translationKey;

    LancetPayloadType(String translationKey) { this.translationKey = translationKey; }
    /**
     * Every value except NONE counts as explosive, so any payload entry added later is explosive
     * by default.
     */
    public boolean isExplosive() { return this != NONE; }
    public String translationKey() { return this.translationKey; }
}
