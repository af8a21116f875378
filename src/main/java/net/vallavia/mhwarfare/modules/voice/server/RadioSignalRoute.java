/*
 * Immutable outcome of a radio signal calculation. It holds the overall strength, whether the
 * signal went through a relay and which drone carried it, the direct strength for comparison, both
 * relay legs, and any added delay.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.UUID;

public record RadioSignalRoute(
        int signalPermille,
        boolean relayed,
        UUID relayDroneId,
        int directSignalPermille,
        int firstLegPermille,
        int secondLegPermille,
        int addedDelayTicks
) {
    /**
     * Permille values are clamped to 0–1000 and the delay floored at zero. Non-relayed routes
     * always have the drone id, legs and delay cleared.
     */
    public RadioSignalRoute {
        signalPermille = clampPermille(signalPermille);
        directSignalPermille = clampPermille(directSignalPermille);
        firstLegPermille = clampPermille(firstLegPermille);
        secondLegPermille = clampPermille(secondLegPermille);
        addedDelayTicks = Math.max(0, addedDelayTicks);
        if (!relayed) {
            relayDroneId = null;
            firstLegPermille = 0;
            secondLegPermille = 0;
            addedDelayTicks = 0;
        }
    }

    /**
     * Any positive signal counts as connected.
     */
    public boolean isConnected() {
        return signalPermille > 0;
    }

    /**
     * A direct route copies its signal into directSignalPermille.
     */
    public static RadioSignalRoute direct(int signalPermille) {
        return new RadioSignalRoute(signalPermille, false, null, signalPermille, 0, 0, 0);
    }

    public static RadioSignalRoute disconnected() {
        return direct(0);
    }

    private static int clampPermille(int value) {
        return Math.max(0, Math.min(1000, value));
    }
}
