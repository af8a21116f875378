// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;
    private final boolean beneficial;

    protected MobEffect(String descriptionId, boolean beneficial) {
        this.descriptionId = descriptionId;
        this.beneficial = beneficial;
    }

    public String m_19481_() { return descriptionId; }
    public boolean m_19486_() { return beneficial; }

    @Override
    public String toString() {
        return descriptionId;
    }
}
