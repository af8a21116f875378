// Stand-in for net.minecraft.world.level.material.FogType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
