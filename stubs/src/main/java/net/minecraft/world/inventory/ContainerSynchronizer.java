// Stand-in for net.minecraft.world.inventory.ContainerSynchronizer (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142153_(AbstractContainerMenu menu, int id, int value);
}
