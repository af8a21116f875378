/*
 * Turns key presses into a transmitting flag for the chosen activation mode. The caller passes the
 * current key state and availability on each update and gets back a Transition that reports a
 * start or a stop. keyWasDown carries the previous key state, so toggling reacts only to a fresh
 * press.
 */
package net.vallavia.mhwarfare.modules.voice.voice;

public final class VoiceTransmitLatch {
    private boolean keyWasDown;
    private boolean transmitting;

    public Transition update(VoiceActivationMode mode, boolean keyDown, boolean transmissionAvailable) {
        boolean wasTransmitting = this.transmitting;
        // A null mode behaves as HOLD.
        VoiceActivationMode safeMode = mode == null ? VoiceActivationMode.HOLD : mode;

        // When transmission is unavailable, the flag is forced off whatever the mode.
        if (!transmissionAvailable) {
            this.transmitting = false;
        } else if (safeMode == VoiceActivationMode.HOLD) {
            this.transmitting = keyDown;
        } else if (safeMode == VoiceActivationMode.TOGGLE) {
            // Flips only on a rising edge: key states down, down, up, down give on, on, on, off.
            if (keyDown && !this.keyWasDown) {
                this.transmitting = !this.transmitting;
            }
        } else if (safeMode == VoiceActivationMode.VOICE) {
            // Voice activation never latches a transmission here.
            this.transmitting = false;
        }

        // The key state is stored even when transmission is unavailable, so a key still held when
        // availability returns does not toggle.
        this.keyWasDown = keyDown;
        return new Transition(wasTransmitting, this.transmitting);
    }

    /**
     * Recording the current key state means that a key held through the reset does not count as a
     * new press in TOGGLE mode.
     */
    public Transition reset(boolean keyDown) {
        boolean wasTransmitting = this.transmitting;
        this.transmitting = false;
        this.keyWasDown = keyDown;
        return new Transition(wasTransmitting, false);
    }

    public boolean isTransmitting() {
        return this.transmitting;
    }

    public record Transition(boolean wasTransmitting, boolean isTransmitting) {
        public boolean started() {
            return !this.wasTransmitting && this.isTransmitting;
        }

        public boolean stopped() {
            return this.wasTransmitting && !this.isTransmitting;
        }
    }
}
