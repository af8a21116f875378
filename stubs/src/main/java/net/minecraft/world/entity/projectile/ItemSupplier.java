// Stand-in for net.minecraft.world.entity.projectile.ItemSupplier (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack m_7846_();
}
