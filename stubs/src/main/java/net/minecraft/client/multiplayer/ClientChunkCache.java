// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (view centre and radius; holds the chunks that chunk
// packets delivered within its storage range around the centre, as the game's cache does).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private int viewRadius;
    private int centerX;
    private int centerZ;

    public ClientChunkCache(ClientLevel level, int viewRadius) {
        this.level = level;
        this.viewRadius = viewRadius;
    }

    public void m_104416_(int viewRadius) { this.viewRadius = viewRadius; }

    public void m_104455_(int chunkX, int chunkZ) { chunks.remove(ChunkPos.m_45589_(chunkX, chunkZ)); }

    public void m_104459_(int chunkX, int chunkZ) {
        this.centerX = chunkX;
        this.centerZ = chunkZ;
    }

    private final java.util.Map<Long, LevelChunk> chunks = new java.util.HashMap<>();

    // Stores a delivered chunk when it lies within the storage range; false (dropped) otherwise.
    public boolean accept(ChunkPos pos) {
        int range = Math.max(2, viewRadius) + 3;
        if (Math.abs(pos.f_45578_ - centerX) > range || Math.abs(pos.f_45579_ - centerZ) > range) return false;
        chunks.put(pos.m_45588_(), new LevelChunk(level, pos));
        return true;
    }

    @Override
    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }
}
