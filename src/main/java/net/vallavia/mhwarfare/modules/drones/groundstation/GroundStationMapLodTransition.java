/*
 * Decides which sampling step the map shows next: coarser or equal steps apply at once, while a
 * finer step is held back behind a coverage flag. UNINITIALIZED marks that no step has been shown
 * yet, and both inputs are canonicalized before comparing.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapLodTransition {
    public static final int UNINITIALIZED = Integer.MIN_VALUE;

    private GroundStationMapLodTransition() {
    }

    public static int nextDisplayStep(int currentDisplayStep, int desiredStep, boolean desiredVisibleCoverageComplete) {
        int desired = GroundStationMapLod.canonicalize(desiredStep);
        if (currentDisplayStep == UNINITIALIZED) {
            return desired;
        }

        int current = GroundStationMapLod.canonicalize(currentDisplayStep);
        if (desired >= current) {
            return desired;
        }

        // Only switch to a finer step once its visible coverage is loaded
        return desiredVisibleCoverageComplete ? desired : current;
    }

    /**
     * True when the desired step is finer than the one shown, i.e. exactly the case where
     * nextDisplayStep may hold back; always false before the first step is set.
     */
    public static boolean isFineUpgradePending(int displayStep, int desiredStep) {
        if (displayStep == UNINITIALIZED) {
            return false;
        }

        return GroundStationMapLod.canonicalize(desiredStep) < GroundStationMapLod.canonicalize(displayStep);
    }
}
