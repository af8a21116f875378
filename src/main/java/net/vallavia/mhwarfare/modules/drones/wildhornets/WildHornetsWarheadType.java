package net.vallavia.mhwarfare.modules.drones.wildhornets;

/**
 * The visible/functional warhead a WildHornet is carrying: the legacy warhead or one of the
 * three supported modular ordnance rounds.
 */
public enum WildHornetsWarheadType {
    /**
     * NONE is the only non-explosive type. Each string argument is what osdName() returns.
     */
    NONE("NONE"),
    /** Legacy plain high-explosive warhead. */
    HIGH_EXPLOSIVE("LEGACY HE"),
    O_832DU("O-832DU"),
    THREE_O_12D("3-O-12D"),
    THREE_O_12_RADIO("3-O-12 PR-82");

    private final String osdName;

    WildHornetsWarheadType(String osdName) {
        this.osdName = osdName;
    }

    public String osdName() {
        return osdName;
    }

    public boolean isExplosive() {
        return this != NONE;
    }

    /** True when this type is one of the universal modular ordnance rounds (all but the legacy HE). */
    public boolean isUniversalOrdnance() {
        // The types are listed explicitly, so a new modular round must be added here as well.
        return this == O_832DU || this == THREE_O_12D || this == THREE_O_12_RADIO;
    }
}
