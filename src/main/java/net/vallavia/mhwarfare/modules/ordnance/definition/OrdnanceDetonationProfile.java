/*
 * Holds the fuse and timing settings of one ordnance definition. The compact constructor limits
 * radius, delays and cone, and throws IllegalArgumentException on any value outside them.
 * directional reports whether the cone is above zero, which OrdnanceDefinition uses to validate
 * the DIRECTIONAL role.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

public record OrdnanceDetonationProfile(
        OrdnanceFuseType fuseType,
        double blastRadiusBlocks,
        int armingDelayTicks,
        int detonationDelayTicks,
        double directionalConeDegrees,
        boolean blockDamageAllowed) {

    public OrdnanceDetonationProfile {
        if (fuseType == null) {
            throw new IllegalArgumentException("Fuse type is required");
        }
        blastRadiusBlocks = finiteRange(blastRadiusBlocks, 0.0D, 64.0D, "blastRadiusBlocks");
        // 20 * 60 gives an inclusive cap of 1200 ticks, and the same cap applies to both delays.
        // Negative delays are rejected.
        if (armingDelayTicks < 0 || armingDelayTicks > 20 * 60) {
            throw new IllegalArgumentException("armingDelayTicks is outside the supported range");
        }
        if (detonationDelayTicks < 0 || detonationDelayTicks > 20 * 60) {
            throw new IllegalArgumentException("detonationDelayTicks is outside the supported range");
        }
        // A cone of 0 means non-directional. 180 is the inclusive maximum.
        directionalConeDegrees = finiteRange(directionalConeDegrees, 0.0D, 180.0D, "directionalConeDegrees");
    }

    public boolean directional() {
        return directionalConeDegrees > 0.0D;
    }

    /**
     * The same inclusive bound check as in OrdnanceDamageProfile. NaN and infinities fail.
     */
    private static double finiteRange(double value, double min, double max, String name) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        }
        return value;
    }
}
