// Stand-in for net.minecraft.world.level.ItemLike (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
