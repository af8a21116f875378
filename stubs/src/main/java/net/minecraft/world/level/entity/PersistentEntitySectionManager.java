// Stand-in for net.minecraft.world.level.entity.PersistentEntitySectionManager (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
    public boolean m_157507_(long chunkPos) {
        return true;
    }
}
