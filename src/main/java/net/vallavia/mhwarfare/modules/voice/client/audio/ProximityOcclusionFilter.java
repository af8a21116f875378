/*
 * Muffles 480-sample voice frames with a one-pole low-pass filter. Its cutoff follows an occlusion
 * level in permille, smoothed from frame to frame. The filter state and the smoothed level carry
 * over between calls, so one instance serves one stream, and reset clears it for reuse.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;

public final class ProximityOcclusionFilter {
    private double lowPassState;
    private double smoothedOcclusion = 1.0D;

    public short[] process(short[] input, int occlusionPermille) {
        if (input == null || input.length != 480) {
            throw new IllegalArgumentException("Unexpected proximity voice frame size");
        }
        double targetOcclusion = Pcm16AudioMath.clamp(occlusionPermille / 1_000.0D, 0.0D, 1.0D);
        // Moves 22% of the way to the target each frame. From 1.0 toward 0, the level goes to 0.78
        // after one frame.
        smoothedOcclusion += (targetOcclusion - smoothedOcclusion) * 0.22D;
        // The cutoff runs from 900 Hz at full occlusion (0) to 6900 Hz when clear (1). At 24 kHz
        // that gives alpha of about 0.21 and 0.84.
        double cutoffHz = 900.0D + (6_000.0D * Math.pow(smoothedOcclusion, 1.6D));
        double alpha = 1.0D - Math.exp(-2.0D * Math.PI * cutoffHz / 24_000.0D);
        short[] output = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            lowPassState += alpha * ((double) input[i] - lowPassState);
            output[i] = Pcm16AudioMath.softLimit(lowPassState);
        }
        return output;
    }

    public void reset() {
        lowPassState = 0.0D;
        smoothedOcclusion = 1.0D;
    }
}
