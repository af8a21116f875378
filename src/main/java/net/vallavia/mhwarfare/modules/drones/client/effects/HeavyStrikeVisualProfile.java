/*
 * Fixed per-model numbers used on the client to place exhaust effects and to scale booster flame,
 * smoke, velocity and launch dust. Each of the two models has one shared immutable instance,
 * returned by fp1 or geran2.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

/**
 * Client-only shape data for the two heavy-strike drone models.
 */
public record HeavyStrikeVisualProfile(
        double modelOriginHeightBlocks,
        double engineExhaustLateralBlocks,
        double engineExhaustVerticalBlocks,
        double engineExhaustLongitudinalBlocks,
        double boosterFlameCountScale,
        double boosterSmokeCountScale,
        double boosterVelocityScale,
        double launchDustMaximumDistanceBlocks,
        double launchDustRadiusScale
) {
    /**
     * FP1 is the baseline: every scale factor is 1.0 and the dust reaches 7.5 blocks.
     */
    private static final HeavyStrikeVisualProfile FP1 = new HeavyStrikeVisualProfile(
            0.22, 0.34, 0.08, 0.82, 1.0, 1.0, 1.0, 7.5, 1.0
    );
    /**
     * GERAN_2 scales the booster and dust effects up by 12 to 24 percent and reaches dust one
     * block further. Its longitudinal exhaust offset is negative, while FP1's is positive.
     */
    private static final HeavyStrikeVisualProfile GERAN_2 = new HeavyStrikeVisualProfile(
            0.20, 0.19, 0.17, -1.02, 1.24, 1.18, 1.12, 8.5, 1.22
    );

    /**
     * Returns the same instance on every call, so no record is allocated.
     */
    public static HeavyStrikeVisualProfile fp1() {
        return FP1;
    }

    public static HeavyStrikeVisualProfile geran2() {
        return GERAN_2;
    }
}
