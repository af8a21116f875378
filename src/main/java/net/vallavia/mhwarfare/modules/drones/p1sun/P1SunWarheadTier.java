/*
 * Defines five warhead tiers in which mass, blast radius and base damage all rise with the tier
 * number.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import net.minecraft.util.Mth;

public enum P1SunWarheadTier {
    TIER_1(1, 400.0D, 2.7F, 18.0F),
    TIER_2(2, 500.0D, 3.2F, 24.0F),
    TIER_3(3, 600.0D, 3.7F, 31.0F),
    TIER_4(4, 700.0D, 4.2F, 39.0F),
    TIER_5(5, 800.0D, 4.8F, 48.0F);

    private final int tier;
    private final double massGrams;
    private final float blastRadiusBlocks;
    private final float baseDamage;

    P1SunWarheadTier(int tier, double massGrams, float blastRadiusBlocks, float baseDamage) {
        this.tier = tier;
        this.massGrams = massGrams;
        this.blastRadiusBlocks = blastRadiusBlocks;
        this.baseDamage = baseDamage;
    }

    public int tier() {
        return tier;
    }

    public double massGrams() {
        return massGrams;
    }

    public float blastRadiusBlocks() {
        return blastRadiusBlocks;
    }

    public float baseDamage() {
        return baseDamage;
    }

    /**
     * The input is clamped to the range 1 to 5, so byTier(0) returns TIER_1 and byTier(9) returns
     * TIER_5; this relies on the constants being declared in tier order.
     */
    public static P1SunWarheadTier byTier(int tier) {
        return values()[Mth.m_14045_(tier, 1, values().length) - 1];
    }
}
