/*
 * Runs the client-side camera for the FPV drone. Each tick() advances zoom and the status
 * countdown, then does one of two things: it steers toward a locked target, or it applies manual
 * slewing. resolvePose() combines the stored state with the current airframe angles to produce the
 * yaw, pitch and roll to render. Two pose forms are kept side by side: offsets relative to the
 * airframe for body-locked viewing, and world-space angles for stabilized viewing and tracking.
 * Mode and lock changes convert between them from the currently resolved pose. A locked target is
 * rechecked every tick with separate grace counters, and when it is dropped the reason stays
 * readable for a countdown.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Provides camera control for the FPV drone.
 *
 * <p>Body-locked mode keeps the airframe heading as the reference point for the
 * camera, while stabilized mode holds a fixed world-space look direction within
 * the configured gimbal limits. Manual input accelerates independently on each
 * axis; when the player releases a key, the camera smoothly decelerates to a
 * stop.
 */
public final class FpvCameraController {
	/**
	 * Default gimbal limits in degrees; startSession restores the live limit fields to these
	 * values.
	 */
	public static final float DEFAULT_MAXIMUM_YAW_OFFSET = 100.0F;
	public static final float DEFAULT_MINIMUM_PITCH_OFFSET = -70.0F;
	public static final float DEFAULT_MAXIMUM_PITCH_OFFSET = 47.5F;

	/**
	 * These equal the defaults and do not follow configureGimbalLimits; the live limits are the
	 * instance fields maximumYawOffset, minimumPitchOffset and maximumPitchOffset.
	 */
	public static final float MAXIMUM_YAW_OFFSET = DEFAULT_MAXIMUM_YAW_OFFSET;
	public static final float MINIMUM_PITCH_OFFSET = DEFAULT_MINIMUM_PITCH_OFFSET;
	public static final float MAXIMUM_PITCH_OFFSET = DEFAULT_MAXIMUM_PITCH_OFFSET;

	/**
	 * Starting value of baseFieldOfView; configureOptics may replace it with anything in 20 to
	 * 110.
	 */
	public static final double BASE_FIELD_OF_VIEW = 72.0;
	public static final double MINIMUM_ZOOM = 1.0;
	/**
	 * Starting zoom cap; configureOptics can move the cap anywhere from MINIMUM_ZOOM up to
	 * ABSOLUTE_MAXIMUM_ZOOM.
	 */
	public static final double MAXIMUM_ZOOM = 8.0;
	public static final double ABSOLUTE_MAXIMUM_ZOOM = 32.0;
	/**
	 * Used twice: as the ray length when locking, and as the distance beyond which a held target
	 * starts counting toward OUT_OF_RANGE.
	 */
	public static final double MAXIMUM_TARGET_RANGE = 256.0;

	/**
	 * Smooth times passed to the smoothDamp calls during tracking; updateTargetTracking adds up to
	 * 1.75 ticks more at high zoom.
	 */
	private static final float TARGET_YAW_SMOOTH_TIME_TICKS = 3.25F;
	private static final float TARGET_PITCH_SMOOTH_TIME_TICKS = 3.75F;
	private static final float TARGET_YAW_MAX_RATE_PER_TICK = 6.0F;
	private static final float TARGET_PITCH_MAX_RATE_PER_TICK = 4.5F;
	/**
	 * Manual rates are degrees per tick at zoom 1 and are scaled down by zoom; braking steps are
	 * larger than acceleration steps on both axes.
	 */
	private static final float MANUAL_YAW_MAX_RATE_PER_TICK = 1.80F;
	private static final float MANUAL_PITCH_MAX_RATE_PER_TICK = 1.40F;
	private static final float MANUAL_YAW_ACCELERATION_PER_TICK = 0.30F;
	private static final float MANUAL_PITCH_ACCELERATION_PER_TICK = 0.24F;
	private static final float MANUAL_YAW_BRAKING_PER_TICK = 0.42F;
	private static final float MANUAL_PITCH_BRAKING_PER_TICK = 0.34F;
	private static final float MANUAL_STOP_EPSILON = 0.0005F;
	private static final float MANUAL_MINIMUM_ZOOM_SPEED_SCALE = 0.38F;
	/**
	 * Zoom is damped on the natural log of the zoom factor, so these rates and epsilons are in log
	 * units, not zoom units.
	 */
	private static final float ZOOM_SMOOTH_TIME_TICKS = 3.0F;
	private static final float ZOOM_MAXIMUM_LOG_RATE_PER_TICK = 0.22F;
	private static final float ZOOM_SETTLE_EPSILON = 0.00035F;
	/**
	 * The filter moves this fraction of the way toward the predicted point each tick, minus up to
	 * 0.12 at high zoom; prediction extrapolates the last tick's motion by 0.55 ticks.
	 */
	private static final double TARGET_POINT_FILTER_BASE = 0.42;
	private static final double TARGET_POINT_PREDICTION_TICKS = 0.55;
	/**
	 * A jump of more than 8 blocks between observations resets the filter instead of blending.
	 */
	private static final double TARGET_FILTER_TELEPORT_DISTANCE_SQUARED = 8.0 * 8.0;
	/**
	 * Each grace value is the number of consecutive failing ticks tolerated; the loss happens on
	 * the tick after the count is exceeded.
	 */
	private static final int MISSING_TARGET_GRACE_TICKS = 20;
	private static final int OCCLUSION_GRACE_TICKS = 10;
	private static final int RANGE_GRACE_TICKS = 8;
	private static final int GIMBAL_LIMIT_GRACE_TICKS = 16;
	private static final int STATUS_MESSAGE_TICKS = 60;
	/**
	 * Added to the squared obstruction distance so a hit right at the target point does not count
	 * as blocking.
	 */
	private static final double LINE_OF_SIGHT_EPSILON_SQUARED = 0.3;

	private FpvCameraMode mode = FpvCameraMode.BODY_LOCKED;

	/**
	 * Airframe-relative offsets in degrees, used while BODY_LOCKED with no target; the previous
	 * copies are last tick's values for partial-tick interpolation.
	 */
	private float bodyYawOffset;
	private float bodyPitchOffset;
	private float previousBodyYawOffset;
	private float previousBodyPitchOffset;

	/**
	 * World-space yaw and pitch used by STABILIZED mode and by all target tracking; yaw is kept
	 * wrapped through FpvCameraMath.wrapDegrees.
	 */
	private float stabilizedYaw;
	private float stabilizedPitch;
	private float previousStabilizedYaw;
	private float previousStabilizedPitch;
	/**
	 * Velocities carried between smoothDamp calls; they must be zeroed whenever the pose is set
	 * directly, or the next damp step carries stale motion.
	 */
	private float trackingYawVelocity;
	private float trackingPitchVelocity;
	/**
	 * Manual input is clamped to -1..1; the manual velocities are degrees per tick and ramp toward
	 * input times the max rate.
	 */
	private float manualYawInput;
	private float manualPitchInput;
	private float manualYawVelocity;
	private float manualPitchVelocity;
	/**
	 * When false, ensureStabilizedPose rebuilds the world angles from the airframe plus the body
	 * offsets before they are read.
	 */
	private boolean stabilizedPoseInitialized;

	/**
	 * adjustZoom moves targetZoom; tick moves currentZoom toward it, and previousZoom keeps the
	 * prior tick's value for interpolation.
	 */
	private double targetZoom = MINIMUM_ZOOM;
	private double currentZoom = MINIMUM_ZOOM;
	private double previousZoom = MINIMUM_ZOOM;
	private float zoomLogVelocity;
	private double baseFieldOfView = BASE_FIELD_OF_VIEW;
	private double maximumZoom = MAXIMUM_ZOOM;
	private float maximumYawOffset = DEFAULT_MAXIMUM_YAW_OFFSET;
	private float minimumPitchOffset = DEFAULT_MINIMUM_PITCH_OFFSET;
	private float maximumPitchOffset = DEFAULT_MAXIMUM_PITCH_OFFSET;

	/**
	 * Sets the mode and zeroes the body offsets, leaving the stabilized angles marked for rebuild.
	 * The next ensureStabilizedPose therefore aligns them with the airframe heading itself. A null
	 * mode falls back to BODY_LOCKED.
	 */
	public void setInitialMode(final FpvCameraMode initialMode) {
		this.mode = initialMode == null ? FpvCameraMode.BODY_LOCKED : initialMode;
		this.bodyYawOffset = 0.0F;
		this.bodyPitchOffset = 0.0F;
		this.stabilizedPoseInitialized = false;
		this.resetTrackingMotion();
		this.resetManualMotion();
		this.synchronizeRenderPose();
	}
	/**
	 * targetEntityId is -1 when no id is cached; targetPoint is fixed for POINT targets and
	 * refreshed each tick for ENTITY targets.
	 */
	private TargetKind targetKind = TargetKind.NONE;
	private int targetEntityId = -1;
	private UUID targetEntityUuid;
	private Vec3 targetPoint;
	private Vec3 filteredTargetPoint;
	private Vec3 previousObservedTargetPoint;
	/**
	 * targetLabel is empty and targetDistance is zero whenever no target is held.
	 */
	private String targetLabel = "";
	private double targetDistance;
	/**
	 * Consecutive failing ticks per check; each resets to zero only when its own check passes.
	 */
	private int missingTargetTicks;
	private int occlusionTicks;
	private int outOfRangeTicks;
	private int gimbalLimitTicks;

	/**
	 * statusReason stays readable until statusTicks counts down to zero in tick.
	 */
	private TargetLossReason statusReason = TargetLossReason.NONE;
	private int statusTicks;

	/**
	 * Returns every pose, zoom, target, status and gimbal-limit field to its starting value;
	 * baseFieldOfView and maximumZoom from configureOptics are left unchanged.
	 */
	public void startSession() {
		this.mode = FpvCameraMode.BODY_LOCKED;
		this.bodyYawOffset = 0.0F;
		this.bodyPitchOffset = 0.0F;
		this.previousBodyYawOffset = 0.0F;
		this.previousBodyPitchOffset = 0.0F;
		this.stabilizedYaw = 0.0F;
		this.stabilizedPitch = 0.0F;
		this.previousStabilizedYaw = 0.0F;
		this.previousStabilizedPitch = 0.0F;
		this.trackingYawVelocity = 0.0F;
		this.trackingPitchVelocity = 0.0F;
		this.resetManualMotion();
		this.stabilizedPoseInitialized = false;
		this.targetZoom = MINIMUM_ZOOM;
		this.currentZoom = MINIMUM_ZOOM;
		this.previousZoom = MINIMUM_ZOOM;
		this.zoomLogVelocity = 0.0F;
		this.maximumYawOffset = DEFAULT_MAXIMUM_YAW_OFFSET;
		this.minimumPitchOffset = DEFAULT_MINIMUM_PITCH_OFFSET;
		this.maximumPitchOffset = DEFAULT_MAXIMUM_PITCH_OFFSET;
		this.clearTargetState();
		this.statusReason = TargetLossReason.NONE;
		this.statusTicks = 0;
	}

	/**
	 * Ending a session performs exactly the same reset as starting one.
	 */
	public void endSession() {
		this.startSession();
	}

	/**
	 * Advances one client tick. Zoom and the status countdown run even without a level or camera
	 * entity; pose and target work need both.
	 */
	public void tick(
		final ClientLevel level,
		final Entity cameraEntity,
		final UUID sourceEntityUuid,
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		// Saved before the zoom step so getFieldOfView can blend from the old value to the new
		// one.
		this.previousZoom = this.currentZoom;
		this.updateZoomMotion();
		// For example, a 60-tick status shows for 60 calls and its reason becomes NONE on the call
		// that reaches zero.
		if (this.statusTicks > 0) {
			this.statusTicks--;
			if (this.statusTicks == 0) {
				this.statusReason = TargetLossReason.NONE;
			}
		}

		if (level == null || cameraEntity == null) {
			return;
		}

		// Initialization runs before the snapshot, so a freshly built stabilized pose has previous
		// equal to current and does not interpolate from zeros.
		this.ensureStabilizedPose(airframeYaw, airframePitch);
		this.previousBodyYawOffset = this.bodyYawOffset;
		this.previousBodyPitchOffset = this.bodyPitchOffset;
		this.previousStabilizedYaw = this.stabilizedYaw;
		this.previousStabilizedPitch = this.stabilizedPitch;

		// Manual slewing is skipped while a target is held; setManualInput drops the target on any
		// nonzero input, so the two never compete.
		if (this.targetKind != TargetKind.NONE) {
			this.updateTargetTracking(
				level,
				cameraEntity,
				sourceEntityUuid,
				airframeYaw,
				airframePitch,
				airframeRoll
			);
		} else {
			this.updateManualCameraMotion(airframeYaw, airframePitch, airframeRoll);
			// Re-constrained every tick even with no input, because the airframe angles change and
			// a fixed world direction can leave the gimbal range.
			if (this.mode == FpvCameraMode.STABILIZED) {
				this.constrainStabilizedPose(airframeYaw, airframePitch, airframeRoll);
			}
		}

	}

	/**
	 * Resolves the pose at partialTick 1, that is, from this tick's values with no blending.
	 */
	public CameraPose resolvePose(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		return this.resolvePose(airframeYaw, airframePitch, airframeRoll, 1.0F);
	}

	/**
	 * Body-locked viewing blends the stored offsets and composes them onto the airframe. Every
	 * other case blends the world angles and passes them through the gimbal constraint. This
	 * method may set up the stabilized pose as a side effect.
	 */
	public CameraPose resolvePose(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll,
		final float partialTick
	) {
		if (this.mode == FpvCameraMode.BODY_LOCKED && this.targetKind == TargetKind.NONE) {
			final float interpolation = clamp(partialTick, 0.0F, 1.0F);
			final float renderBodyYawOffset = FpvCameraMath.lerp(
				this.previousBodyYawOffset,
				this.bodyYawOffset,
				interpolation
			);
			final float renderBodyPitchOffset = FpvCameraMath.lerp(
				this.previousBodyPitchOffset,
				this.bodyPitchOffset,
				interpolation
			);
			final FpvCameraMath.Orientation orientation = FpvCameraMath.composeBodyLocked(
				airframeYaw,
				airframePitch,
				airframeRoll,
				renderBodyYawOffset,
				renderBodyPitchOffset
			);
			return new CameraPose(orientation.yaw(), orientation.pitch(), orientation.roll());
		}

		// Reached in STABILIZED mode or whenever a target is held, even if the mode is
		// BODY_LOCKED.
		this.ensureStabilizedPose(airframeYaw, airframePitch);
		final float interpolation = clamp(partialTick, 0.0F, 1.0F);
		// Yaw uses lerpAngle because the stored yaw is wrapped, while pitch is blended as a plain
		// number.
		final float renderYaw = FpvCameraMath.lerpAngle(
			this.previousStabilizedYaw,
			this.stabilizedYaw,
			interpolation
		);
		final float renderPitch = FpvCameraMath.lerp(
			this.previousStabilizedPitch,
			this.stabilizedPitch,
			interpolation
		);
		// The previous angles were constrained against the previous tick's airframe, so the blend
		// is constrained again against the current one; roll is fixed at zero here.
		final FpvCameraMath.GimbalSolution constrained = this.constrainPose(
			airframeYaw,
			airframePitch,
			airframeRoll,
			renderYaw,
			renderPitch
		);
		return new CameraPose(constrained.yaw(), constrained.pitch(), 0.0F);
	}

	/**
	 * Stores clamped stick input for the next tick; only a nonzero value on either axis breaks a
	 * target lock.
	 */
	public void setManualInput(
		final float yawInput,
		final float pitchInput
	) {
		final float safeYawInput = clamp(yawInput, -1.0F, 1.0F);
		final float safePitchInput = clamp(pitchInput, -1.0F, 1.0F);
		if ((safeYawInput != 0.0F || safePitchInput != 0.0F) && this.targetKind != TargetKind.NONE) {
			this.loseTarget(TargetLossReason.MANUAL_OVERRIDE);
		}
		this.manualYawInput = safeYawInput;
		this.manualPitchInput = safePitchInput;
	}

	/**
	 * Points the stabilized view along the airframe angles and zeroes the body offsets. Velocities
	 * are cleared and the render history synchronized, so the snap takes effect without
	 * interpolation.
	 */
	public void resetCamera(final float airframeYaw, final float airframePitch) {
		if (this.targetKind != TargetKind.NONE) {
			this.loseTarget(TargetLossReason.MANUAL_OVERRIDE);
		}

		this.bodyYawOffset = 0.0F;
		this.bodyPitchOffset = 0.0F;
		this.stabilizedYaw = airframeYaw;
		this.stabilizedPitch = airframePitch;
		this.stabilizedPoseInitialized = true;
		this.resetTrackingMotion();
		this.resetManualMotion();
		this.synchronizeRenderPose();
	}

	/**
	 * Switches to mode.next() while keeping the view where it currently resolves. Any held target
	 * is dropped.
	 */
	public void toggleMode(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		// Captured before dropping the target, because without a target a BODY_LOCKED mode would
		// resolve through the other branch of resolvePose.
		final CameraPose currentPose = this.resolvePose(airframeYaw, airframePitch, airframeRoll);
		if (this.targetKind != TargetKind.NONE) {
			this.loseTarget(TargetLossReason.MANUAL_OVERRIDE);
		}

		this.mode = this.mode.next();
		// Entering STABILIZED takes the resolved world angles directly and constrains them against
		// the current airframe.
		if (this.mode == FpvCameraMode.STABILIZED) {
			this.stabilizedYaw = currentPose.yaw();
			this.stabilizedPitch = currentPose.pitch();
			this.stabilizedPoseInitialized = true;
			this.constrainStabilizedPose(airframeYaw, airframePitch, airframeRoll);
			this.resetTrackingMotion();
			this.resetManualMotion();
			this.synchronizeRenderPose();
		} else {
			// Any other mode converts the world pose into airframe-relative offsets using the
			// yawOffset and pitchOffset of the constraint result.
			final FpvCameraMath.GimbalSolution relative = FpvCameraMath.constrain(
				airframeYaw,
				airframePitch,
				airframeRoll,
				currentPose.yaw(),
				currentPose.pitch(),
				this.maximumYawOffset,
				this.minimumPitchOffset,
				this.maximumPitchOffset
			);
			this.bodyYawOffset = relative.yawOffset();
			this.bodyPitchOffset = relative.pitchOffset();
			this.resetTrackingMotion();
			this.resetManualMotion();
			this.synchronizeRenderPose();
		}
	}

	/**
	 * Releases an active lock, or casts a ray along the resolved view to lock the nearest entity
	 * or block hit within range. Returns true when a lock was taken or released, false when
	 * nothing could be locked.
	 */
	public boolean toggleTargetLock(
		final ClientLevel level,
		final Entity cameraEntity,
		final UUID sourceEntityUuid,
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		if (this.targetKind != TargetKind.NONE) {
			this.clearTargetState();
			this.statusReason = TargetLossReason.RELEASED;
			// A release message shows for half the usual time, 30 ticks.
			this.statusTicks = STATUS_MESSAGE_TICKS / 2;
			return true;
		}

		if (level == null || cameraEntity == null) {
			this.showStatus(TargetLossReason.NO_CAMERA);
			return false;
		}

		final CameraPose cameraPose = this.resolvePose(airframeYaw, airframePitch, airframeRoll);
		// The ray starts from the camera entity and runs 256 blocks along the pose's pitch and
		// yaw.
		final Vec3 start = cameraEntity.m_20318_(1.0F);
		final Vec3 direction = Vec3.m_82498_(cameraPose.pitch(), cameraPose.yaw());
		final Vec3 end = start.m_82549_(direction.m_82490_(MAXIMUM_TARGET_RANGE));

		// Only block collider shapes stop the ray; fluids are ignored.
		final BlockHitResult blockHit = level.m_45547_(new ClipContext(
			start,
			end,
			ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE,
			cameraEntity
		));
		// The nearest distance starts at the block hit, so only entities in front of the first
		// block can win. With no block hit it starts at 256 squared, 65536.
		double closestDistanceSquared = blockHit.m_6662_() == HitResult.Type.BLOCK
			? start.m_82557_(blockHit.m_82450_())
			: MAXIMUM_TARGET_RANGE * MAXIMUM_TARGET_RANGE;
		Entity closestEntity = null;
		// Candidates are gathered from the box spanning both ray ends, grown by 1, and filtered by
		// isTargetable.
		final AABB searchBounds = new AABB(start, end).m_82400_(1.0);
		final List<Entity> candidates = level.m_6249_(
			cameraEntity,
			searchBounds,
			candidateEntity -> isTargetable(candidateEntity, sourceEntityUuid)
		);
		for (final Entity candidate : candidates) {
			// Each candidate box is grown by its m_6143_ value plus 0.3. If the ray starts inside
			// the box, the intersection is the start itself at distance zero.
			final AABB bounds = candidate.m_20191_().m_82400_(candidate.m_6143_() + 0.3);
			final Optional<Vec3> intersection = bounds.m_82390_(start)
				? Optional.of(start)
				: bounds.m_82371_(start, end);
			if (intersection.isEmpty()) {
				continue;
			}

			final double distanceSquared = start.m_82557_(intersection.get());
			// Strict comparison: an entity exactly as far as the block hit or an earlier candidate
			// does not replace it.
			if (distanceSquared < closestDistanceSquared) {
				closestDistanceSquared = distanceSquared;
				closestEntity = candidate;
			}
		}

		// Entity locks switch the camera to STABILIZED. They store both id and UUID so the entity
		// can be found again. targetDistance here measures to the ray intersection, while later
		// ticks measure to the tracked point.
		if (closestEntity != null) {
			this.engageStabilizedTracking(cameraPose);
			this.targetKind = TargetKind.ENTITY;
			this.targetEntityId = closestEntity.m_19879_();
			this.targetEntityUuid = closestEntity.m_20148_();
			this.targetPoint = closestEntity.m_20191_().m_82399_();
			this.initializeTargetFilter(this.targetPoint);
			this.targetLabel = closestEntity.m_5446_().getString();
			this.targetDistance = Math.sqrt(closestDistanceSquared);
			this.resetTargetValidation();
			this.statusReason = TargetLossReason.NONE;
			this.statusTicks = 0;
			return true;
		}

		// With no entity in front, the block hit location itself becomes a fixed POINT target
		// labelled with the block coordinates.
		if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
			this.engageStabilizedTracking(cameraPose);
			final BlockPos blockPos = blockHit.m_82425_();
			this.targetKind = TargetKind.POINT;
			this.targetPoint = blockHit.m_82450_();
			this.initializeTargetFilter(this.targetPoint);
			this.targetLabel = blockPos.m_123341_() + ", " + blockPos.m_123342_() + ", " + blockPos.m_123343_();
			this.targetDistance = start.m_82554_(this.targetPoint);
			this.resetTargetValidation();
			this.statusReason = TargetLossReason.NONE;
			this.statusTicks = 0;
			return true;
		}

		// Nothing was hit within range, so the lock attempt fails with NO_TARGET.
		this.clearTargetState();
		this.showStatus(TargetLossReason.NO_TARGET);
		return false;
	}

	/**
	 * Locking always leaves the camera in STABILIZED mode starting from the given pose; releasing
	 * the lock later does not switch the mode back.
	 */
	private void engageStabilizedTracking(final CameraPose currentPose) {
		this.mode = FpvCameraMode.STABILIZED;
		this.stabilizedYaw = currentPose.yaw();
		this.stabilizedPitch = currentPose.pitch();
		this.stabilizedPoseInitialized = true;
		this.resetTrackingMotion();
		this.resetManualMotion();
		this.synchronizeRenderPose();
	}

	/**
	 * Checks run in a fixed order: target found, then range, then line of sight, then gimbal
	 * limit. A failing check returns before later checks and before the camera moves, so later
	 * counters keep their counts on that tick.
	 */
	private void updateTargetTracking(
		final ClientLevel level,
		final Entity cameraEntity,
		final UUID sourceEntityUuid,
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		final Vec3 resolvedTarget = this.resolveTargetPoint(level, sourceEntityUuid);
		if (resolvedTarget == null) {
			this.missingTargetTicks++;
			if (this.missingTargetTicks > MISSING_TARGET_GRACE_TICKS) {
				this.loseTarget(TargetLossReason.TARGET_LOST);
			}
			return;
		}
		this.missingTargetTicks = 0;
		this.targetPoint = resolvedTarget;

		final Vec3 cameraPosition = cameraEntity.m_20318_(1.0F);
		this.targetDistance = cameraPosition.m_82554_(this.targetPoint);
		// For example, a target 257 blocks away for 9 consecutive ticks exceeds the 8-tick grace
		// and is lost.
		if (this.targetDistance > MAXIMUM_TARGET_RANGE) {
			this.outOfRangeTicks++;
			if (this.outOfRangeTicks > RANGE_GRACE_TICKS) {
				this.loseTarget(TargetLossReason.OUT_OF_RANGE);
			}
			return;
		}
		this.outOfRangeTicks = 0;

		if (this.isLineOfSightBlocked(level, cameraEntity, cameraPosition, this.targetPoint)) {
			this.occlusionTicks++;
			if (this.occlusionTicks > OCCLUSION_GRACE_TICKS) {
				this.loseTarget(TargetLossReason.OCCLUDED);
			}
			return;
		}
		this.occlusionTicks = 0;
		// The filter runs only on ticks that pass every check, so its velocity estimate spans
		// whatever gap the failing ticks left.
		final Vec3 aimingPoint = this.filterTargetPoint(this.targetPoint);

		final FpvCameraMath.Angles targetAngles = FpvCameraMath.lookAt(
			cameraPosition.f_82479_,
			cameraPosition.f_82480_,
			cameraPosition.f_82481_,
			aimingPoint.f_82479_,
			aimingPoint.f_82480_,
			aimingPoint.f_82481_
		);
		final FpvCameraMath.GimbalSolution exactConstraint = FpvCameraMath.constrain(
			airframeYaw,
			airframePitch,
			airframeRoll,
			targetAngles.yaw(),
			targetAngles.pitch(),
			this.maximumYawOffset,
			this.minimumPitchOffset,
			this.maximumPitchOffset
		);
		// Past the limit the camera still follows the constrained angle; the target is dropped on
		// the 17th consecutive limited tick.
		if (exactConstraint.atLimit()) {
			this.gimbalLimitTicks++;
			if (this.gimbalLimitTicks > GIMBAL_LIMIT_GRACE_TICKS) {
				this.loseTarget(TargetLossReason.GIMBAL_LIMIT);
				return;
			}
		} else {
			this.gimbalLimitTicks = 0;
		}

		// Extra smoothing is 0.35 per doubling of zoom, capped at 1.75; at zoom 8 it adds 3 × 0.35
		// = 1.05 ticks, making the yaw smooth time 4.3.
		final float zoomExtraSmoothing = (float) clamp(
			Math.log(Math.max(1.0, this.currentZoom)) / Math.log(2.0) * 0.35,
			0.0,
			1.75
		);
		final FpvCameraMath.DampedValue yawMotion = FpvCameraMath.smoothDampAngle(
			this.stabilizedYaw,
			exactConstraint.yaw(),
			this.trackingYawVelocity,
			TARGET_YAW_SMOOTH_TIME_TICKS + zoomExtraSmoothing,
			TARGET_YAW_MAX_RATE_PER_TICK
		);
		final FpvCameraMath.DampedValue pitchMotion = FpvCameraMath.smoothDamp(
			this.stabilizedPitch,
			exactConstraint.pitch(),
			this.trackingPitchVelocity,
			TARGET_PITCH_SMOOTH_TIME_TICKS + zoomExtraSmoothing,
			TARGET_PITCH_MAX_RATE_PER_TICK
		);
		this.stabilizedYaw = yawMotion.value();
		this.stabilizedPitch = pitchMotion.value();
		this.trackingYawVelocity = yawMotion.velocity();
		this.trackingPitchVelocity = pitchMotion.velocity();
		// The damped result can overshoot the constrained angle, so it is clamped again; this also
		// zeroes velocity on any axis that hit the limit.
		this.constrainStabilizedPose(airframeYaw, airframePitch, airframeRoll);
	}

	/**
	 * Ramps manual velocity toward input times rate, braking when the input is released. The
	 * motion is then applied as body offsets or as world angles, depending on the mode.
	 */
	private void updateManualCameraMotion(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		// Speed scales by 1 / sqrt(zoom) within 0.38 to 1; at zoom 4 the yaw rate is 1.8 × 0.5 =
		// 0.9 degrees per tick, and from about zoom 6.9 upward the 0.38 floor applies.
		final float zoomSpeedScale = (float) clamp(
			1.0 / Math.sqrt(Math.max(1.0, this.currentZoom)),
			MANUAL_MINIMUM_ZOOM_SPEED_SCALE,
			1.0
		);
		final float targetYawVelocity = this.manualYawInput
			* MANUAL_YAW_MAX_RATE_PER_TICK
			* zoomSpeedScale;
		final float targetPitchVelocity = this.manualPitchInput
			* MANUAL_PITCH_MAX_RATE_PER_TICK
			* zoomSpeedScale;
		final float yawRateChange = this.manualYawInput == 0.0F
			? MANUAL_YAW_BRAKING_PER_TICK
			: MANUAL_YAW_ACCELERATION_PER_TICK;
		final float pitchRateChange = this.manualPitchInput == 0.0F
			? MANUAL_PITCH_BRAKING_PER_TICK
			: MANUAL_PITCH_ACCELERATION_PER_TICK;
		this.manualYawVelocity = FpvCameraMath.approach(
			this.manualYawVelocity,
			targetYawVelocity,
			yawRateChange
		);
		this.manualPitchVelocity = FpvCameraMath.approach(
			this.manualPitchVelocity,
			targetPitchVelocity,
			pitchRateChange
		);
		// Without input, tiny leftover velocity is snapped to zero so the early return below can
		// take effect.
		if (this.manualYawInput == 0.0F && Math.abs(this.manualYawVelocity) < MANUAL_STOP_EPSILON) {
			this.manualYawVelocity = 0.0F;
		}
		if (this.manualPitchInput == 0.0F && Math.abs(this.manualPitchVelocity) < MANUAL_STOP_EPSILON) {
			this.manualPitchVelocity = 0.0F;
		}
		if (this.manualYawVelocity == 0.0F && this.manualPitchVelocity == 0.0F) {
			return;
		}

		// Body offsets are clamped to the gimbal range; an axis whose step was cut by more than
		// 0.001 degrees loses its velocity, so it does not keep pressing the limit.
		if (this.mode == FpvCameraMode.BODY_LOCKED) {
			final float rawYawOffset = this.bodyYawOffset + this.manualYawVelocity;
			final float rawPitchOffset = this.bodyPitchOffset + this.manualPitchVelocity;
			this.bodyYawOffset = clamp(
				rawYawOffset,
				-this.maximumYawOffset,
				this.maximumYawOffset
			);
			this.bodyPitchOffset = clamp(
				rawPitchOffset,
				this.minimumPitchOffset,
				this.maximumPitchOffset
			);
			if (Math.abs(this.bodyYawOffset - rawYawOffset) > 0.001F) {
				this.manualYawVelocity = 0.0F;
			}
			if (Math.abs(this.bodyPitchOffset - rawPitchOffset) > 0.001F) {
				this.manualPitchVelocity = 0.0F;
			}
		} else {
			// In world mode yaw is wrapped after the step and both angles are then constrained
			// against the airframe.
			this.ensureStabilizedPose(airframeYaw, airframePitch);
			this.stabilizedYaw = FpvCameraMath.wrapDegrees(this.stabilizedYaw + this.manualYawVelocity);
			this.stabilizedPitch += this.manualPitchVelocity;
			this.constrainStabilizedPose(airframeYaw, airframePitch, airframeRoll);
		}
	}

	/**
	 * Returns the point to aim at this tick, or null when no usable target exists. Entity lookups
	 * also refresh the label.
	 */
	private Vec3 resolveTargetPoint(final ClientLevel level, final UUID sourceEntityUuid) {
		if (this.targetKind == TargetKind.POINT) {
			return this.targetPoint;
		}

		if (this.targetKind != TargetKind.ENTITY || this.targetEntityUuid == null) {
			return null;
		}

		// The cached id is tried first and only accepted when the UUID still matches.
		Entity entity = this.targetEntityId < 0 ? null : level.m_6815_(this.targetEntityId);
		// The cached id may be stale; fall back to a UUID search over rendered entities.
		if (entity == null || !this.targetEntityUuid.equals(entity.m_20148_())) {
			entity = null;
			for (final Entity candidate : level.m_104735_()) {
				if (this.targetEntityUuid.equals(candidate.m_20148_())) {
					entity = candidate;
					this.targetEntityId = candidate.m_19879_();
					break;
				}
			}
		}

		// isTargetable also rejects a null entity left over from a failed search.
		if (!isTargetable(entity, sourceEntityUuid)) {
			return null;
		}

		this.targetLabel = entity.m_5446_().getString();
		// The tracked point is derived from the entity's bounding box.
		return entity.m_20191_().m_82399_();
	}

	/**
	 * Reports a block between camera and target. A hit counts only when it lies short of the
	 * target by more than the squared tolerance.
	 */
	private boolean isLineOfSightBlocked(
		final ClientLevel level,
		final Entity cameraEntity,
		final Vec3 cameraPosition,
		final Vec3 resolvedTarget
	) {
		final BlockHitResult hit = level.m_45547_(new ClipContext(
			cameraPosition,
			resolvedTarget,
			ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE,
			cameraEntity
		));
		if (hit.m_6662_() == HitResult.Type.MISS) {
			return false;
		}

		final double obstructionDistanceSquared = cameraPosition.m_82557_(hit.m_82450_());
		final double targetDistanceSquared = cameraPosition.m_82557_(resolvedTarget);
		// For a target 10 blocks away, 100 squared, a hit blocks only if its squared distance is
		// under 99.7, roughly 9.985 blocks.
		return obstructionDistanceSquared + LINE_OF_SIGHT_EPSILON_SQUARED < targetDistanceSquared;
	}

	/**
	 * Candidates must pass three checks on the entity and must not carry the source UUID. A null
	 * source UUID disables that last exclusion.
	 */
	private static boolean isTargetable(
		final Entity entity,
		final UUID sourceEntityUuid
	) {
		return entity != null
			&& !entity.m_213877_()
			&& entity.m_6084_()
			&& entity.m_6087_()
			&& (sourceEntityUuid == null || !sourceEntityUuid.equals(entity.m_20148_()));
	}

	/**
	 * Clears the lock and shows the reason for the full 60 ticks; the camera mode is not changed.
	 */
	private void loseTarget(final TargetLossReason reason) {
		this.clearTargetState();
		this.showStatus(reason);
	}

	private void showStatus(final TargetLossReason reason) {
		this.statusReason = reason == null ? TargetLossReason.NONE : reason;
		// NONE, or a null reason, clears the status at once instead of starting a countdown.
		this.statusTicks = this.statusReason == TargetLossReason.NONE ? 0 : STATUS_MESSAGE_TICKS;
	}

	/**
	 * Clears every target field, resets all grace counters and zeroes tracking velocity; the mode
	 * and stabilized angles are kept.
	 */
	private void clearTargetState() {
		this.targetKind = TargetKind.NONE;
		this.targetEntityId = -1;
		this.targetEntityUuid = null;
		this.targetPoint = null;
		this.filteredTargetPoint = null;
		this.previousObservedTargetPoint = null;
		this.targetLabel = "";
		this.targetDistance = 0.0;
		this.resetTargetValidation();
		this.resetTrackingMotion();
	}

	private void resetTargetValidation() {
		this.missingTargetTicks = 0;
		this.occlusionTicks = 0;
		this.outOfRangeTicks = 0;
		this.gimbalLimitTicks = 0;
	}

	/**
	 * Runs only once per initialization. It derives world angles by adding the body offsets to the
	 * airframe angles, then synchronizes the render history so the first frame does not blend from
	 * stale values.
	 */
	private void ensureStabilizedPose(
		final float airframeYaw,
		final float airframePitch
	) {
		if (this.stabilizedPoseInitialized) {
			return;
		}

		this.stabilizedYaw = FpvCameraMath.wrapDegrees(airframeYaw + this.bodyYawOffset);
		this.stabilizedPitch = airframePitch + this.bodyPitchOffset;
		this.stabilizedPoseInitialized = true;
		this.synchronizeRenderPose();
	}

	/**
	 * Clamps the stored world angles through the gimbal constraint and zeroes both tracking and
	 * manual velocity on any axis moved by more than 0.001 degrees.
	 */
	private FpvCameraMath.GimbalSolution constrainStabilizedPose(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		final FpvCameraMath.GimbalSolution constrained = this.constrainPose(
			airframeYaw,
			airframePitch,
			airframeRoll,
			this.stabilizedYaw,
			this.stabilizedPitch
		);
		// The yaw difference is wrapped so that, for example, 179 versus -181 counts as no change.
		if (Math.abs(FpvCameraMath.wrapDegrees(constrained.yaw() - this.stabilizedYaw)) > 0.001F) {
			this.trackingYawVelocity = 0.0F;
			this.manualYawVelocity = 0.0F;
		}
		if (Math.abs(constrained.pitch() - this.stabilizedPitch) > 0.001F) {
			this.trackingPitchVelocity = 0.0F;
			this.manualPitchVelocity = 0.0F;
		}
		this.stabilizedYaw = constrained.yaw();
		this.stabilizedPitch = constrained.pitch();
		return constrained;
	}

	/**
	 * Applies FpvCameraMath.constrain with the live limit fields, so every caller uses the current
	 * configured limits.
	 */
	private FpvCameraMath.GimbalSolution constrainPose(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll,
		final float desiredYaw,
		final float desiredPitch
	) {
		return FpvCameraMath.constrain(
			airframeYaw,
			airframePitch,
			airframeRoll,
			desiredYaw,
			desiredPitch,
			this.maximumYawOffset,
			this.minimumPitchOffset,
			this.maximumPitchOffset
		);
	}

	private void initializeTargetFilter(final Vec3 point) {
		this.filteredTargetPoint = point;
		this.previousObservedTargetPoint = point;
	}

	/**
	 * Smooths an entity target point with one-step prediction. It resets to the raw point for
	 * POINT targets, on missing history, or after a jump of over 8 blocks.
	 */
	private Vec3 filterTargetPoint(final Vec3 observedPoint) {
		if (
			observedPoint == null
				|| this.targetKind == TargetKind.POINT
				|| this.filteredTargetPoint == null
				|| this.previousObservedTargetPoint == null
				|| observedPoint.m_82557_(this.previousObservedTargetPoint)
				> TARGET_FILTER_TELEPORT_DISTANCE_SQUARED
		) {
			this.initializeTargetFilter(observedPoint);
			return observedPoint;
		}

		// Velocity is the displacement since the last accepted observation; a move of (1, 0, 0)
		// predicts a point 0.55 blocks further along x.
		final Vec3 observedVelocity = observedPoint.m_82546_(this.previousObservedTargetPoint);
		this.previousObservedTargetPoint = observedPoint;
		final Vec3 predictedPoint = observedPoint.m_82549_(
			observedVelocity.m_82490_(TARGET_POINT_PREDICTION_TICKS)
		);
		// At zoom 8 the reduction is 3 × 0.035 = 0.105, making the blend 0.315; from zoom 16 up it
		// is capped at 0.12, giving 0.30.
		final double zoomFilter = clamp(
			Math.log(Math.max(1.0, this.currentZoom)) / Math.log(2.0) * 0.035,
			0.0,
			0.12
		);
		final double blend = TARGET_POINT_FILTER_BASE - zoomFilter;
		this.filteredTargetPoint = this.filteredTargetPoint.m_82549_(
			predictedPoint.m_82546_(this.filteredTargetPoint).m_82490_(blend)
		);
		return this.filteredTargetPoint;
	}

	private void resetTrackingMotion() {
		this.trackingYawVelocity = 0.0F;
		this.trackingPitchVelocity = 0.0F;
	}

	private void resetManualMotion() {
		this.manualYawInput = 0.0F;
		this.manualPitchInput = 0.0F;
		this.manualYawVelocity = 0.0F;
		this.manualPitchVelocity = 0.0F;
	}

	/**
	 * Copies current values into the previous fields, so the next interpolation starts from the
	 * present pose instead of sweeping from an old one.
	 */
	private void synchronizeRenderPose() {
		this.previousBodyYawOffset = this.bodyYawOffset;
		this.previousBodyPitchOffset = this.bodyPitchOffset;
		this.previousStabilizedYaw = this.stabilizedYaw;
		this.previousStabilizedPitch = this.stabilizedPitch;
	}

	/**
	 * Damping on the log of zoom makes going from 1 to 2 cover the same distance as going from 4
	 * to 8. Both ends are clamped into range before the log is taken.
	 */
	private void updateZoomMotion() {
		final float currentLogZoom = (float) Math.log(clamp(
			this.currentZoom,
			MINIMUM_ZOOM,
			this.maximumZoom
		));
		final float targetLogZoom = (float) Math.log(clamp(
			this.targetZoom,
			MINIMUM_ZOOM,
			this.maximumZoom
		));
		final FpvCameraMath.DampedValue step = FpvCameraMath.smoothDamp(
			currentLogZoom,
			targetLogZoom,
			this.zoomLogVelocity,
			ZOOM_SMOOTH_TIME_TICKS,
			ZOOM_MAXIMUM_LOG_RATE_PER_TICK
		);
		this.currentZoom = clamp(Math.exp(step.value()), MINIMUM_ZOOM, this.maximumZoom);
		this.zoomLogVelocity = step.velocity();
		// Once both the distance and the velocity are under the epsilon, zoom snaps exactly onto
		// the target and stops.
		if (
			Math.abs(targetLogZoom - step.value()) < ZOOM_SETTLE_EPSILON
				&& Math.abs(this.zoomLogVelocity) < ZOOM_SETTLE_EPSILON
		) {
			this.currentZoom = this.targetZoom;
			this.zoomLogVelocity = 0.0F;
		}
		// Velocity pushing past either zoom bound is discarded so it cannot build up against the
		// clamp.
		if (
			(this.currentZoom <= MINIMUM_ZOOM && this.zoomLogVelocity < 0.0F)
				|| (this.currentZoom >= this.maximumZoom && this.zoomLogVelocity > 0.0F)
		) {
			this.zoomLogVelocity = 0.0F;
		}
	}

	/**
	 * Each scroll unit multiplies the target by 1.2, so 2 units from 1 gives 1.44 and −1 from 1
	 * gives 0.833, clamped back to 1.
	 */
	public void adjustZoom(final double scrollDelta) {
		if (scrollDelta == 0.0) {
			return;
		}

		this.targetZoom = clamp(
			this.targetZoom * Math.pow(1.2, scrollDelta),
			MINIMUM_ZOOM,
			this.maximumZoom
		);
	}

	/**
	 * Non-finite input leaves every limit unchanged. Otherwise yaw becomes a magnitude in 0 to 180
	 * and pitch bounds are clamped to ±120, then swapped if reversed. For example, (-200, 60, -30)
	 * becomes yaw 180 with pitch −30 to 60.
	 */
	public void configureGimbalLimits(
		final float maximumYawDegrees,
		final float minimumPitchDegrees,
		final float maximumPitchDegrees
	) {
		if (
			!Float.isFinite(maximumYawDegrees)
				|| !Float.isFinite(minimumPitchDegrees)
				|| !Float.isFinite(maximumPitchDegrees)
		) {
			return;
		}

		this.maximumYawOffset = clamp(Math.abs(maximumYawDegrees), 0.0F, 180.0F);
		this.minimumPitchOffset = clamp(minimumPitchDegrees, -120.0F, 120.0F);
		this.maximumPitchOffset = clamp(maximumPitchDegrees, -120.0F, 120.0F);
		if (this.minimumPitchOffset > this.maximumPitchOffset) {
			final float swap = this.minimumPitchOffset;
			this.minimumPitchOffset = this.maximumPitchOffset;
			this.maximumPitchOffset = swap;
		}
		// Body offsets are pulled inside the new range; stabilized angles are left and get clamped
		// when they next pass through the constraint.
		this.bodyYawOffset = clamp(
			this.bodyYawOffset,
			-this.maximumYawOffset,
			this.maximumYawOffset
		);
		this.bodyPitchOffset = clamp(
			this.bodyPitchOffset,
			this.minimumPitchOffset,
			this.maximumPitchOffset
		);
		this.resetManualMotion();
		this.synchronizeRenderPose();
	}

	/**
	 * Invalid values leave the old setting in place. All zoom values are still re-clamped in case
	 * the cap shrank.
	 */
	public void configureOptics(
		final double fieldOfViewDegrees,
		final double maximumOpticalZoom
	) {
		if (Double.isFinite(fieldOfViewDegrees) && fieldOfViewDegrees > 0.0) {
			this.baseFieldOfView = clamp(fieldOfViewDegrees, 20.0, 110.0);
		}
		if (Double.isFinite(maximumOpticalZoom) && maximumOpticalZoom >= MINIMUM_ZOOM) {
			this.maximumZoom = clamp(maximumOpticalZoom, MINIMUM_ZOOM, ABSOLUTE_MAXIMUM_ZOOM);
		}
		this.targetZoom = clamp(this.targetZoom, MINIMUM_ZOOM, this.maximumZoom);
		this.currentZoom = clamp(this.currentZoom, MINIMUM_ZOOM, this.maximumZoom);
		this.previousZoom = clamp(this.previousZoom, MINIMUM_ZOOM, this.maximumZoom);
		if (
			(this.currentZoom <= MINIMUM_ZOOM && this.zoomLogVelocity < 0.0F)
				|| (this.currentZoom >= this.maximumZoom && this.zoomLogVelocity > 0.0F)
		) {
			this.zoomLogVelocity = 0.0F;
		}
	}

	public double getFieldOfView() {
		return this.getFieldOfView(1.0F);
	}

	/**
	 * Blends zoom with lerpZoom over the clamped partial tick and converts it through opticalFov
	 * using the configured base field of view.
	 */
	public double getFieldOfView(final float partialTick) {
		final double renderZoom = FpvCameraMath.lerpZoom(
			this.previousZoom,
			this.currentZoom,
			clamp(partialTick, 0.0F, 1.0F)
		);
		return FpvCameraMath.opticalFov(this.baseFieldOfView, renderZoom);
	}

	/**
	 * Returns this tick's zoom without interpolation.
	 */
	public double getZoom() {
		return this.currentZoom;
	}

	public FpvCameraMode getMode() {
		return this.mode;
	}

	/**
	 * Only mode, pose and zoom are captured; targets, velocities, status and gimbal limits are not
	 * part of the snapshot.
	 */
	public SessionState captureSessionState() {
		return new SessionState(
			this.mode,
			this.bodyYawOffset,
			this.bodyPitchOffset,
			this.stabilizedYaw,
			this.stabilizedPitch,
			this.stabilizedPoseInitialized,
			this.targetZoom,
			this.currentZoom
		);
	}

	/**
	 * Non-finite values fall back to defaults, and body offsets are clamped to the limits
	 * currently configured. Any target is cleared. Velocities are zero and previous values are
	 * synchronized, so nothing animates after restoring.
	 */
	public void restoreSessionState(final SessionState state) {
		if (state == null) {
			return;
		}

		this.mode = state.mode() == null ? FpvCameraMode.BODY_LOCKED : state.mode();
		this.bodyYawOffset = clamp(
			finiteOr(state.bodyYawOffset(), 0.0F),
			-this.maximumYawOffset,
			this.maximumYawOffset
		);
		this.bodyPitchOffset = clamp(
			finiteOr(state.bodyPitchOffset(), 0.0F),
			this.minimumPitchOffset,
			this.maximumPitchOffset
		);
		this.stabilizedYaw = FpvCameraMath.wrapDegrees(finiteOr(state.stabilizedYaw(), 0.0F));
		this.stabilizedPitch = finiteOr(state.stabilizedPitch(), 0.0F);
		this.stabilizedPoseInitialized = state.stabilizedPoseInitialized();
		// currentZoom is restored first because a non-finite targetZoom falls back to it.
		this.currentZoom = clamp(finiteOr(state.currentZoom(), MINIMUM_ZOOM), MINIMUM_ZOOM, this.maximumZoom);
		this.previousZoom = this.currentZoom;
		this.targetZoom = clamp(finiteOr(state.targetZoom(), this.currentZoom), MINIMUM_ZOOM, this.maximumZoom);
		this.zoomLogVelocity = 0.0F;
		this.clearTargetState();
		this.resetManualMotion();
		this.statusReason = TargetLossReason.NONE;
		this.statusTicks = 0;
		this.synchronizeRenderPose();
	}

	public boolean hasTarget() {
		return this.targetKind != TargetKind.NONE;
	}

	public TargetKind getTargetKind() {
		return this.targetKind;
	}

	public String getTargetLabel() {
		return this.targetLabel;
	}

	public double getTargetDistance() {
		return this.targetDistance;
	}

	public TargetLossReason getStatusReason() {
		return this.statusReason;
	}

	/**
	 * Body-locked viewing without a target returns the stored offset. Otherwise the offset is
	 * computed from the stabilized angles through the constraint, which may set up the stabilized
	 * pose on the way.
	 */
	public float getYawOffset(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		if (this.mode == FpvCameraMode.BODY_LOCKED && this.targetKind == TargetKind.NONE) {
			return this.bodyYawOffset;
		}
		this.ensureStabilizedPose(airframeYaw, airframePitch);
		return FpvCameraMath.constrain(
			airframeYaw,
			airframePitch,
			airframeRoll,
			this.stabilizedYaw,
			this.stabilizedPitch,
			this.maximumYawOffset,
			this.minimumPitchOffset,
			this.maximumPitchOffset
		).yawOffset();
	}

	public float getPitchOffset(
		final float airframeYaw,
		final float airframePitch,
		final float airframeRoll
	) {
		if (this.mode == FpvCameraMode.BODY_LOCKED && this.targetKind == TargetKind.NONE) {
			return this.bodyPitchOffset;
		}
		this.ensureStabilizedPose(airframeYaw, airframePitch);
		return FpvCameraMath.constrain(
			airframeYaw,
			airframePitch,
			airframeRoll,
			this.stabilizedYaw,
			this.stabilizedPitch,
			this.maximumYawOffset,
			this.minimumPitchOffset,
			this.maximumPitchOffset
		).pitchOffset();
	}

	private static float finiteOr(final float value, final float fallback) {
		return Float.isFinite(value) ? value : fallback;
	}

	private static double finiteOr(final double value, final double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	/**
	 * Math.min and Math.max pass NaN through, so a NaN value comes back as NaN rather than a
	 * bound.
	 */
	private static float clamp(final float value, final float minimum, final float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static double clamp(final double value, final double minimum, final double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Snapshot produced by captureSessionState and sanitized again by restoreSessionState.
	 */
	public record SessionState(
		FpvCameraMode mode,
		float bodyYawOffset,
		float bodyPitchOffset,
		float stabilizedYaw,
		float stabilizedPitch,
		boolean stabilizedPoseInitialized,
		double targetZoom,
		double currentZoom
	) {
	}

	/**
	 * Angles in degrees; roll is zero for every pose resolved through the stabilized path.
	 */
	public record CameraPose(float yaw, float pitch, float roll) {
	}

	public enum TargetKind {
		NONE,
		ENTITY,
		POINT
	}

	/**
	 * Each reason except NONE carries a translation key for the status shown while statusTicks
	 * runs.
	 */
	public enum TargetLossReason {
		NONE(null),
		RELEASED("screen.mhwarfare.fpv.target.released"),
		NO_CAMERA("screen.mhwarfare.fpv.target.no_camera"),
		NO_TARGET("screen.mhwarfare.fpv.target.no_target"),
		TARGET_LOST("screen.mhwarfare.fpv.target.lost"),
		OUT_OF_RANGE("screen.mhwarfare.fpv.target.out_of_range"),
		OCCLUDED("screen.mhwarfare.fpv.target.occluded"),
		GIMBAL_LIMIT("screen.mhwarfare.fpv.target.gimbal_limit"),
		MANUAL_OVERRIDE("screen.mhwarfare.fpv.target.manual_override");

		private final String translationKey;

		TargetLossReason(final String translationKey) {
			this.translationKey = translationKey;
		}

		/**
		 * Returns null for NONE.
		 */
		public String getTranslationKey() {
			return this.translationKey;
		}
	}
}
