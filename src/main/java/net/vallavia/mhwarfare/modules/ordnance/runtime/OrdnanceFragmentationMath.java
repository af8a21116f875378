/*
 * Stateless damage math for exploding ordnance. exposureSampleCount turns a ray count into a
 * sample count, geometryFactor turns a burst-to-target offset into a direction weight, and
 * calculate combines distance, exposure, that weight and the ray count into separate fragment and
 * shockwave damage. geometryFactor's output fits calculate's geometryFactor parameter, which
 * clamps it again to 0..1.25. Results come back as a DamageBreakdown, whose constructor rejects
 * non-finite or negative values.
 */
package net.vallavia.mhwarfare.modules.ordnance.runtime;

public final class OrdnanceFragmentationMath {
    private OrdnanceFragmentationMath() {
    }

    /**
     * Rays are clamped to 0..256, and every 32 add one sample to a base of 2 using integer
     * division: 100 rays give 2 + 3 = 5, 256 give 10, and zero or negative rays give 2.
     */
    public static int exposureSampleCount(int fragmentationRays) {
        int safeRays = Math.max(0, Math.min(256, fragmentationRays));
        return Math.max(2, Math.min(10, 2 + (safeRays / 32)));
    }

    public static double geometryFactor(
            OrdnanceBurstGeometry geometry,
            double deltaX,
            double deltaY,
            double deltaZ) {
        double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));
        // An offset of zero has no direction, so it gets a fixed weight instead of a division by
        // zero.
        if (distance < 1.0E-9D) {
            return geometry == OrdnanceBurstGeometry.AIRBURST ? 1.2D : 1.0D;
        }

        // deltaY over distance runs from -1 for an offset pointing straight down to 1 for straight
        // up.
        double verticalComponent = deltaY / distance;
        if (geometry == OrdnanceBurstGeometry.AIRBURST) {
            double downward = clamp(-verticalComponent, 0.0D, 1.0D);
            double upward = clamp(verticalComponent, 0.0D, 1.0D);
            // Downward offsets are favoured: straight down gives 0.55 + 0.65 = 1.20, level gives
            // 0.55, and straight up gives 0.55 - 0.25 = 0.30.
            return clamp(0.55D + (downward * 0.65D) - (upward * 0.25D), 0.30D, 1.20D);
        }

        // Other geometries favour level offsets: level gives 0.62 + 0.36 = 0.98, straight up gives
        // 0.62 + 0.12 = 0.74, and straight down gets only the 0.62 floor.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - (verticalComponent * verticalComponent)));
        double upward = clamp(verticalComponent, 0.0D, 1.0D);
        return clamp(0.62D + (horizontal * 0.36D) + (upward * 0.12D), 0.62D, 1.10D);
    }

    public static DamageBreakdown calculate(
            double baseDamage,
            double blastDamage,
            int fragmentationRays,
            double radius,
            double distance,
            double exposure,
            double geometryFactor,
            OrdnanceBurstGeometry geometry) {
        // A target on or beyond the radius, or an unusable radius, gets the shared ZERO result.
        if (!Double.isFinite(radius) || radius <= 0.0D || distance >= radius) {
            return DamageBreakdown.ZERO;
        }

        // Falloff is linear, from 1 at the centre to 0 at the edge, and negative distances count
        // as the centre.
        double normalized = clamp(1.0D - (Math.max(0.0D, distance) / radius), 0.0D, 1.0D);
        double safeExposure = clamp(exposure, 0.0D, 1.0D);
        double safeGeometry = clamp(geometryFactor, 0.0D, 1.25D);
        // Zero rays scale fragments by 0.85, and 256 or more scale them by 1.10.
        double rayDensity = 0.85D + ((Math.max(0, Math.min(256, fragmentationRays)) / 256.0D) * 0.25D);

        double fragmentationDamage = Math.max(0.0D, baseDamage)
                * normalized
                * safeGeometry
                * safeExposure
                * rayDensity;

        // This multiplier affects only the shockwave, cutting it by 18% for surface impacts.
        double groundCoupling = geometry == OrdnanceBurstGeometry.SURFACE_IMPACT ? 0.82D : 1.0D;
        // The shockwave falls with the square of normalized but only the square root of exposure,
        // so 0.25 exposure quarters fragments and halves the blast. For example, radius 8 and
        // distance 2 give normalized 0.75. With base 20, blast 10, exposure 1, geometry 1 and 128
        // rays, fragments are 20 × 0.75 × 0.975 = 14.625. A non-surface blast is 10 × 0.5625 =
        // 5.625, for a total of 20.25.
        double shockwaveDamage = Math.max(0.0D, blastDamage)
                * normalized
                * normalized
                * Math.sqrt(safeExposure)
                * groundCoupling;

        return new DamageBreakdown(
                fragmentationDamage,
                shockwaveDamage,
                fragmentationDamage + shockwaveDamage);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record DamageBreakdown(
            double fragmentationDamage,
            double blastDamage,
            double totalDamage) {
        public static final DamageBreakdown ZERO = new DamageBreakdown(0.0D, 0.0D, 0.0D);

        /**
         * An infinite input survives the clamps in calculate and is rejected here with
         * IllegalArgumentException.
         */
        public DamageBreakdown {
            if (!Double.isFinite(fragmentationDamage)
                    || !Double.isFinite(blastDamage)
                    || !Double.isFinite(totalDamage)
                    || fragmentationDamage < 0.0D
                    || blastDamage < 0.0D
                    || totalDamage < 0.0D) {
                throw new IllegalArgumentException("Damage values must be finite and non-negative");
            }
        }
    }
}
