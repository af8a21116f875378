// Stand-in for net.minecraft.world.MenuProvider (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component m_5446_();
}
