/*
 * Draws HornetEntity with HornetModel at 1.15 times size. Its yaw, pitch and roll first pass
 * through RemoteViewClientEngine's primary-view resolvers, and roll then also goes through
 * LongRangeDroneVisibilityClient. After the inherited draw it adds propeller motion blur. It also
 * adds a thermal hotspot unless this client is viewing the drone via ClientDroneFpvManager or the
 * MOTOR_MIDDLE_LEFT part is detached. Both extra passes re-apply the same rotations inside their
 * own nested pair.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.model.HornetModel;
import net.vallavia.mhwarfare.modules.drones.client.propeller.PropellerMotionBlurRenderer;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class HornetRenderer extends DroneAirframeRenderer<HornetEntity> {
	private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
			new DroneThermalHotspotRenderer.Hotspot(0.0F, 1.0F, 14.75F, 1.5F, 1.5F, 1.2F)
	};

	public HornetRenderer(EntityRendererProvider.Context context) {
		super(context, new HornetModel());
		this.f_114477_ = 0.8F;
	}

	@Override
	protected void applyRotations(
			HornetEntity entity,
			PoseStack poseStack,
			float ageInTicks,
			float rotationYaw,
			float partialTick
	) {
		// Each angle starts as the entity's interpolated value, and the resolver's return value is
		// what gets drawn.
		float bodyYaw = RemoteViewClientEngine.resolvePrimaryViewYaw(
				entity,
				partialTick,
				Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_())
		);
		float bodyPitch = RemoteViewClientEngine.resolvePrimaryViewPitch(
				entity,
				partialTick,
				Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_())
		);
		float bodyRoll = RemoteViewClientEngine.resolvePrimaryViewRoll(
				entity,
				partialTick,
				Mth.m_14189_(partialTick, entity.getPreviousRollDegrees(), entity.getRollDegrees())
		);
		bodyRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, bodyRoll);

		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-bodyPitch));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-bodyRoll));
	}

	@Override
	public void m_7392_(
			HornetEntity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int packedLight
	) {
		poseStack.m_85836_();
		// The vector from getPrimaryViewModelCorrection is applied first, before the fixed 0.1 y
		// value and the 1.15 factor. Every later step in this method inherits all three.
		Vec3 viewCorrection = RemoteViewClientEngine.getPrimaryViewModelCorrection(entity, partialTick);
		poseStack.m_85837_(viewCorrection.f_82479_, viewCorrection.f_82480_, viewCorrection.f_82481_);
		poseStack.m_85837_(0.0D, 0.1D, 0.0D);
		float visualScale = 1.15F;
		poseStack.m_85841_(visualScale, visualScale, visualScale);

		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
		// Blur is drawn in its own nested pair with the rotations re-applied, so those rotations
		// don't carry into the hotspot pass or the outer pair.
		poseStack.m_85836_();
		applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
		PropellerMotionBlurRenderer.render(entity, poseStack, buffers, packedLight, partialTick);
		poseStack.m_85849_();
		// The hotspot is skipped while isViewing is true for this entity or once MOTOR_MIDDLE_LEFT
		// is detached. No other motor part is checked.
		if (!ClientDroneFpvManager.isViewing(entity)
				&& !DronePhysicalDamageSystem.isDetached(
						entity,
						DronePhysicalPart.MOTOR_MIDDLE_LEFT
				)) {
			poseStack.m_85836_();
			applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
			DroneThermalHotspotRenderer.render(poseStack, buffers, THERMAL_HOTSPOTS);
			poseStack.m_85849_();
		}
		// Closes the pair opened by the m_85836_ at the start of this method.
		poseStack.m_85849_();
	}
}
