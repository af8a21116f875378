/*
 * Fixes the voice stream at 24 kHz, mono, 16-bit samples in 20 ms frames. It lists candidate
 * device rates and channel counts, and derives per-frame sample and byte counts plus Java Sound
 * formats for any rate and channel count.
 */
package net.vallavia.mhwarfare.modules.voice.codec;

import javax.sound.sampled.AudioFormat;

public final class VoiceAudioFormat {
    public static final int SAMPLE_RATE = 24_000;
    public static final int CHANNELS = 1;
    public static final int SAMPLE_SIZE_BITS = 16;
    public static final int FRAME_DURATION_MS = 20;
    /**
     * 24000 * 20 / 1000 = 480 samples, and 480 * 1 * 2 = 960 bytes.
     */
    public static final int SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_DURATION_MS / 1000;
    public static final int PCM_BYTES_PER_FRAME = SAMPLES_PER_FRAME * CHANNELS * (SAMPLE_SIZE_BITS / 8);
    /** Capture formats accepted for microphone input. */
    public static final int[] CAPTURE_SAMPLE_RATES = new int[]{48_000, 44_100, 32_000, 24_000, 16_000};
    /**
     * Capture channels list mono first, while output channels list stereo first.
     */
    public static final int[] CAPTURE_CHANNEL_COUNTS = new int[]{1, 2};
    /** Preferred playback device formats. */
    public static final int[] OUTPUT_SAMPLE_RATES = new int[]{48_000, 44_100, 32_000, 24_000, 16_000};
    public static final int[] OUTPUT_CHANNEL_COUNTS = new int[]{2, 1};

    private VoiceAudioFormat() {
    }

    public static AudioFormat javaSoundFormat() {
        return javaSoundFormat(SAMPLE_RATE, CHANNELS);
    }

    public static AudioFormat javaSoundFormat(int sampleRate, int channels) {
        // Signed PCM, frame size channels * 2 bytes, frame rate equal to the sample rate,
        // little-endian.
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, SAMPLE_SIZE_BITS, channels,
                channels * (SAMPLE_SIZE_BITS / 8), sampleRate, false);
    }

    public static int samplesPerFrame(int sampleRate) {
        // Integer division: 44100 Hz gives 882 samples per 20 ms frame.
        return sampleRate * FRAME_DURATION_MS / 1000;
    }

    public static int bytesPerFrame(int sampleRate, int channels) {
        return samplesPerFrame(sampleRate) * channels * (SAMPLE_SIZE_BITS / 8);
    }
}
