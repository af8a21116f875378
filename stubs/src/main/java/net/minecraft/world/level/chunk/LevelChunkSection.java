// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    public LevelChunkSection(LevelChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        ChunkPos pos = chunk.m_7697_();
        return chunk.m_8055_(new BlockPos((pos.f_45578_ << 4) + x, (sectionY << 4) + y, (pos.f_45579_ << 4) + z));
    }

    /**
     * Scans all 4096 positions via the level; Minecraft checks a stored non-air block count.
     */
    public boolean m_188008_() {
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    if (!m_62982_(x, y, z).m_60795_()) return false;
        return true;
    }
}
