// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements AutoCloseable {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return m_62227_(chunkX, chunkZ, false);
    }

    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return null;
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        return m_7131_(chunkX, chunkZ) != null;
    }

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    public String m_6754_() {
        return getClass().getSimpleName();
    }

    public int m_8482_() {
        return 0;
    }

    @Override
    public void close() {
    }
}
