// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (no GL texture behind it).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Always 0; Minecraft generates a GL texture id on first call.
     */
    public int m_117963_() { return 0; }

    public void m_117960_(boolean blur, boolean mipmap) { }

    public void m_6704_(ResourceManager resourceManager) throws IOException { }

    @Override
    public void close() { }
}
