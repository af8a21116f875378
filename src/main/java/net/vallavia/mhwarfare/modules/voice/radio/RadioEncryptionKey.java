/*
 * Lists eight encryption keys, each with a numeric id that is stored in item data, a translation
 * key and a short label. next cycles through them in declaration order, and fromNetworkId maps a
 * stored id back to a key.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

public enum RadioEncryptionKey {
    ALPHA(1, "radio_key.mhwarfare.alpha", "ALPHA"),
    BRAVO(2, "radio_key.mhwarfare.bravo", "BRAVO"),
    CHARLIE(3, "radio_key.mhwarfare.charlie", "CHARLIE"),
    DELTA(4, "radio_key.mhwarfare.delta", "DELTA"),
    ECHO(5, "radio_key.mhwarfare.echo", "ECHO"),
    FOXTROT(6, "radio_key.mhwarfare.foxtrot", "FOXTROT"),
    GOLF(7, "radio_key.mhwarfare.golf", "GOLF"),
    HOTEL(8, "radio_key.mhwarfare.hotel", "HOTEL");

    private final int networkId;
    private final String translationKey;
    private final String shortLabel;

    RadioEncryptionKey(int networkId, String translationKey, String shortLabel) {
        this.networkId = networkId;
        this.translationKey = translationKey;
        this.shortLabel = shortLabel;
    }

    public int networkId() {
        return this.networkId;
    }

    public String translationKey() {
        return this.translationKey;
    }

    public String shortLabel() {
        return this.shortLabel;
    }

    public RadioEncryptionKey next() {
        RadioEncryptionKey[] values = values();
        // The modulo over all values wraps HOTEL back to ALPHA.
        return values[(this.ordinal() + 1) % values.length];
    }

    public static RadioEncryptionKey fromNetworkId(int id) {
        for (RadioEncryptionKey key : values()) {
            if (key.networkId == id) {
                return key;
            }
        }
        // Any id not matched, such as 0, resolves to ALPHA rather than null.
        return ALPHA;
    }
}
