/*
 * Steers a P1 Sun drone toward a selected target drone by writing throttle, pitch, roll and yaw
 * inputs to it on each call to tick. Per-drone memory lives in a static map keyed by drone UUID,
 * holding the tracked target, its last velocity, a smoothed aim direction and the current inputs;
 * reset drops that entry. Each tick estimates target acceleration, solves a lead time with
 * PredictiveInterceptMath, blends the lead by distance, filters the aim, turns it into body-frame
 * angle errors and eases the inputs toward clamped targets. Guidance switches itself off on
 * battery burning, control damage, disarmed motors or a target lost past a short grace period.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.physics.P1SunFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.PredictiveInterceptMath;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class P1SunGuidanceSystem {
    public static final double DETECTION_RANGE_BLOCKS = 3000.0;
    /**
     * canEngage checks against this range, while tick keeps steering out to 2896 blocks.
     */
    public static final double GUIDANCE_ENGAGE_RANGE_BLOCKS = 2800.0;

    /**
     * Entries are created by tick and removed by reset.
     */
    private static final Map<UUID, GuidanceState> STATES = new HashMap<>();
    private static final int LOST_TARGET_GRACE_TICKS = 8;
    private static final double MAX_LEAD_TICKS = 64.0D;
    /**
     * Caps the estimated target acceleration, in blocks per tick per tick, before it feeds the
     * lead term.
     */
    private static final double MAX_TARGET_ACCELERATION_PER_TICK = 0.11D;

    private P1SunGuidanceSystem() {
    }

    public static void tick(P1SunEntity drone) {
        // Dropping state while inactive means a later activation starts with no stale aim or
        // inputs.
        if (drone == null || !drone.isGuidanceActive()) {
            reset(drone);
            return;
        }

        // Only the flag is cleared here; the state entry stays until the next tick sees guidance
        // inactive and resets it.
        if (drone.isBatteryBurning() || drone.isControlDamaged() || !drone.isMotorsArmed()) {
            drone.setGuidanceActive(false);
            return;
        }

        GuidanceState state = STATES.computeIfAbsent(drone.m_20148_(), ignored -> new GuidanceState());
        Entity target = drone.resolveSelectedTarget();
        if (!isValidTarget(drone, target)) {
            state.lostTicks++;
            // During the grace period the inputs decay by 0.82 each tick, so pitch 0.5 becomes
            // 0.41 and then about 0.336, and the throttle eases 18% toward 0.72. Once more than 8
            // ticks have been lost, the target is cleared and guidance is switched off.
            if (state.lostTicks <= LOST_TARGET_GRACE_TICKS) {
                state.pitchInput *= 0.82F;
                state.rollInput *= 0.82F;
                state.yawInput *= 0.82F;
                state.throttle = Mth.m_14179_(0.18F, state.throttle, 0.72F);
                drone.setControlInputs(state.throttle, state.pitchInput, state.rollInput, state.yawInput);
                return;
            }

            drone.clearSelectedTarget();
            drone.setGuidanceActive(false);
            return;
        }

        UUID targetUuid = target.m_20148_();
        // A new target resets the state using its current velocity, so the first acceleration
        // estimate is zero rather than a jump.
        if (!targetUuid.equals(state.targetUuid)) {
            state.resetForTarget(targetUuid, target.m_20184_());
        }

        Vec3 origin = drone.getCameraPosition();
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 relativePosition = targetCenter.m_82546_(origin);
        double distance = relativePosition.m_82553_();
        // Beyond this range the inputs are left unchanged; only the lost counter grows, and
        // guidance switches off once the grace period is used up, without clearing the target.
        if (distance > 2896.0D) {
            state.lostTicks++;
            if (state.lostTicks > LOST_TARGET_GRACE_TICKS) {
                drone.setGuidanceActive(false);
            }
            return;
        }

        state.lostTicks = 0;

        Vec3 targetVelocity = target.m_20184_();
        // Acceleration is the per-tick change in velocity, clamped in length: (0.3, 0, 0.4) has
        // length 0.5 and becomes (0.066, 0, 0.088).
        Vec3 targetAcceleration = targetVelocity.m_82546_(state.previousTargetVelocity);
        state.previousTargetVelocity = targetVelocity;
        targetAcceleration = clampLength(targetAcceleration, MAX_TARGET_ACCELERATION_PER_TICK);

        double interceptorSpeed = desiredInterceptorSpeedPerTick(drone, targetVelocity);
        double leadTicks = PredictiveInterceptMath.solveTimeTicks(
                relativePosition.f_82479_,
                relativePosition.f_82480_,
                relativePosition.f_82481_,
                targetVelocity.f_82479_,
                targetVelocity.f_82480_,
                targetVelocity.f_82481_,
                interceptorSpeed,
                MAX_LEAD_TICKS
        );
        // The predicted target displacement is v·t + ½·a·t².
        Vec3 leadOffset = targetVelocity.m_82490_(leadTicks).m_82549_(targetAcceleration.m_82490_(0.5D * leadTicks * leadTicks));
        // Only 42% of the lead is used up close; at 200 blocks the blend is about 0.68, and the
        // full lead applies from about 441 blocks out.
        double leadBlend = Mth.m_14008_(0.42D + distance / 760.0D, 0.42D, 1.0D);
        Vec3 aimPoint = targetCenter.m_82549_(leadOffset.m_82490_(leadBlend));
        Vec3 desiredDirection = aimPoint.m_82546_(origin);
        // A degenerate aim leaves this tick's inputs unchanged.
        if (desiredDirection.m_82556_() < 1.0E-8D) {
            return;
        }
        desiredDirection = desiredDirection.m_82541_();

        // Right after a reset filteredAim is zero, so the aim snaps straight to the new direction.
        // After that it blends at 0.20 + distance/4500, for example 0.40 at 900 blocks, capped at
        // 0.52 from 1440 blocks.
        double aimResponse = state.filteredAim.m_82556_() < 1.0E-8D
                ? 1.0D
                : Mth.m_14008_(0.20D + distance / 4500.0D, 0.20D, 0.52D);
        Vec3 filtered = state.filteredAim.m_82490_(1.0D - aimResponse).m_82549_(desiredDirection.m_82490_(aimResponse));
        state.filteredAim = filtered.m_82556_() < 1.0E-8D ? desiredDirection : filtered.m_82541_();

        Vec3 bodyDirection = P1SunFlightPhysics.worldDirectionToBody(drone, state.filteredAim);
        double horizontal = Math.hypot(bodyDirection.f_82479_, bodyDirection.f_82481_);
        // Yaw error comes from the body-frame x and z components: body direction (-1, 0, 1) gives
        // 45°. Pitch error compares the vertical component with the horizontal length.
        float yawError = (float) Math.toDegrees(Math.atan2(-bodyDirection.f_82479_, bodyDirection.f_82481_));
        float pitchError = (float) Math.toDegrees(Math.atan2(bodyDirection.f_82480_, Math.max(1.0E-6D, horizontal)));
        float angularError = (float) Math.hypot(yawError, pitchError);

        // A 23° yaw error gives roll 0.5 and yaw about 0.31, and a 19° pitch error gives pitch
        // -0.5. Beyond 58° of yaw error, the yaw and pitch demands are damped.
        float targetRoll = Mth.m_14036_(yawError / 46.0F, -1.0F, 1.0F);
        float targetYaw = Mth.m_14036_(yawError / 74.0F, -0.64F, 0.64F);
        float targetPitch = Mth.m_14036_(-pitchError / 38.0F, -1.0F, 1.0F);
        if (Math.abs(yawError) > 58.0F) {
            targetYaw *= 0.62F;
            targetPitch *= 0.78F;
        }

        Vec3 relativeVelocity = targetVelocity.m_82546_(drone.m_20184_());
        // Closing speed is the negated relative velocity along the line of sight, times 20 ticks
        // per second, so it is positive when the two are closing in.
        double closingBlocksPerSecond = distance < 1.0E-6D
                ? 0.0D
                : -relativeVelocity.m_82526_(relativePosition.m_82490_(1.0D / distance)) * 20.0D;
        float targetThrottle = guidanceThrottle(distance, angularError, closingBlocksPerSecond);

        // Operator input is added on top of each automatic axis with a fixed authority, and the
        // throttle moves 34% toward the operator's value.
        if (drone.hasOperatorGuidanceOverride()) {
            targetPitch = applyManualAxisOverride(targetPitch, drone.getOperatorOverridePitch(), 0.38F);
            targetRoll = applyManualAxisOverride(targetRoll, drone.getOperatorOverrideRoll(), 0.58F);
            targetYaw = applyManualAxisOverride(targetYaw, drone.getOperatorOverrideYaw(), 0.32F);
            targetThrottle = Mth.m_14036_(Mth.m_14179_(0.34F, targetThrottle, drone.getOperatorOverrideThrottle()), 0.0F, 1.0F);
        }

        // Large errors (over 70°) use the faster 0.30 response; the throttle always follows more
        // slowly, at 0.16.
        float controlResponse = angularError > 70.0F ? 0.30F : 0.22F;
        state.pitchInput = Mth.m_14179_(controlResponse, state.pitchInput, targetPitch);
        state.rollInput = Mth.m_14179_(controlResponse, state.rollInput, targetRoll);
        state.yawInput = Mth.m_14179_(controlResponse, state.yawInput, targetYaw);
        state.throttle = Mth.m_14179_(0.16F, state.throttle, targetThrottle);

        drone.setControlInputs(state.throttle, state.pitchInput, state.rollInput, state.yawInput);
    }

    public static void reset(P1SunEntity drone) {
        if (drone != null) {
            STATES.remove(drone.m_20148_());
        }
    }

    /**
     * Uses the same health checks as tick plus the 2800-block range measured from the camera to
     * the target's box centre; it does not look at the guidance-active flag.
     */
    public static boolean canEngage(P1SunEntity drone) {
        if (drone == null || !drone.isMotorsArmed() || drone.isBatteryBurning() || drone.isControlDamaged()) {
            return false;
        }
        Entity target = drone.resolveSelectedTarget();
        return isValidTarget(drone, target)
                && drone.getCameraPosition().m_82554_(target.m_20191_().m_82399_()) <= GUIDANCE_ENGAGE_RANGE_BLOCKS;
    }

    /**
     * Only a different entity in the same m_9236_ that passes the m_213877_ and m_6084_ checks and
     * counts as a controllable drone in DroneEntityResolver can be a target.
     */
    public static boolean isValidTarget(P1SunEntity drone, Entity target) {
        return drone != null
                && target != null
                && target != drone
                && !target.m_213877_()
                && target.m_6084_()
                && target.m_9236_() == drone.m_9236_()
                && DroneEntityResolver.isControllableDrone(target);
    }

    /**
     * Operator input below 0.0001 is ignored. Otherwise, for example, automatic 0.6 plus operator
     * 1.0 at authority 0.58 gives 1.18, which clamps to 1.0.
     */
    private static float applyManualAxisOverride(float automatic, float operator, float authority) {
        if (Math.abs(operator) < 0.0001F) {
            return automatic;
        }
        return Mth.m_14036_(automatic + operator * authority, -1.0F, 1.0F);
    }

    /**
     * Takes the larger of 6% above the drone's own speed and the target's speed plus 0.82, clamped
     * to 1.45–4.306 blocks per tick; own speed 2.0 and target speed 1.5 give 2.32.
     */
    private static double desiredInterceptorSpeedPerTick(P1SunEntity drone, Vec3 targetVelocity) {
        double ownSpeed = drone.m_20184_().m_82553_();
        double targetSpeed = targetVelocity.m_82553_();
        double maximum = 4.305555555555555D;
        return Mth.m_14008_(Math.max(ownSpeed * 1.06D, targetSpeed + 0.82D), 1.45D, maximum);
    }

    /**
     * Throttle steps down as the angular error grows, and is capped further when close and closing
     * fast. For example, error 70°, distance 40 and closing 65 gives 0.70, which both caps leave
     * unchanged; the 0.52 floor never cuts into the 0.56 step.
     */
    private static float guidanceThrottle(double distance, float angularError, double closingBlocksPerSecond) {
        float throttle = 1.0F;
        if (angularError > 92.0F) {
            throttle = 0.56F;
        } else if (angularError > 65.0F) {
            throttle = 0.70F;
        } else if (angularError > 38.0F) {
            throttle = 0.84F;
        }

        if (distance < 110.0D && closingBlocksPerSecond > 52.0D) {
            throttle = Math.min(throttle, 0.82F);
        }
        if (distance < 48.0D && closingBlocksPerSecond > 62.0D) {
            throttle = Math.min(throttle, 0.74F);
        }
        return Mth.m_14036_(throttle, 0.52F, 1.0F);
    }

    private static Vec3 clampLength(Vec3 vector, double maximumLength) {
        double lengthSquared = vector.m_82556_();
        // Near-zero vectors are returned as they are, which avoids dividing by a tiny root.
        if (lengthSquared <= maximumLength * maximumLength || lengthSquared < 1.0E-12D) {
            return vector;
        }
        return vector.m_82490_(maximumLength / Math.sqrt(lengthSquared));
    }

    private static final class GuidanceState {
        private UUID targetUuid;
        private Vec3 previousTargetVelocity = Vec3.f_82478_;
        private Vec3 filteredAim = Vec3.f_82478_;
        private int lostTicks;
        private float throttle = 1.0F;
        private float pitchInput;
        private float rollInput;
        private float yawInput;

        /**
         * A null velocity becomes zero, and clearing filteredAim makes the next tick snap its aim.
         */
        private void resetForTarget(UUID targetUuid, Vec3 targetVelocity) {
            this.targetUuid = targetUuid;
            this.previousTargetVelocity = targetVelocity == null ? Vec3.f_82478_ : targetVelocity;
            this.filteredAim = Vec3.f_82478_;
            this.lostTicks = 0;
            this.throttle = 1.0F;
            this.pitchInput = 0.0F;
            this.rollInput = 0.0F;
            this.yawInput = 0.0F;
        }
    }
}
