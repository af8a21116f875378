// Stand-in for net.minecraft.world.item.TooltipFlag (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;

    boolean m_7050_();
}
