// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public Level m_62953_() {
        return level;
    }

    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    public FluidState m_6425_(BlockPos pos) {
        return level.m_6425_(pos);
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, (pos.f_45578_ << 4) + (x & 15), (pos.f_45579_ << 4) + (z & 15)) - 1;
    }

    /**
     * Builds new sections on each call that read blocks through the level, whereas Minecraft
     * returns the chunk's own stored sections.
     */
    public LevelChunkSection[] m_7103_() {
        int count = level.m_141928_() >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) sections[i] = new LevelChunkSection(this, (level.m_141937_() >> 4) + i);
        return sections;
    }

    public boolean m_6430_() {
        return false;
    }

    public int m_141928_() {
        return level.m_141928_();
    }
}
