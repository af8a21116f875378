/*
 * Draws Geran2VisualDebrisEntity with Geran2VisualDebrisModel. The body is turned by its yaw and
 * pitch and by the entity's initialRollDegrees, then by three tumble angles, each a per-axis rate
 * multiplied by visualSpinClock. render draws the inherited airframe under a 0.58 factor. spinRate
 * takes each rate from a separate byte of spinSeed, so debris pieces differ in tumble only through
 * their seed.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.Geran2VisualDebrisModel;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2VisualDebrisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class Geran2VisualDebrisRenderer extends DroneAirframeRenderer<Geran2VisualDebrisEntity> {
	public Geran2VisualDebrisRenderer(EntityRendererProvider.Context context) {
		super(context, new Geran2VisualDebrisModel());
		this.f_114477_ = 0.24F;
	}

	@Override
	protected void applyRotations(
			Geran2VisualDebrisEntity entity,
			PoseStack poseStack,
			float ageInTicks,
			float rotationYaw,
			float partialTick
	) {
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
		float bodyPitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
		float age = entity.visualSpinClock(partialTick);
		int seed = entity.spinSeed();
		// Each axis reads its own seed byte (shifts 0, 8 and 16) with its own min and max, so the
		// three spins are independent of each other.
		float spinPitch = spinRate(seed, 0, 4.2F, 7.2F) * age;
		float spinYaw = spinRate(seed, 8, 2.4F, 5.0F) * age;
		float spinRoll = spinRate(seed, 16, 5.0F, 8.4F) * age;

		// Body yaw, pitch and initial roll are applied first, then the three spin terms, always in
		// this fixed order.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-bodyPitch));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-entity.initialRollDegrees()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(spinPitch));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(spinYaw));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(spinRoll));
	}

	@Override
	public void m_7392_(
			Geran2VisualDebrisEntity entity,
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
	 * Takes the byte at shift, scales 0..255 to 0..1, and passes that with min and max to
	 * m_14179_. The result is negated when bit 7 of that same byte is set. Example with shift 0
	 * and low byte 0x90 (144): value is 144/255 ≈ 0.565 and bit 7 is 1, so the rate is negative.
	 * Bytes 0 to 127 always give a positive rate.
	 */
	private static float spinRate(int seed, int shift, float min, float max) {
		int unsigned = (seed >>> shift) & 0xFF;
		float value = unsigned / 255.0F;
		float magnitude = Mth.m_14179_(value, min, max);
		boolean positive = ((seed >>> (shift + 7)) & 1) == 0;
		return positive ? magnitude : -magnitude;
	}
}
