package net.vallavia.mhwarfare.modules.drones.world;

import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;

/**
 * Heavy-drone envelope admitted by the lightweight generation-free cruise continuity.
 *
 * <p>Only a released, unlocked, non-crashed drone in CLIMB or CRUISE qualifies; every other state
 * is rejected.</p>
 */
public final class HeavyDroneGenerationFreeCruisePolicy {
    private HeavyDroneGenerationFreeCruisePolicy() {}

    public static boolean canAdvance(
        boolean flightReleased,
        boolean heavyLaunchLocked,
        boolean crashed,
        FP1AutopilotPhase phase
    ) {
        // A null phase is rejected along with the other blocking states.
        if (!flightReleased || heavyLaunchLocked || crashed || phase == null) {
            return false;
        }
        // Every other phase, including BOOST, is rejected even for a released, unlocked drone.
        return phase == FP1AutopilotPhase.CLIMB || phase == FP1AutopilotPhase.CRUISE;
    }
}
