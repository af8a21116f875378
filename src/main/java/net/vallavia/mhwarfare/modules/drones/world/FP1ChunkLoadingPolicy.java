package net.vallavia.mhwarfare.modules.drones.world;

import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;

/**
 * FP-1 loading policy.
 *
 * <p>A released FP-1 owns the physical corridor in its active flight phases. Once crashed or
 * failed, it keeps the corridor only while it is airborne or moving. Unreleased drones never own
 * it.</p>
 */
public final class FP1ChunkLoadingPolicy {
    private FP1ChunkLoadingPolicy() {}

    public static boolean shouldOwnPhysicalCorridor(
        final boolean flightReleased,
        final boolean crashed,
        final FP1AutopilotPhase phase,
        final boolean airborneOrMoving
    ) {
        if (!flightReleased || phase == null) {
            return false;
        }
        // Crashed or FAILED drones keep the corridor only while airborne or moving. PRELAUNCH
        // never keeps it.
        return !crashed && phase != FP1AutopilotPhase.FAILED ? switch (phase) {
            case BOOST, CLIMB, CRUISE, APPROACH, TERMINAL, ABORT -> true;
            // FAILED cannot reach this switch, but the switch expression must cover every
            // constant.
            case PRELAUNCH, FAILED -> false;
        } : airborneOrMoving;
    }
}
