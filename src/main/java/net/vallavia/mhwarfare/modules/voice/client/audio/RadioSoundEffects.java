/*
 * Synthesizes short radio cues (push-to-talk clicks, a two-beep busy tone and squelch noise
 * bursts) as 24 kHz 16-bit frames. Each public method hands render a per-sample lambda and a fixed
 * seed, so a cue comes out the same on every call with the same argument. Inside a lambda, each
 * filteredNoise call advances one shared filter, so the order of those calls shapes the sound.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;

public final class RadioSoundEffects {
    private static final double TWO_PI = Math.PI * 2.0;

    private RadioSoundEffects() {
    }

    public static short[][] pttPress() {
        return render(58, (sampleIndex, timeSeconds, totalSamples, randomState) -> {
            // Dividing by totalSamples - 1 makes progress reach exactly 1 on the last sample, so
            // every decay term below ends at zero.
            double progress = (double) sampleIndex / Math.max(1, totalSamples - 1);
            double edge = edgeEnvelope(sampleIndex, totalSamples, 8, 42);
            // The eighth-power decay gives a sharp click, while the body fades more slowly; both
            // read the same filter in turn.
            double click = filteredNoise(randomState) * Math.pow(1.0 - progress, 8.0) * 0.34;
            double body = filteredNoise(randomState) * Math.pow(1.0 - progress, 3.4) * 0.045;
            return (click + body) * edge;
        }, 328L);
    }

    public static short[][] pttRelease() {
        return render(76, (sampleIndex, timeSeconds, totalSamples, randomState) -> {
            double progress = (double) sampleIndex / Math.max(1, totalSamples - 1);
            double edge = edgeEnvelope(sampleIndex, totalSamples, 8, 52);
            double click = filteredNoise(randomState) * Math.pow(1.0 - progress, 7.0) * 0.28;
            double tail = filteredNoise(randomState) * Math.pow(1.0 - progress, 2.4) * 0.075;
            return (click + tail) * edge;
        }, 329L);
    }

    public static short[][] busyTone() {
        return render(310, (sampleIndex, timeSeconds, totalSamples, randomState) -> {
            double millis = timeSeconds * 1000.0;
            // Two 92 ms bursts with a 78 ms gap; from 262 ms to the end of the 310 ms buffer stays
            // silent.
            boolean first = millis >= 0.0 && millis < 92.0;
            boolean second = millis >= 170.0 && millis < 262.0;
            if (!first && !second) {
                return 0.0;
            }
            double localMillis = first ? millis : millis - 170.0;
            double localProgress = localMillis / 92.0;
            // Half-sine envelope over each burst; the tone uses absolute time, so its phase runs
            // on across the gap rather than restarting.
            double envelope = Math.sin(Math.PI * Math.min(1.0, Math.max(0.0, localProgress)));
            return Math.sin(TWO_PI * 880.0 * timeSeconds) * envelope * 0.26;
        }, 336L);
    }

    public static short[][] squelchOpen(int signalPermille) {
        // A weaker signal gives louder noise: signalPermille 250 gives weakness 0.75 and a noise
        // gain of 0.055 + 0.75 * 0.095 ≈ 0.126; values outside 0 to 1000 are clamped here, but the
        // seed uses the raw value.
        double weakness = 1.0 - Pcm16AudioMath.clamp(signalPermille / 1000.0, 0.0, 1.0);
        return render(64, (sampleIndex, timeSeconds, totalSamples, randomState) -> {
            double progress = (double) sampleIndex / Math.max(1, totalSamples - 1);
            double edge = edgeEnvelope(sampleIndex, totalSamples, 10, 48);
            double click = filteredNoise(randomState) * Math.pow(1.0 - progress, 7.5) * 0.19;
            double noise = filteredNoise(randomState) * Math.pow(1.0 - progress, 1.9) * (0.055 + weakness * 0.095);
            return (click + noise) * edge;
        }, 337L + signalPermille);
    }

    public static short[][] squelchClose(int signalPermille) {
        double weakness = 1.0 - Pcm16AudioMath.clamp(signalPermille / 1000.0, 0.0, 1.0);
        return render(84, (sampleIndex, timeSeconds, totalSamples, randomState) -> {
            double progress = (double) sampleIndex / Math.max(1, totalSamples - 1);
            double edge = edgeEnvelope(sampleIndex, totalSamples, 10, 64);
            double noise = filteredNoise(randomState) * Math.pow(1.0 - progress, 1.8) * (0.075 + weakness * 0.125);
            return noise * edge;
        }, 338L + signalPermille);
    }

    // Renders into 480-sample frames at 24 kHz, zero-padding the last frame.
    private static short[][] render(int durationMs, SampleGenerator generator, long seed) {
        // At least 480 samples are rendered, so durations under 20 ms grow to one frame; 310 ms
        // gives 7440 samples, so 16 frames with the last 240 zero-padded.
        int totalSamples = Math.max(480,
                (int) Math.ceil(24000.0 * (durationMs / 1000.0)));
        int frameCount = (int) Math.ceil(totalSamples / 480.0);
        List<short[]> frames = new ArrayList<>(frameCount);
        // A new RandomState per render starts the filter at zero, so the seed alone fixes the
        // output.
        RandomState state = new RandomState(new Random(seed));
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            short[] frame = new short[480];
            for (int i = 0; i < frame.length; i++) {
                int absoluteIndex = frameIndex * frame.length + i;
                if (absoluteIndex >= totalSamples) {
                    frame[i] = 0;
                    continue;
                }
                double t = absoluteIndex / 24000.0;
                double sample = generator.generate(absoluteIndex, t, totalSamples, state);
                // Generator output is taken as full scale at ±1.0.
                frame[i] = Pcm16AudioMath.softLimit(sample * 32767.0);
            }
            frames.add(frame);
        }
        return frames.toArray(short[][]::new);
    }

    /**
     * Quarter-sine fade-in over the first fadeInSamples times a fade-out over the last
     * fadeOutSamples, zero at both ends; with fadeIn 8, sample 4 gives sin(π/4) ≈ 0.71.
     */
    private static double edgeEnvelope(int sampleIndex, int totalSamples, int fadeInSamples, int fadeOutSamples) {
        double fadeIn = Pcm16AudioMath.clamp(sampleIndex / (double) Math.max(1, fadeInSamples), 0.0, 1.0);
        int remainingSamples = Math.max(0, totalSamples - 1 - sampleIndex);
        double fadeOut = Pcm16AudioMath.clamp(remainingSamples / (double) Math.max(1, fadeOutSamples), 0.0, 1.0);
        return Math.sin(fadeIn * Math.PI * 0.5) * Math.sin(fadeOut * Math.PI * 0.5);
    }

    private static double filteredNoise(RandomState state) {
        // One-pole low-pass: each call moves the stored value 18% toward a new white sample, which
        // softens the noise and correlates consecutive calls.
        double white = state.random.nextDouble() * 2.0 - 1.0;
        state.filteredNoise += (white - state.filteredNoise) * 0.18;
        return state.filteredNoise;
    }

    @FunctionalInterface
    private interface SampleGenerator {
        double generate(int sampleIndex, double timeSeconds, int totalSamples, RandomState randomState);
    }

    private static final class RandomState {
        private final Random random;
        private double filteredNoise;

        private RandomState(Random random) {
            this.random = random;
        }
    }
}
