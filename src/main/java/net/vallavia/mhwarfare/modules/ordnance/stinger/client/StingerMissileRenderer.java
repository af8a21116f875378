/*
 * Draws the missile with its GeckoLib model, turned to face along its yaw and pitch. It lights the
 * missile at a fixed 15 while the motor burns and otherwise defers to the normal lookup.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class StingerMissileRenderer extends GeoEntityRenderer<StingerMissileEntity> {

    public StingerMissileRenderer(EntityRendererProvider.Context context) {
        super(context, new StingerMissileModel());
        f_114477_ = 0.08f;
    }

    @Override
    protected void applyRotations(StingerMissileEntity entity, PoseStack pose, float age, float entityYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    // Full brightness while the motor is burning
    @Override
    protected int m_6086_(StingerMissileEntity entity, BlockPos pos) {
        return entity.isMotorActive() ? 15 : super.m_6086_(entity, pos);
    }
}
