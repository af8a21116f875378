// Stand-in for net.minecraft.world.level.WorldGenLevel (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    long m_7328_();
}
