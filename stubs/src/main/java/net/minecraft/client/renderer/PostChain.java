// Stand-in for net.minecraft.client.renderer.PostChain (named post passes and targets; processing is a no-op).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final ResourceLocation id;
    private final Map<String, RenderTarget> targets = new HashMap<>();
    private final List<PostPass> passes = new ArrayList<>();
    private int width;
    private int height;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation id) throws java.io.IOException {
        // Loads no chain definition here; the game reads passes and targets from the id's
        // resource.
        this.id = id;
        this.width = screenTarget.f_83915_;
        this.height = screenTarget.f_83916_;
    }

    public RenderTarget m_110036_(String name) {
        // Creates missing targets; the game returns null for unknown names.
        return targets.computeIfAbsent(name, n -> new TextureTarget(width, height, true, Minecraft.f_91002_));
    }

    public PostPass m_110042_(String name, RenderTarget in, RenderTarget out) {
        PostPass pass = new PostPass(name, in, out);
        passes.add(pass);
        return pass;
    }

    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_110023_(float partialTick) { }

    @Override
    public void close() {
        passes.clear();
        targets.clear();
    }
}
