// Stand-in for net.minecraft.world.level.LightLayer (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
