// Stand-in for net.minecraft.client.renderer.PostPass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass {
    private final EffectInstance effect;

    public PostPass(String name, RenderTarget in, RenderTarget out) {
        // Loads no shader, unlike the game.
        this.effect = new EffectInstance(name);
    }

    public EffectInstance m_110074_() { return effect; }
}
