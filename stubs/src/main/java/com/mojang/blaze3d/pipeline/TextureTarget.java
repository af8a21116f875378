// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        m_83941_(width, height, onOsx);
    }
}
