// Stand-in for net.minecraft.client.renderer.PostPass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass {
    private final EffectInstance effect;
    public final RenderTarget f_110048_;
    public final RenderTarget f_110049_;

    public PostPass(String name, RenderTarget in, RenderTarget out) {
        this.effect = new EffectInstance(name);
        this.f_110048_ = in;
        this.f_110049_ = out;
    }

    public EffectInstance m_110074_() { return effect; }
}
