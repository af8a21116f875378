// Stand-in for net.minecraft.world.item.Rarity (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
