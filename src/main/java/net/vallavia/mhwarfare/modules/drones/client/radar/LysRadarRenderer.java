/*
 * Draws the radar entity with LysRadarModel; the constructor sets the inherited f_114477_ to 0.5.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.radar.LysRadarEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class LysRadarRenderer extends GeoEntityRenderer<LysRadarEntity> {
    public LysRadarRenderer(EntityRendererProvider.Context context) {
        super(context, new LysRadarModel());
        this.f_114477_ = 0.5F;
    }

    @Override
    protected void applyRotations(LysRadarEntity animatable, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        // Replaces the inherited rotation without calling it; rotationYaw and partialTick go
        // unused, so the body turns by the current m_146908_() with no interpolation.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-animatable.m_146908_()));
    }
}
