// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (makes renderers from the registered
// providers on first use; player entities get a PlayerRenderer; drawing is a no-op).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer playerRenderer;
    private Level level;
    private boolean renderShadow = true;

    private EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, new EntityModelSet(), new Font());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context(), false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.registered().get(type);
            if (provider == null) return null;
            renderer = provider.m_174009_(context());
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer != null) renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    public Quaternionf m_253208_() { return new Quaternionf(); }

    public void m_114406_(Level level) { this.level = level; }
    public void m_114468_(boolean renderShadow) { this.renderShadow = renderShadow; }
}
