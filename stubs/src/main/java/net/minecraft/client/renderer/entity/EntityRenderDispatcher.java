// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (builds a renderer from each registered
// provider when resources load; player entities get a PlayerRenderer; drawing is a no-op).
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
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, PlayerRenderer> playerRenderers = Map.of();
    private Level level;

    private EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, new EntityModelSet(), new Font());
    }

    // As the game does when resources load: one renderer per registered provider, and the two player renderers.
    public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        Map<EntityType<?>, EntityRenderer<?>> built = new HashMap<>();
        EntityRenderers.registered().forEach((type, provider) -> built.put(type, provider.m_174009_(context())));
        renderers = built;
        playerRenderers = Map.of("default", new PlayerRenderer(context(), false), "slim", new PlayerRenderer(context(), true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            // An unknown model name gives null here; the game falls back to the default renderer.
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.get(player.m_108564_());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public <E extends Entity> boolean m_114397_(E entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                                double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        // x, y and z are ignored here; the game translates the pose by them and the render offset,
        // then draws fire and shadow.
        if (renderer != null) renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Always identity here; the game returns the camera's rotation.
     */
    public Quaternionf m_253208_() { return new Quaternionf(); }

    public void m_114406_(Level level) { this.level = level; }
    public void m_114468_(boolean renderShadow) { }
}
