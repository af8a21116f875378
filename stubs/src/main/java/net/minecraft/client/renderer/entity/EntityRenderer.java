// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (rendering is a no-op).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Omits the game's no-culling and empty-box checks.
        return entity.m_6000_(camX, camY, camZ) && frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }

    /**
     * Empty; the game draws the name tag when shown.
     */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    protected int m_6086_(T entity, net.minecraft.core.BlockPos pos) {
        return 0;
    }
}
