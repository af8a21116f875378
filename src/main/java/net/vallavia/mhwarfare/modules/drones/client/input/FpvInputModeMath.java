/*
 * Picks keyboard or gamepad control for FPV flight from which source is actively flying and
 * whether a gamepad is connected.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

public final class FpvInputModeMath {
    public enum Mode {
        KEYBOARD,
        GAMEPAD
    }

    private FpvInputModeMath() {
    }

    public static Mode resolve(Mode previous,
                               boolean keyboardFlightActive,
                               boolean gamepadConnected,
                               boolean gamepadFlightActive) {
        // Keyboard activity wins. With neither source active the previous mode holds, except that
        // a lost gamepad falls back to KEYBOARD. A null previous mode counts as KEYBOARD.
        Mode safePrevious = previous == null ? Mode.KEYBOARD : previous;
        if (keyboardFlightActive) {
            return Mode.KEYBOARD;
        }

        if (gamepadConnected && gamepadFlightActive) {
            return Mode.GAMEPAD;
        }

        if (!gamepadConnected && safePrevious == Mode.GAMEPAD) {
            return Mode.KEYBOARD;
        }

        return safePrevious;
    }
}
