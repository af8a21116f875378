// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (holds its pixels; upload is a no-op).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage m_117991_() { return pixels; }

    /**
     * Does nothing; Minecraft uploads the pixels to the GL texture.
     */
    public void m_117985_() { }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
