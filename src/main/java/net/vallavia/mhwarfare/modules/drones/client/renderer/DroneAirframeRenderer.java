/*
 * Wraps GeckoLib entity rendering so the airframe is drawn with shader fog start and end set to
 * very large distances and then restored to their saved values. The airframe goes into this
 * renderer's own buffer set rather than the caller's bufferSource, and m_109911_ is called on that
 * set before the fog is reset. LongRangeDroneVisibilityClient is told about the airframe before
 * any of this.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders drone airframes with shader fog pushed out of range for the airframe only. */
public class DroneAirframeRenderer<T extends Entity & GeoEntity> extends GeoEntityRenderer<T> {
    /**
     * Each renderer instance has one buffer set, starting from a BufferBuilder of 4096 bytes.
     */
    private final MultiBufferSource.BufferSource airframeBuffers =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));

    public DroneAirframeRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        LongRangeDroneVisibilityClient.noteVanillaAirframeRendered(entity);
        float previousFogStart = RenderSystem.getShaderFogStart();
        float previousFogEnd = RenderSystem.getShaderFogEnd();
        try {
            RenderSystem.setShaderFogStart(1_000_000_000.0F);
            RenderSystem.setShaderFogEnd(10_000_000_000.0F);
            // Render into a private buffer that is flushed before the fog settings are restored.
            super.m_7392_(entity, entityYaw, partialTick, poseStack, airframeBuffers, packedLight);
        } finally {
            // The nested finally restores the fog even if m_109911_ throws.
            try {
                airframeBuffers.m_109911_();
            } finally {
                RenderSystem.setShaderFogStart(previousFogStart);
                RenderSystem.setShaderFogEnd(previousFogEnd);
            }
        }
    }
}
