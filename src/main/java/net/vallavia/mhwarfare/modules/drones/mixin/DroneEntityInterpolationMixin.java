/*
 * Smooths how the listed drone entities look by replacing vanilla lerpTo interpolation with a
 * target-following servo. lerpMotion records the latest packet velocity. lerpTo turns each
 * position and rotation update into a target with a velocity and a per-tick turn rate, or snaps
 * outright. The tick tail hook then steers the visible pose toward that target, extrapolated
 * forward. All three hooks share per-entity target, visual and counter fields, and the tick hook
 * does nothing until lerpTo or the handoff method has initialized motion.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.client.visibility.DroneVisualHandoff;
import net.vallavia.mhwarfare.modules.drones.client.visibility.UJ25HighSpeedInterpolationMath;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteEntityInterpolationContext;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixed into every Entity, but each hook first filters to supported drone types through
 * mhwarfare$isSupported, so other entities keep vanilla behaviour. The fields below exist on all
 * entities but only change for drones.
 */
@Mixin(Entity.class)
public abstract class DroneEntityInterpolationMixin implements DroneVisualHandoff
{
    /* Visual-only drone convergence. Server control and authority are unchanged. */

    @Unique private static final int MHWARFARE_MAX_PREDICTION_TICKS = 40;
    /**
     * Fraction of the remaining position error fed back into the desired velocity each tick; an
     * error of 2 blocks asks for 0.48 blocks per tick before clamping.
     */
    @Unique private static final double MHWARFARE_POSITION_GAIN = 0.24D;
    /**
     * Weight of the new desired velocity in the per-tick velocity blend while the last correction
     * is at most 8 ticks old; after that the weight rises to 0.52.
     */
    @Unique private static final double MHWARFARE_VELOCITY_BLEND = 0.42D;
    /**
     * Floor for the per-tick correction length, so slow drones can still close 0.7 blocks of error
     * per tick.
     */
    @Unique private static final double MHWARFARE_MIN_CORRECTION_LIMIT = 0.7D;
    /**
     * Share of the remaining angle error applied per tick by mhwarfare$correctAngle.
     */
    @Unique private static final float MHWARFARE_ROTATION_GAIN = 0.32F;
    /**
     * Cap in degrees on each per-tick rotation step, so a 100-degree error moves 14 degrees
     * instead of 32.
     */
    @Unique private static final float MHWARFARE_MAX_ROTATION_CORRECTION = 14.0F;
    // Tolerance for detecting a blocked downward move.
    @Unique private static final double MHWARFARE_COLLISION_EPSILON = 1.0E-5D;

    /**
     * False until the first lerpTo correction or visual handoff seeds the target; while it is
     * false the tick hook does nothing and lerpTo always snaps.
     */
    @Unique private boolean mhwarfare$motionInitialized;
    /**
     * Ticks since the last target update. Snaps and lerpTo reset it, and every active tick
     * increments it. It serves as the step count for measured velocity and as the staleness
     * signal.
     */
    @Unique private int mhwarfare$ticksSinceCorrection;
    /**
     * Last authoritative position. mhwarfare$moveVisualSafely may move X and Z to the current
     * position and raise Y when a downward move is blocked.
     */
    @Unique private double mhwarfare$targetX;
    @Unique private double mhwarfare$targetY;
    @Unique private double mhwarfare$targetZ;
    /**
     * Velocity used to extrapolate the target forward in the tick hook; it is zero for stationary
     * corrections.
     */
    @Unique private Vec3 mhwarfare$targetVelocity = Vec3.f_82478_;
    /**
     * Velocity the visible body actually moved with last tick, after collision; it feeds the next
     * blend.
     */
    @Unique private Vec3 mhwarfare$visualVelocity = Vec3.f_82478_;
    /**
     * Latest velocity from lerpMotion, zeroed when not finite. lerpTo only consults it when the
     * flag below is set and the entity is not remote.
     */
    @Unique private Vec3 mhwarfare$packetVelocity = Vec3.f_82478_;
    /**
     * Set once any lerpMotion call arrives for this entity; nothing here clears it.
     */
    @Unique private boolean mhwarfare$hasPacketVelocity;
    /**
     * True when the last correction did not move the target or a downward move hit ground; the
     * tick hook then settles straight toward the target.
     */
    @Unique private boolean mhwarfare$stationaryCorrection;
    /**
     * Angles are kept unwrapped, beyond -180..180, so differences across the seam stay small; they
     * are wrapped only when written to the entity.
     */
    @Unique private float mhwarfare$targetYawUnwrapped;
    @Unique private float mhwarfare$targetPitchUnwrapped;
    @Unique private float mhwarfare$visualYawUnwrapped;
    @Unique private float mhwarfare$visualPitchUnwrapped;
    /**
     * Smoothed degrees-per-tick turn rate used to predict and advance rotation; snaps zero it.
     */
    @Unique private float mhwarfare$yawRatePerTick;
    @Unique private float mhwarfare$pitchRatePerTick;

    /**
     * Places the entity at a handed-over pose and copies it into the previous-tick fields too, so
     * rendering shows no sweep from the old pose. Unsupported, remote or non-finite input is
     * ignored.
     */
    @Override
    public void mhwarfare$adoptVisualPose(final Vec3 position, final float yaw, final float pitch)
    {
        final var self = (Entity)(Object)this;
        // Same gate as the hooks, plus rejection of NaN or infinite values so they never reach the
        // entity.
        if (!self.m_9236_().f_46443_ || !mhwarfare$isSupported(self)
            || RemoteEntityInterpolationContext.isRemote(self)
            || !mhwarfare$isFinite(position) || !Float.isFinite(yaw) || !Float.isFinite(pitch))
        {
            return;
        }

        // Seed the correction target from the current pose the first time a
        // visual pose is handed over.
        if (!mhwarfare$motionInitialized)
        {
            mhwarfare$targetX = self.m_20185_();
            mhwarfare$targetY = self.m_20186_();
            mhwarfare$targetZ = self.m_20189_();
            mhwarfare$targetYawUnwrapped = self.m_146908_();
            mhwarfare$targetPitchUnwrapped = self.m_146909_();
            // A non-finite current velocity falls back to zero so the later blends stay finite.
            mhwarfare$targetVelocity = mhwarfare$isFinite(self.m_20184_())
                ? self.m_20184_()
                : Vec3.f_82478_;
            mhwarfare$visualVelocity = mhwarfare$targetVelocity;
            mhwarfare$motionInitialized = true;
            mhwarfare$ticksSinceCorrection = 0;
        }

        // Adopt the supplied pose as the current visual state, without
        // interpolating from the previous one.
        mhwarfare$visualYawUnwrapped = mhwarfare$unwrapNear(mhwarfare$targetYawUnwrapped, yaw);
        // Visual angles are unwrapped near the target so the next correctAngle call turns the
        // short way; the target angles themselves are left unchanged.
        mhwarfare$visualPitchUnwrapped = mhwarfare$unwrapNear(mhwarfare$targetPitchUnwrapped, pitch);
        self.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        self.m_146922_(yaw);
        self.m_146926_(pitch);
        // Setting the previous-tick coordinates equal to the new ones makes this an instant jump
        // rather than an interpolated one.
        self.f_19854_ = position.f_82479_;
        self.f_19855_ = position.f_82480_;
        self.f_19856_ = position.f_82481_;
        self.f_19859_ = yaw;
        self.f_19860_ = pitch;
    }

    /**
     * Records the velocity from a motion update before vanilla handles it; vanilla still runs,
     * because this hook does not cancel.
     */
    @Inject(method = "lerpMotion", at = @At("HEAD"))
    private void mhwarfare$captureVelocity(
        final double x,
        final double y,
        final double z,
        final CallbackInfo callbackInfo
    )
    {
        final var self = (Entity)(Object)this;
        if (self.m_9236_().f_46443_ && mhwarfare$isSupported(self)
            && !RemoteEntityInterpolationContext.isRemote(self))
        {
            final var velocity = new Vec3(x, y, z);
            // A NaN component replaces the whole velocity with zero, but the flag is still set.
            mhwarfare$packetVelocity = mhwarfare$isFinite(velocity) ? velocity : Vec3.f_82478_;
            mhwarfare$hasPacketVelocity = true;
        }
    }

    /**
     * Replaces vanilla lerpTo for supported drones. It always cancels the vanilla call, turns the
     * update into a new target, and either snaps or leaves the tick hook to converge.
     */
    @Inject(method = "lerpTo", at = @At("HEAD"), cancellable = true)
    private void mhwarfare$captureDroneCorrection(
        final double x,
        final double y,
        final double z,
        final float yaw,
        final float pitch,
        final int steps,
        final boolean teleport,
        final CallbackInfo callbackInfo
    )
    {
        final var self = (Entity)(Object)this;
        // Entities that are unsupported, or that fail the level flag checked first, fall through
        // to vanilla lerpTo.
        if (!self.m_9236_().f_46443_ || !mhwarfare$isSupported(self)) return;

        if (RemoteEntityInterpolationContext.isRemote(self)
            && RemoteEntityInterpolationContext.isSuppressingVanillaMovement())
        {
            // Vanilla movement is suppressed for remote-view drones; drop the correction.
            callbackInfo.cancel();
            return;
        }

        // Step count for deriving rates. It is the ticks elapsed since the previous correction
        // clamped to 1..40, or the vanilla steps argument (at least 1) on the first update, so the
        // divisions below never divide by zero.
        final int correctionSteps = mhwarfare$motionInitialized
            ? Mth.m_14045_(mhwarfare$ticksSinceCorrection, 1, MHWARFARE_MAX_PREDICTION_TICKS)
            : Math.max(1, steps);

        // Prefer the velocity from the last motion packet; otherwise use the
        // entity's current motion.
        final boolean realClient = !RemoteEntityInterpolationContext.isRemote(self);
        final var packetVelocity = realClient && mhwarfare$hasPacketVelocity
            ? mhwarfare$packetVelocity
            : self.m_20184_();
        // Measured velocity is the displacement from the previous target per elapsed tick; a
        // target 10 blocks further along X after 5 ticks gives 2 blocks per tick.
        final var measuredVelocity = !mhwarfare$motionInitialized
            ? packetVelocity
            : new Vec3(
                x - mhwarfare$targetX,
                y - mhwarfare$targetY,
                z - mhwarfare$targetZ
            ).m_82490_(1.0D / correctionSteps);
        // Use the measured velocity when the packet reports none; otherwise
        // mostly trust the packet velocity.
        final var authoritativeVelocity =
            packetVelocity.m_82556_() < 1.0E-8D
                && measuredVelocity.m_82556_() >= 1.0E-8D
            ? measuredVelocity
            : packetVelocity.m_82490_(0.78D).m_82549_(measuredVelocity.m_82490_(0.22D));
        // With packet velocity (1,0,0) and measured velocity (2,0,0), the blend above gives 0.78 +
        // 0.44 = 1.22 blocks per tick along X; any non-finite result becomes zero.
        var safeVelocity = mhwarfare$isFinite(authoritativeVelocity)
            ? authoritativeVelocity
            : Vec3.f_82478_;
        // For non-remote drones, an update that did not move the target marks the correction
        // stationary and zeroes its velocity. The tick hook then settles instead of extrapolating
        // a stale packet velocity.
        if (realClient && mhwarfare$motionInitialized)
        {
            mhwarfare$stationaryCorrection =
                measuredVelocity.m_82556_() < 1.0E-8D;
            if (mhwarfare$stationaryCorrection) safeVelocity = Vec3.f_82478_;
        }

        // On the first update the raw angles become the unwrapped baseline.
        final float unwrappedYaw = mhwarfare$motionInitialized
            ? mhwarfare$unwrapNear(mhwarfare$targetYawUnwrapped, yaw)
            : yaw;
        final float unwrappedPitch = mhwarfare$motionInitialized
            ? mhwarfare$unwrapNear(mhwarfare$targetPitchUnwrapped, pitch)
            : pitch;
        if (mhwarfare$motionInitialized)
        {
            // Turn rate is the unwrapped angle change per elapsed tick, then smoothed 44 percent
            // toward the new value; going from 0 to a measured 10 degrees per tick gives 4.4.
            final float yawRate =
                (unwrappedYaw - mhwarfare$targetYawUnwrapped) / correctionSteps;
            final float pitchRate =
                (unwrappedPitch - mhwarfare$targetPitchUnwrapped) / correctionSteps;
            mhwarfare$yawRatePerTick = Mth.m_14179_(
                0.44F,
                mhwarfare$yawRatePerTick,
                yawRate
            );
            mhwarfare$pitchRatePerTick = Mth.m_14179_(
                0.44F,
                mhwarfare$pitchRatePerTick,
                pitchRate
            );
        }

        // Snap instead of smoothing when the correction is farther than about
        // 72 ticks of travel (at least 128 blocks).
        final double squaredError = self.m_20275_(x, y, z);
        // Servo speed is the larger of the target velocity and the average speed needed to close
        // the current error over the elapsed steps; at 2 blocks per tick the snap distance is 144
        // blocks.
        final double servoSpeed = Math.max(
            safeVelocity.m_82553_(),
            Math.sqrt(squaredError) / Math.max(1, correctionSteps)
        );
        final double snapDistance = Math.max(
            128.0D,
            servoSpeed * 72.0D
        );

        // Target and counters update before the snap decision, so a snap below overwrites them
        // with the same position and zero turn rates.
        mhwarfare$targetX = x;
        mhwarfare$targetY = y;
        mhwarfare$targetZ = z;
        mhwarfare$targetVelocity = safeVelocity;
        mhwarfare$targetYawUnwrapped = unwrappedYaw;
        mhwarfare$targetPitchUnwrapped = unwrappedPitch;
        mhwarfare$ticksSinceCorrection = 0;
        // Teleports still snap, unless a released transport may blend them or a
        // settled body only moved slightly.
        final boolean releasedTransportTeleport =
            (self instanceof FP1Entity fp1
                && fp1.isFlightReleased())
            || (self instanceof AlexaSpatiumEntity alexa
                && alexa.isFlightReleased());
        // A settled body is one on the ground by the entity's own check, a crashed FP1 or settled
        // debris. It only counts when the new position is within 4 blocks, meaning a squared error
        // under 16.
        final boolean settledTransportTeleport = realClient
            && mhwarfare$motionInitialized
            && (self.m_20096_()
                || (self instanceof FP1Entity wreck && wreck.isCrashed())
                || (self instanceof FP1VisualDebrisEntity debris && debris.isSettled()))
            && squaredError < 16.0D;
        // Blending a teleport needs a released transport and approval from
        // UJ25HighSpeedInterpolationMath, given the speed, step count and distance.
        final boolean blendFlightTransportTeleport = releasedTransportTeleport
            && UJ25HighSpeedInterpolationMath.shouldBlendTransportTeleport(
                teleport,
                mhwarfare$motionInitialized,
                releasedTransportTeleport,
                servoSpeed,
                correctionSteps,
                Math.sqrt(squaredError)
            );
        // Snaps on the first update, on a teleport that neither exception covers, or when the
        // error exceeds the snap distance; otherwise the pose is left for the tick hook to steer.
        if (!mhwarfare$motionInitialized || (teleport
            && !blendFlightTransportTeleport
            && !settledTransportTeleport) || squaredError > snapDistance * snapDistance)
        {
            mhwarfare$snap(
                self,
                x,
                y,
                z,
                yaw,
                pitch,
                safeVelocity
            );
        }
        // Cancelling means vanilla never starts its own interpolation toward this position for
        // supported drones.
        mhwarfare$motionInitialized = true;
        callbackInfo.cancel();
    }

    /**
     * Runs after the entity's own tick and, once motion is initialized, moves the visible body one
     * step toward the extrapolated target.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void mhwarfare$tickDroneMotion(final CallbackInfo callbackInfo)
    {
        final var self = (Entity)(Object)this;
        if (!self.m_9236_().f_46443_ || !mhwarfare$isSupported(self)
            || !mhwarfare$motionInitialized)
            return;

        // Extrapolation horizon is the elapsed ticks, capped at 3 for normal drones so a stale
        // velocity cannot drag the body far ahead.
        final int predictionTicks = Math.min(
            mhwarfare$ticksSinceCorrection,
            // Remote-view drones may predict up to the maximum; others at most 3 ticks ahead.
            RemoteEntityInterpolationContext.isRemote(self)
                ? MHWARFARE_MAX_PREDICTION_TICKS
                : 3
        );
        final var predictedTarget = new Vec3(mhwarfare$targetX, mhwarfare$targetY, mhwarfare$targetZ)
            .m_82549_(mhwarfare$targetVelocity.m_82490_(predictionTicks));
        // Error runs from the current position to the target advanced by the target velocity; with
        // 0.5 blocks per tick along X and 2 ticks elapsed, the aim point is 1 block past the
        // target.
        final var error = predictedTarget.m_82546_(self.m_20182_());

        final double speed = Math.max(
            mhwarfare$targetVelocity.m_82553_(),
            mhwarfare$visualVelocity.m_82553_()
        );
        // Same snap rule as lerpTo, but using the larger of the target speed and the visual speed.
        final double snapDistance = Math.max(
            128.0D,
            speed * 72.0D
        );
        if (error.m_82556_() > snapDistance * snapDistance)
        {
            // The snap uses the unextrapolated target position but the predicted angles, and the
            // tick still counts afterwards.
            mhwarfare$snap(
                self,
                mhwarfare$targetX,
                mhwarfare$targetY,
                mhwarfare$targetZ,
                Mth.m_14177_(mhwarfare$targetYawUnwrapped
                    + mhwarfare$yawRatePerTick * predictionTicks),
                Mth.m_14177_(mhwarfare$targetPitchUnwrapped
                    + mhwarfare$pitchRatePerTick * predictionTicks),
                mhwarfare$targetVelocity
            );
            mhwarfare$ticksSinceCorrection++;
            return;
        }

        // At speed 0.5 the limit is 0.35 + 0.6 = 0.95 blocks per tick; below about 0.29 blocks per
        // tick the 0.7 floor applies.
        final double correctionLimit = Math.max(
            MHWARFARE_MIN_CORRECTION_LIMIT,
            // Allow larger corrections at higher speed.
            0.35D + speed * 1.2D
        );
        final var correction = mhwarfare$clampLength(error.m_82490_(MHWARFARE_POSITION_GAIN), correctionLimit);

        // Non-remote drones settle directly once the target is stationary, three or more ticks
        // stale, or settled debris. This path ignores the target velocity and the turn rates.
        if (!RemoteEntityInterpolationContext.isRemote(self)
            && (mhwarfare$stationaryCorrection
                || mhwarfare$ticksSinceCorrection >= 3
                || (self instanceof FP1VisualDebrisEntity debris && debris.isSettled())))
        {
            // Stationary or stale target: move straight toward it instead of
            // blending the velocity.
            final var settle = mhwarfare$clampLength(error.m_82490_(0.38D), correctionLimit);
            // Settling moves 38 percent of the error per tick, capped by the correction limit, and
            // the visual velocity becomes whatever movement collision allowed.
            mhwarfare$visualVelocity = mhwarfare$moveVisualSafely(self, settle);
            self.m_20256_(mhwarfare$visualVelocity);

            mhwarfare$visualYawUnwrapped = mhwarfare$correctAngle(
                mhwarfare$visualYawUnwrapped,
                mhwarfare$targetYawUnwrapped
            );
            mhwarfare$visualPitchUnwrapped = mhwarfare$correctAngle(
                mhwarfare$visualPitchUnwrapped,
                mhwarfare$targetPitchUnwrapped
            );
            self.m_146922_(Mth.m_14177_(mhwarfare$visualYawUnwrapped));
            self.m_146926_(Mth.m_14177_(mhwarfare$visualPitchUnwrapped));
            mhwarfare$ticksSinceCorrection++;
            return;
        }

        // Desired velocity is the target velocity plus the clamped position feedback; blending it
        // into the visual velocity makes direction changes ease in over several ticks.
        final var desiredVelocity = mhwarfare$targetVelocity.m_82549_(correction);
        final double velocityBlend = mhwarfare$ticksSinceCorrection > 8 ? 0.52D : MHWARFARE_VELOCITY_BLEND;
        mhwarfare$visualVelocity = mhwarfare$visualVelocity.m_82490_(1.0D - velocityBlend)
            .m_82549_(desiredVelocity.m_82490_(velocityBlend));
        // Beyond 40 stale ticks, each tick shrinks the velocity by a further 1.5 percent after the
        // blend.
        if (mhwarfare$ticksSinceCorrection > 40)
        {
            // Decay the predicted velocity when no correction has arrived for a long time.
            mhwarfare$visualVelocity = mhwarfare$visualVelocity.m_82490_(0.985D);
        }
        mhwarfare$visualVelocity = mhwarfare$moveVisualSafely(self, mhwarfare$visualVelocity);
        self.m_20256_(mhwarfare$visualVelocity);

        // Predicted angles extend the target by the smoothed turn rate over the same horizon as
        // the position.
        final float predictedYaw = mhwarfare$targetYawUnwrapped
            + mhwarfare$yawRatePerTick * predictionTicks;
        final float predictedPitch = mhwarfare$targetPitchUnwrapped
            + mhwarfare$pitchRatePerTick * predictionTicks;

        // Advance the visual rotation by the tracked rate, then pull it toward
        // the predicted target.
        mhwarfare$visualYawUnwrapped += mhwarfare$yawRatePerTick;
        mhwarfare$visualPitchUnwrapped += mhwarfare$pitchRatePerTick;
        mhwarfare$visualYawUnwrapped = mhwarfare$correctAngle(
            mhwarfare$visualYawUnwrapped,
            predictedYaw
        );
        mhwarfare$visualPitchUnwrapped = mhwarfare$correctAngle(
            mhwarfare$visualPitchUnwrapped,
            predictedPitch
        );
        // Only wrapped angles are written back, so the unwrapped visual angles can keep growing
        // past 360 without affecting the entity.
        self.m_146922_(Mth.m_14177_(mhwarfare$visualYawUnwrapped));
        self.m_146926_(Mth.m_14177_(mhwarfare$visualPitchUnwrapped));
        mhwarfare$ticksSinceCorrection++;
    }

    /**
     * Moves the entity by the requested amount and returns the movement actually achieved, which
     * becomes the new visual velocity. Tiny or non-finite requests return zero without moving.
     */
    @Unique
    private Vec3 mhwarfare$moveVisualSafely(
        final Entity self,
        final Vec3 requestedMovement
    )
    {
        if (!mhwarfare$isFinite(requestedMovement)
            || requestedMovement.m_82556_() < 1.0E-12D)
        {
            return Vec3.f_82478_;
        }

        final var start = self.m_20182_();
        final var requestedEnd = start.m_82549_(requestedMovement);
        if (RemoteEntityInterpolationContext.isRemote(self))
        {
            // Remote-view drones move without collision.
            self.m_6034_(requestedEnd.f_82479_, requestedEnd.f_82480_, requestedEnd.f_82481_);
            return requestedMovement;
        }
        // When f_19794_ is set, the move also skips collision and returns the request unchanged.
        if (self.f_19794_)
        {
            self.m_6034_(requestedEnd.f_82479_, requestedEnd.f_82480_, requestedEnd.f_82481_);
            return requestedMovement;
        }

        // Both the start block and the end block must pass the level's loaded check before a
        // collision move is attempted.
        final var startBlock = BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_);
        final var requestedEndBlock = BlockPos.m_274561_(
            requestedEnd.f_82479_,
            requestedEnd.f_82480_,
            requestedEnd.f_82481_
        );
        if (!self.m_9236_().m_46805_(startBlock) || !self.m_9236_().m_46805_(requestedEndBlock))
        {
            // Outside loaded chunks only a recently corrected controllable drone
            // keeps moving, without collision; anything else stops.
            if (!DroneEntityResolver.isControllableDrone(self)
                || mhwarfare$ticksSinceCorrection > 8)
                return Vec3.f_82478_;

            self.m_6034_(requestedEnd.f_82479_, requestedEnd.f_82480_, requestedEnd.f_82481_);
            return requestedMovement;
        }

        // The MoverType.SELF move applies block collision, so the result can be shorter than
        // requested.
        self.m_6478_(MoverType.SELF, requestedMovement);
        final var actualMovement = self.m_20182_().m_82546_(start);

        // Only a blocked downward move turns into a stationary correction.
        final boolean downwardBlocked =
            requestedMovement.f_82480_ < -MHWARFARE_COLLISION_EPSILON
            && actualMovement.f_82480_ > requestedMovement.f_82480_ + MHWARFARE_COLLISION_EPSILON
            && (self.m_20096_() || self.f_19863_);
        if (downwardBlocked)
        {
            // Stop on the ground: clear the target velocity, hold the target at
            // the current XZ and never lower the target Y.
            mhwarfare$targetVelocity = Vec3.f_82478_;
            mhwarfare$targetX = self.m_20185_();
            mhwarfare$targetZ = self.m_20189_();
            mhwarfare$stationaryCorrection = true;
            mhwarfare$targetY = Math.max(mhwarfare$targetY, self.m_20186_());
            // Returned vertical movement is clamped to zero or more, so the next velocity blend
            // starts with no downward component.
            return new Vec3(
                actualMovement.f_82479_,
                Math.max(0.0D, actualMovement.f_82480_),
                actualMovement.f_82481_
            );
        }
        return actualMovement;
    }

    /**
     * Jumps the entity and all servo state to the given pose. This covers the position, the
     * previous-tick and f_19790_..f_19792_ coordinates, the angles and the velocity, and resets
     * the turn rates and the stale counter so the next tick starts from zero error.
     */
    @Unique
    private void mhwarfare$snap(
        final Entity self,
        final double x,
        final double y,
        final double z,
        final float yaw,
        final float pitch,
        final Vec3 velocity
    )
    {
        self.m_6034_(x, y, z);
        self.f_19854_ = x;
        self.f_19855_ = y;
        self.f_19856_ = z;
        self.f_19790_ = x;
        self.f_19791_ = y;
        self.f_19792_ = z;
        self.m_146922_(yaw);
        self.m_146926_(pitch);
        self.f_19859_ = yaw;
        self.f_19860_ = pitch;
        self.m_20256_(velocity);

        mhwarfare$targetX = x;
        mhwarfare$targetY = y;
        mhwarfare$targetZ = z;
        mhwarfare$targetVelocity = velocity;
        mhwarfare$visualVelocity = velocity;
        mhwarfare$visualYawUnwrapped = yaw;
        mhwarfare$visualPitchUnwrapped = pitch;
        mhwarfare$targetYawUnwrapped = yaw;
        mhwarfare$targetPitchUnwrapped = pitch;
        mhwarfare$yawRatePerTick = 0.0F;
        mhwarfare$pitchRatePerTick = 0.0F;
        mhwarfare$ticksSinceCorrection = 0;
    }

    /**
     * Returns the angle equal to wrapped modulo 360 that lies within 180 degrees of the reference;
     * for reference 350 (which wraps to -10) and input 5, it returns 365.
     */
    @Unique
    private static float mhwarfare$unwrapNear(final float referenceUnwrapped, final float wrapped)
    {
        final float referenceWrapped = Mth.m_14177_(referenceUnwrapped);
        return referenceUnwrapped + Mth.m_14177_(wrapped - referenceWrapped);
    }

    /**
     * Moves current 32 percent of the way toward target, capped at 14 degrees; from 0 toward 20
     * this gives 6.4, and toward 100 it gives 14.
     */
    @Unique
    private static float mhwarfare$correctAngle(final float current, final float target)
    {
        final float correction = (target - current) * MHWARFARE_ROTATION_GAIN;
        return current + Mth.m_14036_(
            correction,
            -MHWARFARE_MAX_ROTATION_CORRECTION,
            MHWARFARE_MAX_ROTATION_CORRECTION
        );
    }

    /**
     * Scales a vector down to maximumLength, keeping its direction, so (3,4,0) with a limit of 2
     * becomes (1.2,1.6,0). Near-zero vectors are returned unchanged to avoid dividing by zero.
     */
    @Unique
    private static Vec3 mhwarfare$clampLength(final Vec3 vector, final double maximumLength)
    {
        final double lengthSquared = vector.m_82556_();
        if (lengthSquared <= maximumLength * maximumLength
            || lengthSquared < 1.0E-12D)
            return vector;

        return vector.m_82490_(maximumLength / Math.sqrt(lengthSquared));
    }

    @Unique
    private static boolean mhwarfare$isFinite(final Vec3 vector)
    {
        return Double.isFinite(vector.f_82479_)
            && Double.isFinite(vector.f_82480_)
            && Double.isFinite(vector.f_82481_);
    }

    /**
     * AlexaSpatiumEntity only counts when it is not remote, so remote-view instances of it keep
     * vanilla interpolation.
     */
    @Unique
    private static boolean mhwarfare$isSupported(final Entity entity)
    {
        return (entity instanceof AlexaSpatiumEntity && !RemoteEntityInterpolationContext.isRemote(entity))
            || entity instanceof FP1Entity
            || entity instanceof FP1VisualDebrisEntity
            || entity instanceof Sych1Entity
            || entity instanceof WildHornetsEntity
            || entity instanceof MavicEntity
            || entity instanceof P1SunEntity
            || entity instanceof Molniya1Entity
            || entity instanceof HornetEntity
            || entity instanceof LancetEntity
            || entity instanceof BabaYagaEntity
            || entity instanceof MavicMiniPayloadEntity;
    }
}
