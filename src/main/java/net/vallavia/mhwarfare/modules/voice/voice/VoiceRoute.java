/*
 * Routes audio can take, each with a fixed wire id; the radio and radio-speaker routes share radio
 * processing.
 */
package net.vallavia.mhwarfare.modules.voice.voice;

public enum VoiceRoute {
    PROXIMITY(0),
    RADIO(1),
    RADIO_SPEAKER(2);

    private final int networkId;

    VoiceRoute(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return this.networkId;
    }

    public boolean usesRadioProcessing() {
        return this == RADIO || this == RADIO_SPEAKER;
    }

    /**
     * Unlike ProximityVoiceMode, an unknown id throws instead of falling back.
     */
    public static VoiceRoute fromNetworkId(int id) {
        return switch (id) {
            case 0 -> PROXIMITY;
            case 1 -> RADIO;
            case 2 -> RADIO_SPEAKER;
            default -> throw new IllegalArgumentException("Unknown voice route id: " + id);
        };
    }
}
