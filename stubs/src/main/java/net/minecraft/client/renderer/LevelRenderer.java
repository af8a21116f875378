// Stand-in for net.minecraft.client.renderer.LevelRenderer (tracks its level; no chunks are compiled or drawn).
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer implements AutoCloseable {
    private ClientLevel level;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
                         BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
    }

    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return LightTexture.m_109885_(0, 15);
    }

    public void m_6213_(ResourceManager resourceManager) { }
    public void m_109701_(ClientLevel level) { this.level = level; }
    public void m_109818_() { }
    public void m_109823_() { }
    public void m_109826_() { }
    public void m_109487_(int width, int height) { }
    public void m_109770_(int sectionX, int sectionY, int sectionZ) { }
    public int m_109820_() { return 0; }
    public int m_109821_() { return 0; }

    @Override
    public void close() { }
}
