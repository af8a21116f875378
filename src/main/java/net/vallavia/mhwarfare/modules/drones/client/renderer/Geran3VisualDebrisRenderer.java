/*
 * Draws Geran3VisualDebrisEntity with Geran3VisualDebrisModel. The body is oriented by yaw, pitch
 * and initialRollDegrees, followed by three tumble rotations whose angles are a per-axis rate
 * multiplied by visualSpinClock. render places the inherited draw under a 0.58 factor, and each
 * rate comes from a separate byte of spinSeed.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.Geran3VisualDebrisModel;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3VisualDebrisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class Geran3VisualDebrisRenderer extends DroneAirframeRenderer<Geran3VisualDebrisEntity> {
	public Geran3VisualDebrisRenderer(EntityRendererProvider.Context context) {
		super(context, new Geran3VisualDebrisModel());
		this.f_114477_ = 0.24F;
	}

	@Override
	protected void applyRotations(
			Geran3VisualDebrisEntity entity,
			PoseStack poseStack,
			float ageInTicks,
			float rotationYaw,
			float partialTick
	) {
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
		float bodyPitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
		float age = entity.visualSpinClock(partialTick);
		int seed = entity.spinSeed();

		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-bodyPitch));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-entity.initialRollDegrees()));
		// The spin order is pitch, yaw, then roll, each after the body terms. They read seed bytes
		// at shifts 0, 8 and 16, with min/max pairs 4.4–7.5, 2.6–5.2 and 5.2–8.7.
		poseStack.m_252781_(Axis.f_252529_.m_252977_(spinRate(seed, 0, 4.4F, 7.5F) * age));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(spinRate(seed, 8, 2.6F, 5.2F) * age));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(spinRate(seed, 16, 5.2F, 8.7F) * age));
	}

	@Override
	public void m_7392_(
			Geran3VisualDebrisEntity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int packedLight
	) {
		poseStack.m_85836_();
		poseStack.m_85841_(0.58F, 0.58F, 0.58F);
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
		poseStack.m_85849_();
	}

	/**
	 * Scales the byte at shift by 1/255, feeds it to m_14179_ with min and max, and negates the
	 * result when bit 7 of that byte is set. Example: byte 0x3F (63) gives about 0.247 with bit 7
	 * clear, so the rate stays positive.
	 */
	private static float spinRate(int seed, int shift, float min, float max) {
		int unsigned = (seed >>> shift) & 0xFF;
		float magnitude = Mth.m_14179_(unsigned / 255.0F, min, max);
		return ((seed >>> (shift + 7)) & 1) == 0 ? magnitude : -magnitude;
	}
}
