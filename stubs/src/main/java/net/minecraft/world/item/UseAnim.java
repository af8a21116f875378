// Stand-in for net.minecraft.world.item.UseAnim (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH,
    CUSTOM
}
