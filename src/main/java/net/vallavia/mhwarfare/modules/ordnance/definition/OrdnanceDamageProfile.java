/*
 * Holds the damage numbers of one ordnance definition. Its compact constructor rejects
 * out-of-range values with IllegalArgumentException, so any profile that is built meets every
 * bound checked below.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

public record OrdnanceDamageProfile(
        OrdnanceDamageType type,
        double baseDamage,
        double blastDamage,
        int fragmentationRayCount,
        double shapedChargeScore,
        double droneDamageMultiplier) {

    public OrdnanceDamageProfile {
        if (type == null) {
            throw new IllegalArgumentException("Damage type is required");
        }
        // The helpers either return the input unchanged or throw, so this reassignment keeps the
        // value. NaN and infinities fail Double.isFinite.
        baseDamage = finiteNonNegative(baseDamage, "baseDamage");
        blastDamage = finiteNonNegative(blastDamage, "blastDamage");
        // Both ends are inclusive: 0 and 256 are accepted, and 257 is rejected.
        if (fragmentationRayCount < 0 || fragmentationRayCount > 256) {
            throw new IllegalArgumentException("fragmentationRayCount must be between 0 and 256");
        }
        shapedChargeScore = finiteRange(shapedChargeScore, 0.0D, 1.0D, "shapedChargeScore");
        droneDamageMultiplier = finiteRange(droneDamageMultiplier, 0.0D, 8.0D, "droneDamageMultiplier");
        // Runs after the range check, so the score is already between 0 and 1. A SHAPED_CHARGE
        // profile with a score of 0 fails here, while a BLAST profile with 0 passes.
        if (type == OrdnanceDamageType.SHAPED_CHARGE && shapedChargeScore <= 0.0D) {
            throw new IllegalArgumentException("Shaped-charge damage requires a positive shapedChargeScore");
        }
    }

    private static double finiteNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return value;
    }

    /**
     * Both bounds are inclusive. For example, a drone multiplier of 8.0 passes and 8.01 throws.
     */
    private static double finiteRange(double value, double min, double max, String name) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        }
        return value;
    }
}
