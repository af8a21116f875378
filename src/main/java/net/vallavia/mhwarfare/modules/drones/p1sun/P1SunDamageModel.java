/*
 * Each curve adds a base chance, a severity term from incoming damage, a structural term from lost
 * health and a direct-hit bonus. The divisor is the damage at which severity saturates: 13 for the
 * battery, 10 for the motors and 11 for the controls. For example, a direct 13-damage hit leaving
 * half health gives a battery chance of 0.025 + 0.25 + 0.08 + 0.065 = 0.42. A health fraction
 * above 1 or below 0 is clamped first, so structuralDamage always stays within 0 to 1.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import net.minecraft.util.Mth;

/**
 * Failure chance curves applied after a hit. Direct hits add a bonus and every
 * chance is clamped to an upper bound.
 */
public final class P1SunDamageModel {

    private P1SunDamageModel() {}

    public static float batteryIgnitionChance(float incomingDamage,
                                              boolean directHit,
                                              float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 13.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        return Mth.m_14036_(0.025F + severity * 0.250F + structuralDamage * 0.160F
                + (directHit ? 0.065F : 0.0F), 0.0F, 0.52F);
    }

    public static float motorFailureChance(float incomingDamage,
                                           boolean directHit,
                                           float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 10.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        return Mth.m_14036_(0.018F + severity * 0.230F + structuralDamage * 0.200F
                + (directHit ? 0.045F : 0.0F), 0.0F, 0.48F);
    }

    public static float controlFailureChance(float incomingDamage,
                                             boolean directHit,
                                             float healthFractionAfterHit) {
        float severity = Mth.m_14036_(incomingDamage / 11.0F, 0.0F, 1.0F);
        float structuralDamage = 1.0F - Mth.m_14036_(healthFractionAfterHit, 0.0F, 1.0F);
        return Mth.m_14036_(0.012F + severity * 0.160F + structuralDamage * 0.250F
                + (directHit ? 0.035F : 0.0F), 0.0F, 0.44F);
    }
}
