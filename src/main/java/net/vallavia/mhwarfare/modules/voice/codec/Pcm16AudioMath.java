/*
 * Stateless helpers for 16-bit PCM. normalizedRms feeds levelPercent for a 0 to 100 meter, and
 * applyGain scales samples with saturation. Byte conversion reads little-endian frames down to
 * mono by averaging channels and writes mono back out by duplicating each sample.
 * toLittleEndianStereoBytes either interleaves left and right or mixes them through softLimit, and
 * the clamp overloads are shared with MuLawCodec.
 */
package net.vallavia.mhwarfare.modules.voice.codec;

import java.util.Objects;

public final class Pcm16AudioMath {
    private Pcm16AudioMath() {
    }

    /**
     * Samples are divided by 32768, so full scale gives about 1.0; null or empty input returns 0.
     */
    public static double normalizedRms(short[] samples) {
        if (samples == null || samples.length == 0) {
            return 0.0D;
        }

        double sumSquares = 0.0D;
        for (short sample : samples) {
            double normalized = sample / 32768.0D;
            sumSquares += normalized * normalized;
        }
        return Math.sqrt(sumSquares / samples.length);
    }

    public static int levelPercent(double normalizedRms) {
        if (!Double.isFinite(normalizedRms) || normalizedRms <= 0.0D) {
            return 0;
        }
        // Maps -55 dBFS to 0 and -10 dBFS to 100. For example, an RMS of 0.1 gives -20 dB, then 35
        // / 45 = 0.778, which rounds to 78; the 1e-7 floor keeps log10 finite for tiny positive
        // input.
        double db = 20.0D * Math.log10(Math.max(1.0e-7D, normalizedRms));
        double normalized = (db + 55.0D) / 45.0D;
        return (int) Math.round(clamp(normalized, 0.0D, 1.0D) * 100.0D);
    }

    public static short[] applyGain(short[] samples, double gain) {
        Objects.requireNonNull(samples, "samples");
        if (!Double.isFinite(gain) || gain < 0.0D) {
            throw new IllegalArgumentException("Gain must be finite and non-negative");
        }
        // Unit gain still returns a fresh array, so the result is never the caller's array.
        if (gain == 1.0D) {
            return samples.clone();
        }

        short[] result = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Rounds, then saturates: 20000 * 2.0 = 40000 becomes 32767, and 3 * 0.5 = 1.5 rounds
            // to 2.
            int scaled = (int) Math.round(samples[i] * gain);
            result[i] = (short) clamp(scaled, Short.MIN_VALUE, Short.MAX_VALUE);
        }
        return result;
    }

    /**
     * Reads little-endian signed 16-bit PCM and averages interleaved frames down to mono.
     */
    public static short[] fromLittleEndianBytes(byte[] bytes, int channels) {
        Objects.requireNonNull(bytes, "bytes");
        if (channels <= 0) {
            throw new IllegalArgumentException("Channel count must be positive");
        }
        int frameSize = channels * 2;
        // Only whole frames are accepted, each being channels * 2 bytes.
        if (bytes.length % frameSize != 0) {
            throw new IllegalArgumentException("PCM16 byte count must be divisible by frame size");
        }

        int frameCount = bytes.length / frameSize;
        short[] mono = new short[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            // A long sum cannot overflow however many channels are added.
            long sum = 0L;
            int base = frame * frameSize;
            for (int channel = 0; channel < channels; channel++) {
                int offset = base + (channel * 2);
                int low = bytes[offset] & 0xFF;
                // The high byte keeps its sign through byte-to-int promotion, while the low byte
                // is masked to 0..255.
                int high = bytes[offset + 1] << 8;
                sum += (short) (high | low);
            }
            // Integer division truncates toward zero: stereo samples -3 and 0 average to -1.
            mono[frame] = (short) (sum / channels);
        }
        return mono;
    }

    public static short[] fromLittleEndianBytes(byte[] bytes) {
        return fromLittleEndianBytes(bytes, 1);
    }

    /** Converts mono PCM16 into little-endian bytes, optionally duplicating it to all output channels. */
    public static byte[] toLittleEndianBytes(short[] monoSamples, int channels) {
        Objects.requireNonNull(monoSamples, "monoSamples");
        if (channels <= 0) {
            throw new IllegalArgumentException("Channel count must be positive");
        }
        // Each mono sample is written once per channel, two bytes each.
        byte[] bytes = new byte[monoSamples.length * channels * 2];
        int offset = 0;
        for (short sample : monoSamples) {
            for (int channel = 0; channel < channels; channel++) {
                bytes[offset++] = (byte) (sample & 0xFF);
                bytes[offset++] = (byte) ((sample >>> 8) & 0xFF);
            }
        }
        return bytes;
    }

    public static byte[] toLittleEndianBytes(short[] samples) {
        return toLittleEndianBytes(samples, 1);
    }

    /** Converts left/right PCM16 into interleaved little-endian mono or stereo bytes. */
    public static byte[] toLittleEndianStereoBytes(short[] left, short[] right, int outputChannels) {
        Objects.requireNonNull(left, "left");
        Objects.requireNonNull(right, "right");
        if (left.length != right.length) {
            throw new IllegalArgumentException("Left and right channel lengths must match");
        }
        if (outputChannels != 1 && outputChannels != 2) {
            throw new IllegalArgumentException("Only mono or stereo output is supported");
        }

        byte[] bytes = new byte[left.length * outputChannels * 2];
        int offset = 0;
        for (int i = 0; i < left.length; i++) {
            if (outputChannels == 1) {
                // The average of two shorts stays in range, but loud sums pass through the soft
                // knee; for example, 32000 on both sides comes out near 31600.
                short mixed = softLimit((left[i] + right[i]) * 0.5D);
                bytes[offset++] = (byte) (mixed & 0xFF);
                bytes[offset++] = (byte) ((mixed >>> 8) & 0xFF);
            } else {
                short leftSample = left[i];
                short rightSample = right[i];
                bytes[offset++] = (byte) (leftSample & 0xFF);
                bytes[offset++] = (byte) ((leftSample >>> 8) & 0xFF);
                bytes[offset++] = (byte) (rightSample & 0xFF);
                bytes[offset++] = (byte) ((rightSample >>> 8) & 0xFF);
            }
        }
        return bytes;
    }

    /** Smoothly compresses sums/overdrive above 90% FS while leaving normal audio untouched below the knee. */
    public static short softLimit(double sample) {
        // The knee sits at 0.9 of 32768, about 29491.
        double normalized = sample / 32768.0D;
        double absolute = Math.abs(normalized);
        if (absolute <= 0.9D) {
            return (short) Math.round(clamp(sample, Short.MIN_VALUE, Short.MAX_VALUE));
        }
        // Above the knee, tanh squeezes the remaining excess into the last 10% of full scale, so
        // the output approaches but never exceeds 32767 in magnitude.
        double aboveKnee = (absolute - 0.9D) / 0.1D;
        double limitedAbsolute = 0.9D + (0.1D * Math.tanh(aboveKnee));
        // copySign restores the polarity that Math.abs dropped.
        double limited = Math.copySign(limitedAbsolute * 32767.0D, normalized);
        return (short) Math.round(clamp(limited, Short.MIN_VALUE, Short.MAX_VALUE));
    }

    /**
     * When min exceeds max, the result is min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
