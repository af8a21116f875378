package net.vallavia.mhwarfare.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Saves the shared render state when opened and puts it back on close, so a post chain or an
 * off-screen pass cannot leave the frame drawing into the wrong target or with its colour, fog or
 * shader. Blend state cannot be read back, so close leaves it in the game's default: disabled,
 * with the default function.
 */
public final class ClientRenderStateScope implements AutoCloseable {
    private final RenderTarget mainTarget;
    private final ShaderInstance shader;
    private final float[] shaderColor;
    private final float fogStart;
    private final float fogEnd;

    public ClientRenderStateScope() {
        this.mainTarget = Minecraft.m_91087_().m_91385_();
        this.shader = RenderSystem.getShader();
        this.shaderColor = RenderSystem.getShaderColor().clone();
        this.fogStart = RenderSystem.getShaderFogStart();
        this.fogEnd = RenderSystem.getShaderFogEnd();
    }

    @Override
    public void close() {
        // Binding with the viewport flag also restores the viewport to the target's size.
        if (mainTarget != null) {
            mainTarget.m_83947_(true);
        }
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }
}
