/*
 * Cleans microphone frames with a per-sample DC-blocking high-pass and input gain, then an
 * optional frame-level noise gate with hangover and smoothed gain. Filter and gate state persist
 * between process calls, so frames should arrive in order; reset clears that state.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.Objects;

import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;

public final class VoicePreprocessor {
    private static final double DC_BLOCK_COEFFICIENT = 0.995;
    private static final int GATE_HANGOVER_FRAMES = 10;
    private static final double CLOSED_GATE_GAIN = 0.04;

    private double previousInput;
    private double previousOutput;
    private double currentGateGain = 1.0;
    private int gateHangoverFrames;

    public synchronized short[] process(short[] input, double inputGain, boolean noiseGateEnabled, double noiseGateThresholdRms) {
        Objects.requireNonNull(input, "input");
        short[] filtered = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            double currentInput = input[i];
            // Removes the constant offset; the history carries across calls so frame joins stay
            // continuous.
            double dcBlocked = currentInput - previousInput + DC_BLOCK_COEFFICIENT * previousOutput;
            previousInput = currentInput;
            previousOutput = dcBlocked;
            filtered[i] = Pcm16AudioMath.softLimit(dcBlocked * inputGain);
        }

        if (!noiseGateEnabled) {
            currentGateGain = 1.0;
            gateHangoverFrames = 0;
            return filtered;
        }

        double rms = Pcm16AudioMath.normalizedRms(filtered);
        if (rms >= noiseGateThresholdRms) {
            // A loud frame keeps the gate open through the next 9 quiet frames; the tenth closes
            // it.
            gateHangoverFrames = GATE_HANGOVER_FRAMES;
        } else if (gateHangoverFrames > 0) {
            gateHangoverFrames--;
        }

        double targetGain = gateHangoverFrames > 0 ? 1.0 : CLOSED_GATE_GAIN;
        // Opens fast and closes slowly: from 1.0, a closed target gives 0.904 after one frame.
        double smoothing = targetGain > currentGateGain ? 0.65 : 0.10;
        currentGateGain += (targetGain - currentGateGain) * smoothing;
        if (currentGateGain >= 0.999) {
            return filtered;
        }

        return Pcm16AudioMath.applyGain(filtered, currentGateGain);
    }

    public synchronized void reset() {
        previousInput = 0.0;
        previousOutput = 0.0;
        currentGateGain = 1.0;
        gateHangoverFrames = 0;
    }
}
