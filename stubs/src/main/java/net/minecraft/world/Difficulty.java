// Stand-in for net.minecraft.world.Difficulty (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int m_19028_() {
        return ordinal();
    }

    public String m_19048_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
