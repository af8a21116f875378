// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (view centre and radius).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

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

    public void m_104455_(int chunkX, int chunkZ) { }

    public void m_104459_(int chunkX, int chunkZ) {
        this.centerX = chunkX;
        this.centerZ = chunkZ;
    }
}
