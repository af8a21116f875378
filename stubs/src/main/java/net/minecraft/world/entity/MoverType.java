// Stand-in for net.minecraft.world.entity.MoverType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
