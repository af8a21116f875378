/*
 * Turns a hit on the drone into probabilities of a battery fire or a control failure; each grows
 * with the size of the damage, with health lost, and on a direct hit.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import net.minecraft.util.Mth;

public final class MavicDamageModel {
    private MavicDamageModel() {
    }

    public static float batteryIgnitionChance(float incomingDamage, boolean directHit, float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 10.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        float chance = 0.035F + severity * 0.28F + structuralDamage * 0.13F + (directHit ? 0.07F : 0.0F);
        return Mth.m_14036_(chance, 0.0F, 0.52F);
    }

    /**
     * Damage 9 with no health left gives 0.02 + 0.18 + 0.18 = 0.38; a direct hit would add 0.035,
     * but the cap holds the result at 0.40.
     */
    public static float controlFailureChance(float incomingDamage, boolean directHit, float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 9.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        float chance = 0.020F + severity * 0.18F + structuralDamage * 0.18F + (directHit ? 0.035F : 0.0F);
        return Mth.m_14036_(chance, 0.0F, 0.40F);
    }
}
