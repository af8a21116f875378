// Stand-in for net.minecraft.world.inventory.ContainerData (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int m_6499_();
}
