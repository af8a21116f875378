// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    protected int f_83921_ = -1;
    private final float[] clearColor = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) {
    }

    /**
     * Only records the size here; Minecraft's resize also rebuilds the GL buffers.
     */
    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
    }

    public void m_83930_() {
    }

    public void m_83936_(int filterMode) {
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public void m_83954_(boolean onOsx) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public int m_83975_() {
        return f_83921_;
    }
}
