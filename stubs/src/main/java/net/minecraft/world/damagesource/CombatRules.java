// Stand-in for net.minecraft.world.damagesource.CombatRules (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {
    }

    public static float m_19272_(float damage, float armor, float toughness) {
        float t = 2.0F + toughness / 4.0F;
        float reduced = Math.max(armor / 5.0F, armor - damage / t);
        reduced = Math.max(0.0F, Math.min(20.0F, reduced));
        return damage * (1.0F - reduced / 25.0F);
    }
}
