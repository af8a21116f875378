/*
 * Lists the battery states shown on screen, each paired with the translation key it displays.
 */
package net.vallavia.mhwarfare.modules.drones.power;

public enum DronePowerStatus {
    NOMINAL("screen.mhwarfare.power.nominal"),
    LOW("screen.mhwarfare.power.low"),
    CRITICAL("screen.mhwarfare.power.critical"),
    DEPLETED("screen.mhwarfare.power.depleted"),
    MISSING_BATTERY("screen.mhwarfare.power.missing_battery");

    private final String translationKey;

    DronePowerStatus(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return this.translationKey;
    }

    /**
     * Ids are positions in declaration order, so reordering the constants changes what stored ids
     * mean; ids outside the range fall back to MISSING_BATTERY.
     */
    public static DronePowerStatus fromId(int id) {
        DronePowerStatus[] statuses = values();
        return id >= 0 && id < statuses.length ? statuses[id] : MISSING_BATTERY;
    }
}
