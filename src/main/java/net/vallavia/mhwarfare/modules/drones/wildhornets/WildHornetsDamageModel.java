/*
 * Turns a hit on a drone into a chance that its battery ignites or its warhead detonates. Both
 * methods divide the damage by 12 to get a severity between 0 and 1. They add that severity, the
 * share of health lost and a direct-hit bonus to a base chance, then cap the result at 0.42 for
 * the battery and 0.28 for the warhead.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import net.minecraft.util.Mth;

public final class WildHornetsDamageModel {
    private WildHornetsDamageModel() {
    }

    public static float batteryIgnitionChance(float incomingDamage, boolean directHit, float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 12.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        // A direct hit of 6 damage that leaves half health gives 0.04 + 0.125 + 0.05 + 0.06 =
        // 0.275; the largest possible raw sum is 0.45, which the cap lowers to 0.42.
        float chance = 0.04F + severity * 0.25F + structuralDamage * 0.10F + (directHit ? 0.06F : 0.0F);
        return Mth.m_14036_(chance, 0.0F, 0.42F);
    }

    public static float warheadDetonationChance(float incomingDamage, boolean directHit, float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 12.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        float chance = 0.015F + severity * 0.15F + structuralDamage * 0.06F + (directHit ? 0.045F : 0.0F);
        return Mth.m_14036_(chance, 0.0F, 0.28F);
    }
}
