/*
 * Scores how strongly a hit at a local right/forward offset points at a given part, starting from
 * 1 and multiplying in a side factor and a station factor.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

public final class DroneBreakablePartHitLocalization {
    /**
     * Offsets within ±0.10 count as centred and give no side or station preference.
     */
    private static final double AXIS_DEAD_ZONE = 0.10D;

    private DroneBreakablePartHitLocalization() {
    }

    public static double weight(DroneBreakablePartDefinition part,
                                double localRight,
                                double localForward) {
        if (part == null) {
            return 0.0D;
        }

        // Parts on the hit side/station are favoured, parts on the opposite one are damped.
        double weight = 1.0D;
        // A hit matching both side and station scores 1 × 2.75 × 1.85 = 5.0875, while one opposite
        // on both scores 0.48 × 0.68 = 0.3264. A zero sign on either the part or the hit leaves
        // that factor out.
        int hitSide = axisSign(localRight);
        if (part.side().sign() != 0 && hitSide != 0) {
            weight *= hitSide == part.side().sign() ? 2.75D : 0.48D;
        }

        int hitStation = axisSign(localForward);
        if (part.station().sign() != 0 && hitStation != 0) {
            weight *= hitStation == part.station().sign() ? 1.85D : 0.68D;
        }
        return weight;
    }

    public static int axisSign(double localAxis) {
        // NaN and infinite offsets are also treated as centred and return 0.
        if (!Double.isFinite(localAxis) || Math.abs(localAxis) <= AXIS_DEAD_ZONE) {
            return 0;
        }
        return localAxis > 0.0D ? 1 : -1;
    }
}
