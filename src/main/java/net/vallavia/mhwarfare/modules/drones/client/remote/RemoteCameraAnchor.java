/*
 * Client-side entity that follows a remotely reported camera pose, turning sparse authoritative
 * transforms into smooth per-tick motion. acceptTransform stores each incoming position, velocity,
 * angles and rates and sums the tick interval they span. tickSmoothing first folds that pending
 * data into a target velocity and per-axis angular rates, then predicts the target forward, steers
 * toward it with a blended, length-limited velocity, and eases angles with a capped correction.
 * When the predicted target is more than 192 units away, the anchor jumps straight to the
 * prediction.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RemoteCameraAnchor extends Entity {
    /**
     * Blend weight toward the desired velocity each tick; once ticksSinceTransform exceeds 8,
     * tickSmoothing uses 0.56 instead.
     */
    private static final double VELOCITY_SMOOTHING = 0.44D;
    /**
     * Floor for the correction length limit, which otherwise grows as 0.40 + 1.25 × speed: speed
     * 0.2 gives max(0.78, 0.65) = 0.78, speed 1.0 gives 1.65.
     */
    private static final double MIN_CORRECTION_PER_TICK = 0.78D;
    private static final float ANGULAR_RATE_SMOOTHING = 0.52F;
    private static final float ROTATION_CORRECTION = 0.34F;
    /**
     * Upper bound on the angle step correctAngle applies in one tick, however large the error.
     */
    private static final float MAX_ROTATION_CORRECTION_PER_TICK = 12.0F;
    private static final double SNAP_DISTANCE_SQUARED = 192.0D * 192.0D;

    private final UUID viewId;
    private Vec3 targetPosition;
    private Vec3 targetVelocity;
    private Vec3 smoothedVelocity = Vec3.f_82478_;
    private int ticksSinceTransform;
    /**
     * Ticks covered by transforms received since the last consume; zero means nothing is pending.
     */
    private int pendingIntervalTicks;
    /**
     * Target position at the start of the pending interval, the baseline for measuring velocity
     * across it.
     */
    private Vec3 pendingPreviousPosition;
    private Vec3 pendingVelocity;
    private float pendingPreviousYaw;
    private float pendingPreviousPitch;
    private float pendingPreviousRoll;
    private float pendingYawRate;
    private float pendingPitchRate;
    private float pendingRollRate;
    /**
     * Kept unwrapped through unwrapNear so consumeLatestTransform can measure rates as a plain
     * difference of two targets.
     */
    private float targetYawUnwrapped;
    private float targetPitchUnwrapped;
    private float targetRollUnwrapped;
    private float yawUnwrapped;
    private float pitchUnwrapped;
    private float rollUnwrapped;
    /**
     * previousRoll and roll are the pair getRoll interpolates between.
     */
    private float previousRoll;
    private float roll;
    private float angularYawPerTick;
    private float angularPitchPerTick;
    private float angularRollPerTick;

    public RemoteCameraAnchor(
        Level level,
        UUID viewId,
        Vec3 position,
        Vec3 velocity,
        float yaw,
        float pitch,
        float roll
    ) {
        super(EntityType.f_147036_, level);
        this.viewId = viewId;
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_6842_(true);
        this.targetPosition = position;
        this.targetVelocity = velocity;
        this.smoothedVelocity = velocity;
        // snap seeds targets, unwrapped angles and roll from the initial pose, so the first tick
        // starts with no error and zero angular rates.
        this.snap(position, yaw, pitch, roll);
    }

    public void acceptTransform(
        Vec3 position,
        Vec3 velocity,
        float yaw,
        float pitch,
        float roll,
        float yawRate,
        float pitchRate,
        float rollRate,
        int authoritativeIntervalTicks
    ) {
        // Only the first transform after a consume records the start pose; later ones before the
        // next tick extend the same interval, so rates span from that start to the newest target.
        if (this.pendingIntervalTicks == 0) {
            this.pendingPreviousPosition = this.targetPosition;
            this.pendingPreviousYaw = this.targetYawUnwrapped;
            this.pendingPreviousPitch = this.targetPitchUnwrapped;
            this.pendingPreviousRoll = this.targetRollUnwrapped;
        }
        // Each transform counts as at least one tick, and the sum is taken in long and capped at
        // Integer.MAX_VALUE; transforms of 2 and 0 ticks in a row give 3.
        this.pendingIntervalTicks = (int) Math.min(Integer.MAX_VALUE, (long) this.pendingIntervalTicks + Math.max(1, authoritativeIntervalTicks));
        this.pendingVelocity = velocity;
        this.pendingYawRate = yawRate;
        this.pendingPitchRate = pitchRate;
        this.pendingRollRate = rollRate;
        this.targetPosition = position;
        // Each new angle is placed relative to the previous unwrapped target, so the target keeps
        // accumulating instead of resetting.
        this.targetYawUnwrapped = unwrapNear(this.targetYawUnwrapped, yaw);
        this.targetPitchUnwrapped = unwrapNear(this.targetPitchUnwrapped, pitch);
        this.targetRollUnwrapped = unwrapNear(this.targetRollUnwrapped, roll);
        // Resets the counter that sets prediction length, feed-forward freshness and the blend
        // weight.
        this.ticksSinceTransform = 0;
    }

    /**
     * Called at the start of tickSmoothing; does nothing unless acceptTransform added data since
     * the previous call.
     */
    private void consumeLatestTransform() {
        if (this.pendingIntervalTicks == 0) {
            return;
        }
        int observedIntervalTicks = this.pendingIntervalTicks;
        this.targetVelocity = resolveTargetVelocity(
            this.pendingVelocity,
            this.pendingPreviousPosition,
            this.targetPosition,
            observedIntervalTicks
        );
        // The measured rate is total change over the pending interval, e.g. 30 across 3 ticks
        // gives 10 per tick; chooseAngularRate mixes it with the supplied rate, then
        // smoothAngularRate blends that with the previous rate by 0.52.
        this.angularYawPerTick = smoothAngularRate(
            this.angularYawPerTick,
            chooseAngularRate(
                this.pendingYawRate,
                (this.targetYawUnwrapped - this.pendingPreviousYaw) / observedIntervalTicks
            )
        );
        this.angularPitchPerTick = smoothAngularRate(
            this.angularPitchPerTick,
            chooseAngularRate(
                this.pendingPitchRate,
                (this.targetPitchUnwrapped - this.pendingPreviousPitch) / observedIntervalTicks
            )
        );
        this.angularRollPerTick = smoothAngularRate(
            this.angularRollPerTick,
            chooseAngularRate(
                this.pendingRollRate,
                (this.targetRollUnwrapped - this.pendingPreviousRoll) / observedIntervalTicks
            )
        );
        // Zeroing the count closes the interval so the next acceptTransform records a fresh start
        // pose; the pending rates are simply overwritten later.
        this.pendingIntervalTicks = 0;
        this.pendingPreviousPosition = null;
        this.pendingVelocity = null;
    }

    public void tickSmoothing() {
        // Consuming first lets this tick's prediction use the velocity and rates from the newest
        // transforms.
        this.consumeLatestTransform();
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
        // Captured before the update so getRoll(partial) spans this tick's roll change.
        this.previousRoll = this.roll;

        // Both the prediction length and the stale flag come from ticksSinceTransform; a stale
        // transform still predicts position and angles but supplies no feed-forward velocity or
        // angular rate.
        int predictionTicks = RemoteCameraMotionMath.boundedPredictionTicks(this.ticksSinceTransform);
        boolean authoritativeTransformStale =
            !RemoteCameraMotionMath.authoritativeFeedForwardFresh(this.ticksSinceTransform);
        Vec3 predictedTarget = this.targetPosition.m_82549_(this.targetVelocity.m_82490_(predictionTicks));
        Vec3 authoritativeVelocity = authoritativeTransformStale ? Vec3.f_82478_ : this.targetVelocity;
        Vec3 positionError = predictedTarget.m_82546_(this.m_20182_());
        // Past SNAP_DISTANCE_SQUARED the anchor jumps to the prediction; snap also zeroes angular
        // rates and resets ticksSinceTransform, which reads 1 after this tick.
        if (positionError.m_82556_() > SNAP_DISTANCE_SQUARED) {
            this.snap(
                predictedTarget,
                Mth.m_14177_(this.targetYawUnwrapped + this.angularYawPerTick * predictionTicks),
                Mth.m_14177_(this.targetPitchUnwrapped + this.angularPitchPerTick * predictionTicks),
                Mth.m_14177_(this.targetRollUnwrapped + this.angularRollPerTick * predictionTicks)
            );
            this.smoothedVelocity = authoritativeTransformStale ? Vec3.f_82478_ : this.targetVelocity;
            this.m_20256_(this.smoothedVelocity);
            this.ticksSinceTransform++;
            return;
        }

        // The larger of target and smoothed speed sets the limit, so a fast smoothed velocity
        // still permits a large correction while the target slows.
        double speed = Math.max(this.targetVelocity.m_82553_(), this.smoothedVelocity.m_82553_());
        double correctionSpeedLimit = Math.max(
            MIN_CORRECTION_PER_TICK,
            0.40D + speed * 1.25D
        );
        // After 8 ticks without a transform the blend leans harder toward the desired velocity
        // (0.56 vs 0.44), and RemoteCameraMotionMath derives the position gain from that weight.
        double feedForwardWeight = this.ticksSinceTransform > 8 ? 0.56D : VELOCITY_SMOOTHING;
        double positionCorrectionGain =
            RemoteCameraMotionMath.criticalPositionCorrectionGain(feedForwardWeight);
        // The error is scaled by the gain and limited to correctionSpeedLimit before being added
        // to the feed-forward velocity.
        Vec3 correction = clampLength(positionError.m_82490_(positionCorrectionGain), correctionSpeedLimit);
        Vec3 desiredVelocity = authoritativeVelocity.m_82549_(correction);
        // Exponential blend: with weight 0.44, smoothed 1.0 and desired 2.0 on one axis give 0.56
        // + 0.88 = 1.44.
        this.smoothedVelocity = this.smoothedVelocity.m_82490_(1.0D - feedForwardWeight)
            .m_82549_(desiredVelocity.m_82490_(feedForwardWeight));
        // Only with a fresh transform is the blended velocity bounded against the target velocity
        // by limitRetrogradeCorrection.
        if (!authoritativeTransformStale) {
            this.smoothedVelocity = limitRetrogradeCorrection(this.smoothedVelocity, this.targetVelocity);
        }

        Vec3 previousPosition = this.m_20182_();
        Vec3 requestedPosition = previousPosition.m_82549_(this.smoothedVelocity);
        // A non-finite step leaves the anchor where it was, and smoothedVelocity is then
        // recomputed from the step actually taken, which is zero in that case.
        Vec3 nextPosition = isFinite(requestedPosition) ? requestedPosition : previousPosition;
        this.smoothedVelocity = nextPosition.m_82546_(previousPosition);
        this.m_6034_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_);
        this.m_20256_(this.smoothedVelocity);

        // Angles are predicted the same number of ticks ahead as position, then approached in two
        // steps: add the feed-forward rate, then let correctAngle pull a share of the remaining
        // error.
        float predictedYaw = this.targetYawUnwrapped + this.angularYawPerTick * predictionTicks;
        float predictedPitch = this.targetPitchUnwrapped + this.angularPitchPerTick * predictionTicks;
        float predictedRoll = this.targetRollUnwrapped + this.angularRollPerTick * predictionTicks;
        float feedForwardYawRate = authoritativeTransformStale ? 0.0F : this.angularYawPerTick;
        float feedForwardPitchRate = authoritativeTransformStale ? 0.0F : this.angularPitchPerTick;
        float feedForwardRollRate = authoritativeTransformStale ? 0.0F : this.angularRollPerTick;
        this.yawUnwrapped += feedForwardYawRate;
        this.pitchUnwrapped += feedForwardPitchRate;
        this.rollUnwrapped += feedForwardRollRate;
        this.yawUnwrapped = correctAngle(this.yawUnwrapped, predictedYaw);
        this.pitchUnwrapped = correctAngle(this.pitchUnwrapped, predictedPitch);
        this.rollUnwrapped = correctAngle(this.rollUnwrapped, predictedRoll);
        this.m_146922_(Mth.m_14177_(this.yawUnwrapped));
        this.m_146926_(Mth.m_14177_(this.pitchUnwrapped));
        this.roll = Mth.m_14177_(this.rollUnwrapped);
        this.ticksSinceTransform++;
    }

    private static float chooseAngularRate(float supplied, float measured) {
        // A near-zero or non-finite supplied rate falls back to the measured one; otherwise
        // Mth.m_14179_ combines the two with the 0.76 factor.
        if (!Float.isFinite(supplied) || Math.abs(supplied) <= 0.0001F) {
            return measured;
        }
        return Mth.m_14179_(0.76F, measured, supplied);
    }

    private static float unwrapNear(float referenceUnwrapped, float targetWrapped) {
        // The result is the reference plus an adjusted difference, so successive unwrapped targets
        // stay continuous with the reference.
        float referenceWrapped = Mth.m_14177_(referenceUnwrapped);
        return referenceUnwrapped + Mth.m_14177_(targetWrapped - referenceWrapped);
    }

    private static float correctAngle(float current, float target) {
        // Takes 34% of the error per tick: an error of 50 gives 17, while an error of 100 gives 34
        // and is capped to 12.
        float correction = (target - current) * ROTATION_CORRECTION;
        correction = Mth.m_14036_(correction, -MAX_ROTATION_CORRECTION_PER_TICK, MAX_ROTATION_CORRECTION_PER_TICK);
        return current + correction;
    }

    @Override
    protected void m_7378_(CompoundTag input) {
    }

    @Override
    protected void m_7380_(CompoundTag output) {
    }

    private static Vec3 clampLength(Vec3 vector, double maxLength) {
        double lengthSquared = vector.m_82556_();
        // Vectors within maxLength, and near-zero ones, pass through unchanged, which also avoids
        // dividing by a tiny length.
        if (lengthSquared <= maxLength * maxLength || lengthSquared < 1.0E-12D) {
            return vector;
        }
        return vector.m_82490_(maxLength / Math.sqrt(lengthSquared));
    }

    private static Vec3 resolveTargetVelocity(
        Vec3 authoritativeVelocity,
        Vec3 previousPosition,
        Vec3 targetPosition,
        int observedIntervalTicks
    ) {
        RemoteCameraMotionMath.Vector resolved = RemoteCameraMotionMath.resolveTargetVelocity(
            vector(authoritativeVelocity),
            vector(previousPosition),
            vector(targetPosition),
            observedIntervalTicks
        );
        return new Vec3(resolved.x(), resolved.y(), resolved.z());
    }

    private static Vec3 limitRetrogradeCorrection(Vec3 desiredVelocity, Vec3 authoritativeVelocity) {
        RemoteCameraMotionMath.Vector resolved = RemoteCameraMotionMath.limitRetrogradeCorrection(
            vector(desiredVelocity),
            vector(authoritativeVelocity)
        );
        return new Vec3(resolved.x(), resolved.y(), resolved.z());
    }

    private static RemoteCameraMotionMath.Vector vector(Vec3 value) {
        // Null maps to ZERO instead of throwing.
        return value == null
            ? RemoteCameraMotionMath.Vector.ZERO
            : new RemoteCameraMotionMath.Vector(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    private static boolean isFinite(Vec3 vector) {
        // Rejects a requested step with any NaN or infinite component.
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    private static float smoothAngularRate(float current, float measured) {
        return Mth.m_14179_(ANGULAR_RATE_SMOOTHING, current, measured);
    }

    /**
     * Sets target, displayed and unwrapped angles to one pose and clears rates and
     * ticksSinceTransform; the pending interval from acceptTransform is left as is.
     */
    private void snap(Vec3 position, float yaw, float pitch, float roll) {
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.targetPosition = position;
        this.f_19854_ = position.f_82479_;
        this.f_19855_ = position.f_82480_;
        this.f_19856_ = position.f_82481_;
        this.f_19790_ = position.f_82479_;
        this.f_19791_ = position.f_82480_;
        this.f_19792_ = position.f_82481_;
        this.targetYawUnwrapped = yaw;
        this.targetPitchUnwrapped = pitch;
        this.targetRollUnwrapped = roll;
        this.yawUnwrapped = yaw;
        this.pitchUnwrapped = pitch;
        this.rollUnwrapped = roll;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
        this.f_19859_ = yaw;
        this.f_19860_ = pitch;
        this.previousRoll = roll;
        this.roll = roll;
        this.angularYawPerTick = 0.0F;
        this.angularPitchPerTick = 0.0F;
        this.angularRollPerTick = 0.0F;
        this.ticksSinceTransform = 0;
    }

    public UUID getViewId() {
        return this.viewId;
    }

    public float getRoll(float partial) {
        // Uses Mth.m_14189_ with the partial tick over the roll before and after the last
        // tickSmoothing.
        return Mth.m_14189_(partial, this.previousRoll, this.roll);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    @Override
    public boolean m_5833_() {
        return true;
    }

    @Override
    public boolean m_6000_(double x, double y, double z) {
        return false;
    }

    @Override
    public float m_20236_(Pose pose) {
        return 0.0F;
    }

    @Override
    public boolean m_6783_(double distance) {
        return false;
    }
}
