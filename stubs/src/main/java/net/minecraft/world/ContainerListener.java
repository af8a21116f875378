// Stand-in for net.minecraft.world.ContainerListener (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}
