/*
 * Draws Geran3Entity from its interpolated yaw, a presentation pitch, and a roll passed through
 * LongRangeDroneVisibilityClient. It adds an engine heat spot while the jet's thermalIntensity
 * exceeds 0.035 and the ENGINE part is still attached. Outside the TERMINAL autopilot phase the
 * pitch is the entity's own interpolated value. Inside TERMINAL the renderer keeps a per-entity
 * TerminalPitchState that moves the shown pitch toward the entity's pitch by one approachPitch
 * step per elapsed tick. That state is dropped on the first frame the phase is no longer TERMINAL.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.client.model.Geran3Model;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1TerminalTransitionMath;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

public final class Geran3Renderer extends DroneAirframeRenderer<Geran3Entity> {
	/**
	 * Step size handed to approachDegrees once for each elapsed tick while in TERMINAL.
	 */
	private static final float TERMINAL_PRESENTATION_PITCH_STEP_DEGREES = 1.8F;
	/**
	 * One entry per entity currently in TERMINAL. WeakHashMap keys let an entry go once the entity
	 * is no longer strongly referenced elsewhere.
	 */
	private final Map<Geran3Entity, TerminalPitchState> terminalPitchStates =
			new WeakHashMap<>();
	private static final DroneThermalHotspotRenderer.Hotspot[] THERMAL_HOTSPOTS = {
			new DroneThermalHotspotRenderer.Hotspot(0.0F, 4.7F, 35.0F, 15.2F, 10.0F, 23.0F)
	};

	public Geran3Renderer(EntityRendererProvider.Context context) {
		super(context, new Geran3Model());
		this.f_114477_ = 1.25F;
	}

	@Override
	protected void applyRotations(
			Geran3Entity entity,
			PoseStack poseStack,
			float ageInTicks,
			float rotationYaw,
			float partialTick
	) {
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
		float bodyPitch = terminalPresentationPitch(entity, partialTick);
		float bodyRoll = Mth.m_14189_(
				partialTick,
				entity.getPreviousRollDegrees(),
				entity.getRollDegrees()
		);
		// The roll drawn below is whatever resolveProxyRoll returns for the interpolated roll.
		bodyRoll = LongRangeDroneVisibilityClient.resolveProxyRoll(entity, partialTick, bodyRoll);

		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-bodyPitch));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-bodyRoll));
	}

	@Override
	public void m_7392_(
			Geran3Entity entity,
			float entityYaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int packedLight
	) {
		poseStack.m_85836_();
		poseStack.m_85837_(0.0D, 0.2D, 0.0D);
		poseStack.m_85841_(0.58F, 0.58F, 0.58F);
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
		// The heat spot is skipped while thermalIntensity is 0.035 or less, or once the ENGINE
		// part is detached.
		if (entity.getJetPresentationState().thermalIntensity() > 0.035D
				&& !DronePhysicalDamageSystem.isDetached(entity, DronePhysicalPart.ENGINE)) {
			poseStack.m_85836_();
			// The rotations are re-applied inside a nested pair so the spot takes the body's
			// orientation. Repeated calls within one tick yield the same pitch, because the state
			// only steps when f_19797_ changes.
			applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
			DroneThermalHotspotRenderer.render(poseStack, buffers, THERMAL_HOTSPOTS);
			poseStack.m_85849_();
		}
		poseStack.m_85849_();
	}

	/**
	 * Outside TERMINAL this returns the plain interpolated pitch and discards any saved state, so
	 * each new entry into TERMINAL starts again from f_19860_.
	 */
	private float terminalPresentationPitch(Geran3Entity entity, float partialTick) {
		float rawPitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
		if (entity.getAutopilotPhase() != FP1AutopilotPhase.TERMINAL) {
			this.terminalPitchStates.remove(entity);
			return rawPitch;
		}

		TerminalPitchState state = this.terminalPitchStates.get(entity);
		// A missing state, or an f_19797_ lower than the saved tickCount, starts a new state. Its
		// previous pitch is f_19860_, and its current pitch is one approachPitch step from there
		// toward m_146909_().
		if (state == null || entity.f_19797_ < state.tickCount) {
			float previous = entity.f_19860_;
			float current = approachPitch(previous, entity.m_146909_());
			state = new TerminalPitchState(entity.f_19797_, previous, current);
			this.terminalPitchStates.put(entity, state);
		} else if (entity.f_19797_ > state.tickCount) {
			int elapsedTicks = Math.min(20, entity.f_19797_ - state.tickCount);
			for (int i = 0; i < elapsedTicks; i++) {
				state.previousPitch = state.currentPitch;
				state.currentPitch = approachPitch(state.currentPitch, entity.m_146909_());
			}
			state.tickCount = entity.f_19797_;
		}
		// partialTick is clamped to 0..1 so that only values in that range reach m_14179_ with
		// previousPitch and currentPitch.
		return Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
				state.previousPitch, state.currentPitch);
	}

	private static float approachPitch(float currentPitch, float targetPitch) {
		return (float) FP1TerminalTransitionMath.approachDegrees(
				currentPitch,
				targetPitch,
				TERMINAL_PRESENTATION_PITCH_STEP_DEGREES
		);
	}

	/**
	 * Holds the last two stepped pitches and the f_19797_ value they belong to.
	 * terminalPresentationPitch mutates it in place.
	 */
	private static final class TerminalPitchState {
		private int tickCount;
		private float previousPitch;
		private float currentPitch;

		private TerminalPitchState(int tickCount, float previousPitch, float currentPitch) {
			this.tickCount = tickCount;
			this.previousPitch = previousPitch;
			this.currentPitch = currentPitch;
		}
	}
}
