// Stand-in for net.minecraft.client.renderer.LevelRenderer (tracks its level; no chunks are compiled or drawn; renderLevel
// posts Forge's level stages and renders the level's entities and block entities within view through their renderers).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer implements AutoCloseable {
    private ClientLevel level;
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
                         BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline, Camera camera,
                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        // Has no planes, so it culls nothing, unlike the game's view-built frustum.
        Frustum frustum = new Frustum();
        Vec3 cam = camera.m_90583_();
        // Only four Forge stages are posted; the game also posts the solid, cutout, entity, block
        // entity, tripwire and weather stages.
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, projection, partialTick, camera, frustum);
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        for (Entity entity : level.m_104735_()) {
            // The camera's own entity is drawn only when the camera is detached from it (third person).
            if (entity == camera.m_90592_() && !camera.m_90594_()) continue;
            if (!entityRenderDispatcher.m_114397_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            entityRenderDispatcher.m_114384_(entity, entity.m_20185_() - cam.f_82479_, entity.m_20186_() - cam.f_82480_,
                    entity.m_20189_() - cam.f_82481_, entity.m_146908_(), partialTick, poseStack, buffers,
                    LightTexture.m_109885_(15, 15));
        }
        for (BlockEntity blockEntity : level.blockEntities()) {
            blockEntityRenderDispatcher.render(blockEntity, partialTick, poseStack, buffers, cam);
        }
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, projection, partialTick, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, projection, partialTick, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, projection, partialTick, camera, frustum);
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projection, float partialTick,
                       Camera camera, Frustum frustum) {
        // The render tick is always 0 here; the game passes its tick count.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, projection, 0, partialTick, camera, frustum));
    }

    public void m_109823_() { }

    public static int m_109541_(BlockGetter level, BlockPos pos) {
        // Fixed light here; the game reads the level's light at the position.
        return LightTexture.m_109885_(0, 15);
    }

    public void m_6213_(ResourceManager resourceManager) { }
    public void m_109701_(ClientLevel level) { this.level = level; }
    public void m_109818_() { }
    public void m_109826_() { }
    public void m_109487_(int width, int height) { }
    public void m_109770_(int sectionX, int sectionY, int sectionZ) { }
    public int m_109820_() { return 0; }
    public int m_109821_() { return 0; }

    @Override
    public void close() { }
}
