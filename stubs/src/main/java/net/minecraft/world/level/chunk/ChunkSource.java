// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements AutoCloseable {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return m_62227_(chunkX, chunkZ, false);
    }

    /**
     * Always null here, unlike Minecraft, which returns a loaded chunk.
     */
    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return null;
    }

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    @Override
    public void close() {
    }
}
