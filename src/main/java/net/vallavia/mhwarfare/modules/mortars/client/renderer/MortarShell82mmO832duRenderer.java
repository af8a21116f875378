/*
 * Draws a mortar shell through its GeckoLib model and points it along the shell's flight using its
 * interpolated yaw and pitch. MortarShellOrientation maps those entity angles onto the model's
 * axes.
 */
package net.vallavia.mhwarfare.modules.mortars.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.mortars.ballistics.MortarShellOrientation;
import net.vallavia.mhwarfare.modules.mortars.client.model.MortarShell82mmO832duModel;
import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MortarShell82mmO832duRenderer extends GeoEntityRenderer<MortarShell82mmO832duEntity> {
    public MortarShell82mmO832duRenderer(EntityRendererProvider.Context context) {
        super(context, new MortarShell82mmO832duModel());
        this.f_114477_ = 0.08F;
    }

    @Override
    protected void applyRotations(
            MortarShell82mmO832duEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float entityYaw,
            float partialTick
    ) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        // Pitch is blended between the previous and current tick values by partialTick, the same
        // way as yaw. This makes the nose tip over smoothly between ticks instead of jumping once
        // per tick.
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        // Yaw is pushed before pitch, so the pitch tilt happens in the shell's already-turned
        // frame. Reversing the two calls would tilt it about a fixed axis first and then turn it,
        // giving the wrong heading.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(MortarShellOrientation.rendererYawDegrees(yaw)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(MortarShellOrientation.rendererPitchDegrees(pitch)));
    }
}
