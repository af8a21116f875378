// Stand-in for net.minecraft.client.renderer.chunk.ChunkRenderDispatcher (no chunk is compiled: nothing queued, uploading or free).
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
    public int m_234446_() { return 0; }
    public int m_234447_() { return 0; }
    public int m_234448_() { return 0; }
}
