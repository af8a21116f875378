/*
 * Draws the mortar entity through Mortar82mmModel and replaces the default rotation step so the
 * whole model turns only about its yaw.
 */
package net.vallavia.mhwarfare.modules.mortars.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.mortars.client.model.Mortar82mmModel;
import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class Mortar82mmRenderer extends GeoEntityRenderer<Mortar82mmEntity> {
    public Mortar82mmRenderer(EntityRendererProvider.Context context) {
        super(context, new Mortar82mmModel());
        this.f_114477_ = 0.65F;
    }

    @Override
    protected void applyRotations(
            Mortar82mmEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float entityYaw,
            float partialTick
    ) {
        // Only the interpolated yaw is applied; the base stays level.
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        // Turning by 180 minus yaw follows the usual entity-body convention. For example, a yaw of
        // 30 turns the pose 150 degrees, and a yaw of 180 leaves it unturned.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
    }
}
