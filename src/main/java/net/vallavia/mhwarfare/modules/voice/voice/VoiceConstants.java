/*
 * Shared protocol and size limits: a packet carries at most 3 frames of 480 bytes, so 1440 audio
 * bytes, and the largest proximity range is SHOUT's 80 blocks, or 6400 squared.
 */
package net.vallavia.mhwarfare.modules.voice.voice;

public final class VoiceConstants {
    public static final int NETWORK_PROTOCOL_VERSION = 11;

    public static final int FRAMES_PER_PACKET = 3;
    public static final int BYTES_PER_ENCODED_FRAME = 480;
    public static final int MAX_PACKET_AUDIO_BYTES = FRAMES_PER_PACKET * BYTES_PER_ENCODED_FRAME;

    public static final double MAX_PROXIMITY_RANGE_BLOCKS = ProximityVoiceMode.SHOUT.rangeBlocks();
    public static final double MAX_PROXIMITY_RANGE_SQUARED = ProximityVoiceMode.SHOUT.rangeSquared();

    private VoiceConstants() {
    }
}
