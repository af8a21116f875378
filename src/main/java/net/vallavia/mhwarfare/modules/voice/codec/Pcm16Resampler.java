/*
 * Resamples one PCM frame by linear interpolation to exactly outputSampleCount samples, whatever
 * the rate ratio, stepping through the input by the ratio of the two rates.
 */
package net.vallavia.mhwarfare.modules.voice.codec;

import java.util.Objects;

/** Deterministic linear resampler for PCM16 frames. */
public final class Pcm16Resampler {
    private Pcm16Resampler() {
    }

    public static short[] resample(short[] input, int inputSampleRate, int outputSampleRate, int outputSampleCount) {
        Objects.requireNonNull(input, "input");
        if (input.length == 0) {
            throw new IllegalArgumentException("Input PCM frame must not be empty");
        }
        if (inputSampleRate <= 0 || outputSampleRate <= 0 || outputSampleCount <= 0) {
            throw new IllegalArgumentException("Sample rates and output sample count must be positive");
        }
        // Same rate and same length returns an unchanged copy.
        if (inputSampleRate == outputSampleRate && input.length == outputSampleCount) {
            return input.clone();
        }
        short[] output = new short[outputSampleCount];
        // At 48000 to 24000 the step is 2.0, so output i reads input[2i]; at 16000 to 24000 the
        // step is 0.667, and output 1 lies two thirds of the way from input[0] to input[1].
        double sourceStep = (double) inputSampleRate / (double) outputSampleRate;
        for (int outputIndex = 0; outputIndex < outputSampleCount; outputIndex++) {
            double sourcePosition = outputIndex * sourceStep;
            // Positions past the last input sample repeat it, because both indexes clamp to the
            // end and the difference becomes zero.
            int leftIndex = Math.min(input.length - 1, (int) sourcePosition);
            int rightIndex = Math.min(input.length - 1, leftIndex + 1);
            double fraction = sourcePosition - leftIndex;
            double interpolated = input[leftIndex] + ((input[rightIndex] - input[leftIndex]) * fraction);
            output[outputIndex] = (short) Math.round(interpolated);
        }
        return output;
    }
}
