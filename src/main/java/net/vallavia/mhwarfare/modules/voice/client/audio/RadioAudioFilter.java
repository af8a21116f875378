/*
 * Turns 480-sample, 24 kHz voice frames into a radio sound. The chain is two one-pole high-pass
 * and two one-pole low-pass stages (260 to 3250 Hz), then a compressor, tanh saturation and hiss
 * that grows as the signal level drops. All stages keep state between frames, so each instance
 * belongs to one speaker's stream. The hiss generator is seeded from the speaker UUID, so the same
 * speaker always gets the same noise sequence after a reset. A sequence number lower than the
 * previous one resets the state.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;

public final class RadioAudioFilter {
    private static final double SAMPLE_RATE = 24_000.0;
    private static final double HIGH_PASS_HZ = 260.0;
    private static final double LOW_PASS_HZ = 3_250.0;
    /**
     * The cutoffs work out to a high-pass alpha of about 0.936 and a low-pass alpha of about 0.46
     * at 24 kHz.
     */
    private static final double HIGH_PASS_ALPHA = highPassAlpha(HIGH_PASS_HZ);
    private static final double LOW_PASS_ALPHA = lowPassAlpha(LOW_PASS_HZ);
    /**
     * Above 7200 the envelope's excess is divided by 4. An envelope of 12000 gives a level of 8400
     * and so a gain of 0.7.
     */
    private static final double COMPRESSOR_THRESHOLD = 7_200.0;
    private static final double COMPRESSOR_RATIO = 4.0;
    private static final double OUTPUT_GAIN = 1.28;
    /**
     * Only the first frame after construction or a reset fades in over its first 48 samples.
     */
    private static final int DECLICK_SAMPLES = Math.max(1, 48);

    private final long seed;

    private double previousInputStage1;
    private double highPassStage1;
    private double previousInputStage2;
    private double highPassStage2;
    private double lowPassStage1;
    private double lowPassStage2;
    private double compressorEnvelope;
    private double smoothedNoise;
    private double previousOutput;
    private double signalEnvelope = 1.0;
    private long randomState;
    private boolean initialized;
    private int lastSequence = Integer.MIN_VALUE;

    public RadioAudioFilter(UUID speakerId) {
        // A null speaker id becomes the all-zero UUID, so every null speaker gets the same seed.
        UUID safeId = speakerId == null ? new UUID(0L, 0L) : speakerId;
        this.seed = safeId.getMostSignificantBits()
                ^ Long.rotateLeft(safeId.getLeastSignificantBits(), 17)
                ^ 0x6A09E667F3BCC909L;
        this.randomState = seed;
    }

    public synchronized short[] process(short[] samples, int signalPermille, int sequence) {
        if (samples == null || samples.length != 480) {
            throw new IllegalArgumentException("Expected 480 PCM samples");
        }
        // The sentinel means no frame has been processed since the last reset. A repeated sequence
        // number does not reset.
        if (lastSequence != Integer.MIN_VALUE && sequence < lastSequence) {
            reset();
        }
        lastSequence = sequence;
        double requestedSignal = Pcm16AudioMath.clamp(signalPermille / 1_000.0, 0.0, 1.0);
        short[] output = new short[samples.length];
        for (int index = 0; index < samples.length; index++) {
            double input = samples[index];
            highPassStage1 = HIGH_PASS_ALPHA * (highPassStage1 + input - previousInputStage1);
            previousInputStage1 = input;
            highPassStage2 = HIGH_PASS_ALPHA * (highPassStage2 + highPassStage1 - previousInputStage2);
            previousInputStage2 = highPassStage1;
            lowPassStage1 += LOW_PASS_ALPHA * (highPassStage2 - lowPassStage1);
            lowPassStage2 += LOW_PASS_ALPHA * (lowPassStage1 - lowPassStage2);
            double bandLimited = lowPassStage2;

            double absolute = Math.abs(bandLimited);
            // The envelope rises fast (0.18 per sample) and falls slowly (0.0025), so peaks are
            // caught at once and released gradually.
            double envelopeCoefficient = absolute > compressorEnvelope ? 0.18 : 0.0025;
            compressorEnvelope += envelopeCoefficient * (absolute - compressorEnvelope);
            double compressorGain = 1.0;
            if (compressorEnvelope > COMPRESSOR_THRESHOLD) {
                double compressedLevel = COMPRESSOR_THRESHOLD
                        + ((compressorEnvelope - COMPRESSOR_THRESHOLD) / COMPRESSOR_RATIO);
                compressorGain = compressedLevel / compressorEnvelope;
            }

            // The signal level follows the requested value by 0.09% per sample, so changes take
            // effect over many frames rather than jumping.
            signalEnvelope += 0.0009 * (requestedSignal - signalEnvelope);
            double weakness = 1.0 - signalEnvelope;
            // Weakness below 0.08 produces no hiss. When the signal has fully settled at 0,
            // weakness is 1 and the amplitude is 38 + 720 = 758.
            double noiseAmplitude = weakness < 0.08 ? 0.0 : 38.0 + Math.pow(weakness, 1.55) * 720.0;
            // A 64-bit linear congruential step. Bits 40 to 55 give a value in -1 to +1, which a
            // 0.11 smoothing factor then softens.
            randomState = randomState * 6364136223846793005L + 1442695040888963407L;
            double whiteNoise = ((randomState >>> 40) & 0xFFFFL) / 32_767.5 - 1.0;
            smoothedNoise += 0.11 * (whiteNoise - smoothedNoise);

            double processed = bandLimited * compressorGain * OUTPUT_GAIN;
            // tanh saturation caps the voice near ±14200 before the hiss is added, and softLimit
            // bounds the final sum.
            processed = Math.tanh(processed / 12_800.0) * 14_200.0;
            processed += smoothedNoise * noiseAmplitude;
            // Blends from the previous output, which is 0 after a reset, into the processed
            // sample. Index 0 uses 1/48 of the new value, and index 47 uses all of it.
            if (!initialized && index < DECLICK_SAMPLES) {
                double blend = (index + 1.0) / DECLICK_SAMPLES;
                processed = (previousOutput * (1.0 - blend)) + (processed * blend);
            }
            output[index] = Pcm16AudioMath.softLimit(processed);
            previousOutput = output[index];
        }
        initialized = true;
        return output;
    }

    /**
     * Restores the state from construction, including the seeded noise sequence, so output after a
     * reset repeats for the same input.
     */
    public synchronized void reset() {
        previousInputStage1 = 0.0;
        highPassStage1 = 0.0;
        previousInputStage2 = 0.0;
        highPassStage2 = 0.0;
        lowPassStage1 = 0.0;
        lowPassStage2 = 0.0;
        compressorEnvelope = 0.0;
        smoothedNoise = 0.0;
        previousOutput = 0.0;
        signalEnvelope = 1.0;
        randomState = seed;
        initialized = false;
        lastSequence = Integer.MIN_VALUE;
    }

    /**
     * Alpha for the high-pass stages is RC / (RC + dt) with dt = 1/24000.
     */
    private static double highPassAlpha(double cutoffHz) {
        double dt = 1.0 / SAMPLE_RATE;
        double rc = 1.0 / (2.0 * Math.PI * cutoffHz);
        return rc / (rc + dt);
    }

    /**
     * Alpha for the low-pass stages is dt / (RC + dt), the smoothing weight of each low-pass step.
     */
    private static double lowPassAlpha(double cutoffHz) {
        double dt = 1.0 / SAMPLE_RATE;
        double rc = 1.0 / (2.0 * Math.PI * cutoffHz);
        return dt / (rc + dt);
    }
}
