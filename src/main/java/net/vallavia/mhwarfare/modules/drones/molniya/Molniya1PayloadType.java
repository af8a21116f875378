package net.vallavia.mhwarfare.modules.drones.molniya;

/**
 * The warhead a Molniya-1 carries; each explosive type has its own bone on the model.
 */
public enum Molniya1PayloadType {
    NONE("hud.mhwarfare.empty", ""),
    TM_62B("item.mhwarfare.tm_62b", "warhead_tm62b"),
    O_832DU("item.mhwarfare.o_832du_mortar_round", "warhead_o_832du"),
    THREE_O_12D("item.mhwarfare.3_o_12d_mortar_round", "warhead_3_o_12d"),
    THREE_O_12_RADIO("item.mhwarfare.3_o_12_radio_mortar_round", "warhead_3_o_12_radio");

    private final String translationKey;
    private final String bone;

    Molniya1PayloadType(String translationKey, String bone) {
        this.translationKey = translationKey;
        this.bone = bone;
    }

    public String translationKey() {
        return translationKey;
    }

    /** The model bone to unhide; empty for NONE. */
    public String bone() {
        return bone;
    }

    public boolean isExplosive() {
        return this != NONE;
    }
}
