// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (builds a renderer from each registered
// provider when resources load and renders a block entity within its renderer's view distance; drawing is a no-op).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    public void m_6213_(ResourceManager resourceManager) {
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this, new EntityModelSet(), new Font());
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> built = new HashMap<>();
        BlockEntityRenderers.registered().forEach((type, provider) -> built.put(type, provider.m_173570_(context)));
        renderers = built;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, Vec3 camera) {
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
        // Fixed 64-block distance; the game asks the renderer, which may override its view
        // distance.
        if (renderer == null || Vec3.m_82512_(blockEntity.m_58899_()).m_82557_(camera) >= 64.0D * 64.0D) return;
        poseStack.m_85836_();
        poseStack.m_85837_(blockEntity.m_58899_().m_123341_() - camera.f_82479_, blockEntity.m_58899_().m_123342_() - camera.f_82480_,
                blockEntity.m_58899_().m_123343_() - camera.f_82481_);
        // Always full light; the game reads the light at the block.
        renderer.m_6922_(blockEntity, partialTick, poseStack, buffers, LightTexture.m_109885_(15, 15), OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
