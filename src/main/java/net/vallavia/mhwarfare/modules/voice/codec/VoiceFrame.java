/*
 * Immutable frame of encoded audio with its sequence and capture time; the array is copied on the
 * way in and on the way out.
 */
package net.vallavia.mhwarfare.modules.voice.codec;

import java.util.Arrays;

public record VoiceFrame(int sequence, long capturedAtNanos, byte[] encodedAudio) {
    public VoiceFrame {
        // Defensive copy keeps the frame immutable.
        encodedAudio = Arrays.copyOf(encodedAudio, encodedAudio.length);
    }

    @Override
    public byte[] encodedAudio() {
        // Returns a fresh copy each call, so callers cannot change the stored bytes.
        return Arrays.copyOf(encodedAudio, encodedAudio.length);
    }
}
