// Stand-in for net.minecraft.world.Difficulty (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;
}
