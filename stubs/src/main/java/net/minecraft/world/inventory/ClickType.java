// Stand-in for net.minecraft.world.inventory.ClickType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
