/*
 * Converts signed 16-bit PCM samples to and from 8-bit mu-law bytes. The array methods and the
 * ranged decode just loop over encodeSample and decodeSample, and the ranged decode reads its
 * slice in place. The class holds no state.
 */
package net.vallavia.mhwarfare.modules.voice.codec;

import java.util.Objects;

public final class MuLawCodec {
    /**
     * The bias is added to the clipped magnitude before the segment search and subtracted again on
     * decode; CLIP keeps 32635 + 132 = 32767 inside 15 bits.
     */
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private MuLawCodec() {
    }

    public static byte[] encode(short[] pcmSamples) {
        Objects.requireNonNull(pcmSamples, "pcmSamples");
        byte[] encoded = new byte[pcmSamples.length];
        for (int i = 0; i < pcmSamples.length; i++) {
            encoded[i] = encodeSample(pcmSamples[i]);
        }
        return encoded;
    }

    public static short[] decode(byte[] encodedSamples) {
        Objects.requireNonNull(encodedSamples, "encodedSamples");
        short[] decoded = new short[encodedSamples.length];
        for (int i = 0; i < encodedSamples.length; i++) {
            decoded[i] = decodeSample(encodedSamples[i]);
        }
        return decoded;
    }

    /** Decodes an exact u-law payload range without allocating an intermediate byte slice. */
    public static short[] decode(byte[] encodedSamples, int offset, int length) {
        Objects.requireNonNull(encodedSamples, "encodedSamples");
        // The range must lie inside the array; a zero length yields an empty array.
        if (offset < 0 || length < 0 || offset + length > encodedSamples.length) {
            throw new IndexOutOfBoundsException("Invalid mu-law decode range");
        }
        short[] decoded = new short[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = decodeSample(encodedSamples[offset + i]);
        }
        return decoded;
    }

    public static byte encodeSample(short pcmSample) {
        int sample = pcmSample;
        // Takes bit 15 of the sign-extended sample, so any negative value gives 0x80 and any other
        // value gives 0.
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        sample = Math.min(sample, CLIP) + BIAS;

        int exponent = 7;
        // Finds the highest set bit from 14 down to 8, falling back to exponent 0: 1000 + 132 =
        // 1132 stops at bit 10, giving exponent 3, mantissa (1132 >> 6) & 0x0F = 1 and byte ~0x31.
        for (int expMask = 0x4000; exponent > 0 && (sample & expMask) == 0; exponent--, expMask >>= 1) {
            // Scan for the most significant segment.
        }

        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short decodeSample(byte encodedSample) {
        int value = (~encodedSample) & 0xFF;
        int sign = value & 0x80;
        int exponent = (value >>> 4) & 0x07;
        int mantissa = value & 0x0F;

        // The byte encoded from 1000 decodes to ((1 << 3) + 132) << 3 - 132 = 988.
        int sample = ((mantissa << 3) + BIAS) << exponent;
        sample -= BIAS;
        if (sign != 0) {
            sample = -sample;
        }
        return (short) Pcm16AudioMath.clamp(sample, Short.MIN_VALUE, Short.MAX_VALUE);
    }
}
