/*
 * Damage falloff for the built-in charge. It stays flat at 48 out to 3 blocks, then runs in
 * straight segments to 20 at 8 blocks, 7 at 14, and 1.5 at 20, and holds 1.5 beyond that.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public final class WildHornetsHighExplosiveProfile {
    public static final double FRAGMENT_RADIUS_BLOCKS = 20.0;
    public static final double LETHAL_RADIUS_BLOCKS = 3.0;

    private static final float POINT_BLANK_DAMAGE = 48.0F;
    private static final float MID_DAMAGE = 20.0F;
    private static final float FAR_DAMAGE = 7.0F;
    private static final float EDGE_DAMAGE = 1.5F;

    private WildHornetsHighExplosiveProfile() {
    }

    public static float damageAtDistance(double distance) {
        // Negative distances are treated as 0, giving point-blank damage.
        double d = Math.max(0.0, distance);

        if (d <= LETHAL_RADIUS_BLOCKS) {
            return POINT_BLANK_DAMAGE;
        }

        if (d <= 8.0) {
            return (float) lerp(
                    POINT_BLANK_DAMAGE,
                    MID_DAMAGE,
                    inverseLerp(LETHAL_RADIUS_BLOCKS, 8.0, d)
            );
        }

        if (d <= 14.0) {
            return (float) lerp(
                    MID_DAMAGE,
                    FAR_DAMAGE,
                    inverseLerp(8.0, 14.0, d)
            );
        }

        // Reached only past 14 blocks. For example, at 17 blocks the last segment gives
        // 7+(1.5−7)·0.5=4.25.
        if (d >= FRAGMENT_RADIUS_BLOCKS) {
            return EDGE_DAMAGE;
        }

        return (float) lerp(
                FAR_DAMAGE,
                EDGE_DAMAGE,
                inverseLerp(14.0, FRAGMENT_RADIUS_BLOCKS, d)
        );
    }

    /**
     * A zero or reversed range returns 0, so lerp yields its start value instead of dividing by
     * zero.
     */
    private static double inverseLerp(double start, double end, double value) {
        if (end <= start) {
            return 0.0;
        }

        return clamp((value - start) / (end - start), 0.0, 1.0);
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
