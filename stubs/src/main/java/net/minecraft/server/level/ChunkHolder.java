// Stand-in for net.minecraft.server.level.ChunkHolder (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_140092_() {
        return pos;
    }

    public void m_140054_(LevelChunk chunk) {
    }
}
