/*
 * Advances one drone's flight by one step through one of four branches: battery fire, unpowered
 * fall, rotor failure or powered flight. Each branch computes a new velocity, passes it to
 * m_20256_ and m_6478_, then eases motor spool and visual attitude. All branches except battery
 * fire end in handleImpact. Powered flight scales acceleration and speed limits by the loadout's
 * mass, thrust-to-weight and flight response and by the authority of each rotor arm. It then
 * steers toward a return target, follows pilot input, or holds a stored target, and drains the
 * battery.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class MavicFlightPhysics {

    /**
     * Used only by tickUnpowered; the battery-fire and rotor-failure branches add their own drops
     * of 0.072 and 0.062.
     */
    private static final double GRAVITY_PER_TICK = 0.045D;
    /**
     * Cap on commanded horizontal speed, scaled by powerSpeedFactor in manual and return flight
     * and used as the bound on hold corrections.
     */
    private static final double MAX_HORIZONTAL_SPEED = 0.46D;
    /**
     * Scaled by a thrust term and powerSpeedFactor into maxVerticalSpeed.
     */
    private static final double BASE_MAX_VERTICAL_SPEED = 0.24D;
    /**
     * Base step size for approach, so it bounds how much the velocity vector may change per step.
     */
    private static final double BASE_ACCELERATION = 0.052D;
    /**
     * With powerSpeedFactor 1, return speed is capped at 0.46 × 0.82 = 0.3772.
     */
    private static final double RETURN_HORIZONTAL_SPEED_FACTOR = 0.82D;
    /**
     * Height above the return target that the drone settles at when close to it.
     */
    private static final double RETURN_HOVER_HEIGHT = 3.5D;
    /**
     * Minimum height above the return target kept while still far away.
     */
    private static final double RETURN_CRUISE_CLEARANCE = 6.0D;

    private MavicFlightPhysics() {
    }

    /**
     * Branch order matters: a burning battery overrides everything, then being unarmed or not
     * flight-ready, then any rotor at or below 0.001. Only a drone that passes all three checks
     * gets powered flight.
     */
    public static void tick(MavicEntity drone) {
        Vec3 previousVelocity = drone.m_20184_();
        // Captured before any new velocity is set, so handleImpact judges a collision by the speed
        // carried into this step.
        double impactSpeed = previousVelocity.m_82553_();

        if (drone.isBatteryBurning()) {
            tickBatteryFailure(drone, previousVelocity, impactSpeed);
            return;
        }

        if (!drone.isArmed() || !drone.isFlightReady()) {
            tickUnpowered(drone, previousVelocity, impactSpeed);
            return;
        }

        double armFrontLeft = rotorAuthority(drone, DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.PROPELLER_FRONT_LEFT);
        double armFrontRight = rotorAuthority(drone, DronePhysicalPart.ARM_FRONT_RIGHT, DronePhysicalPart.MOTOR_FRONT_RIGHT, DronePhysicalPart.PROPELLER_FRONT_RIGHT);
        double armRearLeft = rotorAuthority(drone, DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.PROPELLER_REAR_LEFT);
        double armRearRight = rotorAuthority(drone, DronePhysicalPart.ARM_REAR_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT);
        // A single dead arm is enough to enter rotor failure, even if the other three are intact.
        double minimumRotor = Math.min(Math.min(armFrontLeft, armFrontRight), Math.min(armRearLeft, armRearRight));

        if (minimumRotor <= 0.001D) {
            tickRotorFailure(drone, previousVelocity, impactSpeed, armFrontLeft, armFrontRight, armRearLeft, armRearRight);
            return;
        }

        // Runs before any getHoldTarget read below.
        drone.ensureHoldTarget();

        double massGrams = MavicLoadout.totalMassGrams(drone.getFrameStack());
        // Mean of the four arms, for example three at 1.0 and one at 0.5 give 0.875.
        double rotorAuthority = (armFrontLeft + armFrontRight + armRearLeft + armRearRight) * 0.25D;
        double effectiveThrustToWeight = MavicLoadout.thrustToWeight(drone.getFrameStack()) * rotorAuthority;
        // With rotorAuthority 0.875 the scale is 0.34 + 0.875 × 0.66 = 0.9175, which lies inside
        // its bounds of 0.28 and 1.0.
        double powerResponse = MavicLoadout.flightResponse(drone.getFrameStack()) * Mth.m_14008_(0.34D + rotorAuthority * 0.66D, 0.28D, 1.0D);
        // Uses 1350 g as the reference, for example 1620 g gives 1.2.
        double massFactor = Mth.m_14008_(massGrams / 1350.0D, 0.7D, 1.55D);

        // A thrust-to-weight of 1.72 gives (0.72 / 0.72) = 1.0; the m_14008_ bounds are 0.12 and
        // 1.3.
        double thrustFactor = Mth.m_14008_((effectiveThrustToWeight - 1.0D) / 0.72D, 0.12D, 1.3D);
        double powerAccelerationFactor = powerResponse / Math.sqrt(massFactor);
        double powerSpeedFactor = Mth.m_14008_(powerAccelerationFactor, 0.52D, 1.22D);
        // With powerResponse 1, thrustFactor 1 and massFactor 1: 0.42 + 1.0 = 1.42 is cut to 1.38,
        // so acceleration is 0.052 × 1.38 = 0.07176.
        double acceleration = BASE_ACCELERATION * powerResponse * Mth.m_14008_(0.42D + thrustFactor, 0.52D, 1.38D) / massFactor;
        // With thrustFactor 1 and powerSpeedFactor 1: 0.24 × (0.72 + 0.55) = 0.3048.
        double maxVerticalSpeed = BASE_MAX_VERTICAL_SPEED * Mth.m_14008_(0.72D + thrustFactor * 0.55D, 0.62D, 1.34D) * powerSpeedFactor;
        float forwardInput = drone.getForwardInput();
        float strafeInput = drone.getStrafeInput();
        float verticalInput = drone.getVerticalInput();
        float yawInput = drone.getYawInput();
        // This threshold is wider than the 0.025 used below. While returning, an input between the
        // two neither cancels the return nor steers, because the return branch is checked first.
        boolean manualOverride = Math.abs(forwardInput) > 0.055F || Math.abs(strafeInput) > 0.055F
                || Math.abs(verticalInput) > 0.055F || Math.abs(yawInput) > 0.055F;
        if (drone.isReturning() && manualOverride) {
            drone.cancelReturn();
        }

        // If no target resolves, the return is dropped and the hold target is reset to m_20182_.
        Vec3 returnTarget = drone.isReturning() ? drone.resolveReturnTarget() : null;
        if (drone.isReturning() && returnTarget == null) {
            drone.cancelReturn();
            drone.setHoldTarget(drone.m_20182_());
        }
        boolean returning = returnTarget != null && drone.isReturning();

        // Pilot yaw is ignored during return; the return branch turns the drone toward the target
        // instead.
        if (!returning) {
            drone.m_146922_(Mth.m_14177_(drone.m_146908_() + yawInput * 2.35F));
        }

        boolean manualHorizontal = Math.abs(forwardInput) > 0.025F || Math.abs(strafeInput) > 0.025F;
        boolean manualVertical = Math.abs(verticalInput) > 0.025F;

        double yawRad = Math.toRadians(drone.m_146908_());
        // At yaw 0, forward is +Z and right is −X.
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        Vec3 right = new Vec3(-Math.cos(yawRad), 0.0D, -Math.sin(yawRad));
        Vec3 horizontal;
        double horizontalDistanceToReturn = 0.0D;
        if (returning) {
            Vec3 toTarget = new Vec3(returnTarget.f_82479_ - drone.m_20185_(), 0.0D, returnTarget.f_82481_ - drone.m_20189_());
            horizontalDistanceToReturn = toTarget.m_82553_();
            // Within 0.2 blocks no horizontal speed is commanded, so the drone only settles
            // vertically.
            if (horizontalDistanceToReturn > 0.2D) {
                // Speed is 0.055 per block of distance with a floor of 0.035. For example, 4
                // blocks gives 0.22; at powerSpeedFactor 1 the 0.3772 cap is reached beyond about
                // 6.86 blocks.
                double returnSpeed = Math.min(MAX_HORIZONTAL_SPEED * powerSpeedFactor * RETURN_HORIZONTAL_SPEED_FACTOR,
                        Math.max(0.035D, horizontalDistanceToReturn * 0.055D));
                horizontal = toTarget.m_82541_().m_82490_(returnSpeed);
                horizontal = applyObstacleBrake(drone, horizontal);
                // atan2(−x, z) matches the forward vector's convention, so turning to this yaw
                // points forward at the target, at most 2.15 degrees per step.
                float desiredYaw = (float) Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
                drone.m_146922_(approachAngle(drone.m_146908_(), desiredYaw, 2.15F));
            } else {
                horizontal = Vec3.f_82478_;
            }
        } else if (manualHorizontal) {
            // The sum is normalized only when its length exceeds 1, so full diagonal input is not
            // faster than straight input.
            horizontal = forward.m_82490_(forwardInput).m_82549_(right.m_82490_(strafeInput));
            if (horizontal.m_82556_() > 1.0D) {
                horizontal = horizontal.m_82541_();
            }
            horizontal = horizontal.m_82490_(MAX_HORIZONTAL_SPEED * powerSpeedFactor);
            horizontal = applyObstacleBrake(drone, horizontal);
            // Refreshed on every manual step, so the hold branch keeps the position where the
            // pilot let go.
            drone.captureHorizontalHoldTarget();
        } else {
            // The correction has a proportional term and a damping term. For example, 2 blocks off
            // and at rest gives 0.12 toward the target; carrying 0.3 toward it gives 0.12 − 0.102
            // = 0.018.
            Vec3 correction = drone.getHoldTarget().m_82546_(drone.m_20182_());
            horizontal = new Vec3(
                    Mth.m_14008_(correction.f_82479_ * 0.06D - previousVelocity.f_82479_ * 0.34D, -MAX_HORIZONTAL_SPEED, MAX_HORIZONTAL_SPEED),
                    0.0D,
                    Mth.m_14008_(correction.f_82481_ * 0.06D - previousVelocity.f_82481_ * 0.34D, -MAX_HORIZONTAL_SPEED, MAX_HORIZONTAL_SPEED)
            );
        }

        // Side sums for the damage drift and yaw creep below; rightArms avoids clashing with the
        // right vector.
        double front = armFrontLeft + armFrontRight;
        double rear = armRearLeft + armRearRight;
        double left = armFrontLeft + armRearLeft;
        double rightArms = armFrontRight + armRearRight;
        double yawPositive = armFrontRight + armRearLeft;
        double yawNegative = armFrontLeft + armRearRight;

        // Weaker arms pull the drone toward their side. For example, front-left at 0.5 and the
        // rest at 1.0 gives 0.011 forward and 0.011 left per tick. Yaw creeps by (1.5 vs 2.0) ×
        // 0.28 = 0.14 degrees per tick.
        Vec3 damageDrift = forward.m_82490_((rear - front) * 0.022D).m_82549_(right.m_82490_((left - rightArms) * 0.022D));
        horizontal = horizontal.m_82549_(damageDrift);
        // Applied in every powered mode, including return, so a damaged drone slowly turns away
        // from its heading.
        drone.m_146922_(Mth.m_14177_(drone.m_146908_() + (float) ((yawPositive - yawNegative) * 0.28D)));

        double desiredVerticalVelocity;
        if (returning) {
            double hoverY = returnTarget.f_82480_ + RETURN_HOVER_HEIGHT;
            double lateralBlend = Mth.m_14008_((horizontalDistanceToReturn - 3.0D) / 13.0D, 0.0D, 1.0D);
            // Smoothstep between hover height near the base and cruise height further away.
            lateralBlend = lateralBlend * lateralBlend * (3.0D - 2.0D * lateralBlend);
            // Never below current height. A drone already above the cruise clearance keeps its
            // altitude until the blend pulls the target down toward hover height.
            double cruiseY = Math.max(drone.m_20186_(), returnTarget.f_82480_ + RETURN_CRUISE_CLEARANCE);
            // At 16 or more blocks away the blend is 1 and the target is cruiseY; at 3 blocks or
            // less it is hoverY.
            double verticalTarget = hoverY + lateralBlend * (cruiseY - hoverY);
            desiredVerticalVelocity = Mth.m_14008_((verticalTarget - drone.m_20186_()) * 0.09D - previousVelocity.f_82480_ * 0.38D, -maxVerticalSpeed, maxVerticalSpeed);
            // Keeps the hold target on the return point, so if the return ends the hold branch
            // continues from there.
            drone.setHoldTarget(new Vec3(returnTarget.f_82479_, verticalTarget, returnTarget.f_82481_));
        } else if (manualVertical) {
            desiredVerticalVelocity = verticalInput * maxVerticalSpeed;
            if (verticalInput > 0.0F && drone.m_20096_()) {
                // Ensures at least 0.115 climb when m_20096_ is true, so a small upward input
                // still lifts off.
                desiredVerticalVelocity = Math.max(desiredVerticalVelocity, 0.115D);
            }
            drone.captureVerticalHoldTarget();
        } else {
            double altitudeError = drone.getHoldTarget().f_82480_ - drone.m_20186_();
            desiredVerticalVelocity = Mth.m_14008_(altitudeError * 0.085D - previousVelocity.f_82480_ * 0.38D, -maxVerticalSpeed, maxVerticalSpeed);
        }

        Vec3 desiredVelocity = new Vec3(horizontal.f_82479_, desiredVerticalVelocity, horizontal.f_82481_);
        // Moves at most acceleration per step, for example from 0 toward 0.3 with 0.07 gives 0.07.
        Vec3 nextVelocity = approach(previousVelocity, desiredVelocity, acceleration);
        drone.m_20256_(nextVelocity);
        drone.m_6478_(MoverType.SELF, nextVelocity);
        drone.f_19812_ = true;

        float localForward = forwardInput;
        float localRight = strafeInput;
        // There is no stick input during return, so local forward and right come from projecting
        // the commanded horizontal velocity. Spool and attitude then react as if the drone were
        // flown manually.
        if (returning) {
            double maxControlledSpeed = Math.max(0.05D, MAX_HORIZONTAL_SPEED * powerSpeedFactor);
            localForward = (float) Mth.m_14008_(horizontal.m_82526_(forward) / maxControlledSpeed, -1.0D, 1.0D);
            localRight = (float) Mth.m_14008_(horizontal.m_82526_(right) / maxControlledSpeed, -1.0D, 1.0D);
        }
        double manualMagnitude = Math.min(1.0D, Math.sqrt(localForward * localForward + localRight * localRight));
        // A thrust-to-weight of 2 gives 0.5, which lies within the 0.34 to 0.82 bounds.
        double hoverPowerDemand = Mth.m_14008_(1.0D / effectiveThrustToWeight, 0.34D, 0.82D);
        // For example, hover 0.5 plus full stick 0.16 with no climb or yaw gives 0.66.
        float targetSpool = (float) Mth.m_14008_(hoverPowerDemand
                + manualMagnitude * 0.16D
                + Math.max(0.0D, desiredVerticalVelocity / Math.max(0.01D, maxVerticalSpeed)) * 0.24D
                + (returning ? 0.04D : Math.abs(yawInput) * 0.06D), 0.0D, 1.0D);
        // Spool changes faster while the drone is commanded to climb.
        float spoolRate = desiredVerticalVelocity > 0.02D ? 0.085F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), targetSpool, spoolRate));

        // Full input gives 18 degrees, so the ±22 bounds matter only for inputs beyond about 1.22.
        float targetPitch = Mth.m_14036_(localForward * 18.0F, -22.0F, 22.0F);
        float targetRoll = Mth.m_14036_(localRight * 18.0F, -22.0F, 22.0F);
        drone.setVisualAttitude(approachAngle(drone.m_146909_(), targetPitch, 2.3F), approachAngle(drone.getRollDegrees(), targetRoll, 2.3F));

        double batteryEnergyWh = Math.max(1.0D, MavicLoadout.batteryCapacityWh(drone.getFrameStack()));
        // Spool 0.66 and full stick give 0.4 + 0.514 + 0.15 = 1.064. That drains about 1/54,500 of
        // capacity per step before the balance multiplier; the capacity has a floor of 1 Wh.
        double whPerTick = batteryEnergyWh / 58_000.0D
                * (0.4D + drone.getMotorSpool() * drone.getMotorSpool() * 1.18D + manualMagnitude * 0.15D);
        drone.setBatteryWattHours(drone.getBatteryWattHours() - whPerTick * DroneBalance.batteryDrainMultiplier());

        handleImpact(drone, impactSpeed);
    }

    /**
     * Drops faster than an unpowered fall and tumbles by 3.6 ± 0.9 degrees of pitch and 6.4 ± 1.2
     * degrees of roll per step, driven by f_19797_. Collision handling here goes through
     * tryBatteryImpactBurst rather than handleImpact.
     */
    private static void tickBatteryFailure(MavicEntity drone, Vec3 previousVelocity, double impactSpeed) {
        Vec3 velocity = previousVelocity.m_82520_(0.0D, -0.072D, 0.0D).m_82542_(0.94D, 0.985D, 0.94D);
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;
        drone.setMotorSpool(approach(drone.getMotorSpool(), 0.0F, 0.14F));

        float wobble = (float) Math.sin(drone.f_19797_ * 0.29D) * 0.9F;
        float sideWobble = (float) Math.cos(drone.f_19797_ * 0.23D) * 1.2F;
        drone.setVisualAttitude(Mth.m_14177_(drone.m_146909_() + (3.6F + wobble)), Mth.m_14177_(drone.getRollDegrees() + (6.4F + sideWobble)));
        drone.tryBatteryImpactBurst(impactSpeed);
    }

    /**
     * Front-left at 0 and the rest at 1 gives 0.018 forward and 0.018 left drift per step. Pitch
     * changes by 5.8 degrees, roll by −7.2 and yaw by 3.4 per step, while spool eases toward the
     * mean authority of 0.75.
     */
    private static void tickRotorFailure(
            MavicEntity drone,
            Vec3 previousVelocity,
            double impactSpeed,
            double armFrontLeft,
            double armFrontRight,
            double armRearLeft,
            double armRearRight
    ) {
        double left = armFrontLeft + armRearLeft;
        double right = armFrontRight + armRearRight;
        double front = armFrontLeft + armFrontRight;
        double rear = armRearLeft + armRearRight;
        double yawPositive = armFrontRight + armRearLeft;
        double yawNegative = armFrontLeft + armRearRight;
        double yaw = Math.toRadians(drone.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 rightVector = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));

        Vec3 velocity = previousVelocity.m_82549_(forward.m_82490_((rear - front) * 0.018D).m_82549_(rightVector.m_82490_((left - right) * 0.018D)))
                .m_82520_(0.0D, -0.062D, 0.0D)
                .m_82542_(0.975D, 0.992D, 0.975D);
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;
        drone.setMotorSpool(approach(drone.getMotorSpool(), (float) Mth.m_14008_((armFrontLeft + armFrontRight + armRearLeft + armRearRight) * 0.25D, 0.0D, 1.0D), 0.1F));

        float pitchTarget = (float) ((rear - front) * 5.8D);
        float rollTarget = (float) ((left - right) * 7.2D);
        float yawTarget = (float) ((yawPositive - yawNegative) * 3.4D);
        drone.m_146922_(Mth.m_14177_(drone.m_146908_() + yawTarget));
        drone.setVisualAttitude(Mth.m_14177_(drone.m_146909_() + pitchTarget), Mth.m_14177_(drone.getRollDegrees() + rollTarget));
        handleImpact(drone, impactSpeed);
    }

    /**
     * Adds gravity, then damps by 0.91 horizontally and 0.98 vertically, while pitch and roll ease
     * to level at 2.5 degrees per step.
     */
    private static void tickUnpowered(MavicEntity drone, Vec3 previousVelocity, double impactSpeed) {
        Vec3 velocity = previousVelocity.m_82520_(0.0D, -GRAVITY_PER_TICK, 0.0D).m_82542_(0.91D, 0.98D, 0.91D);
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;
        drone.setMotorSpool(approach(drone.getMotorSpool(), 0.0F, 0.08F));
        drone.setVisualAttitude(approachAngle(drone.m_146909_(), 0.0F, 2.5F), approachAngle(drone.getRollDegrees(), 0.0F, 2.5F));
        handleImpact(drone, impactSpeed);
    }

    /**
     * Casts a ray from 55% of m_20206_ along the intended direction, against block colliders and
     * ignoring fluids. The velocity is scaled by brake², which only shrinks it and never reverses
     * it. For example, speed 0.3 gives travel 7.6; a hit 4.55 away gives (3.8 / 7.6)² = 0.25, and
     * a hit within 0.75 gives zero. A range of zero or less returns the velocity unchanged.
     */
    private static Vec3 applyObstacleBrake(MavicEntity drone, Vec3 intendedVelocity) {
        double sensorRange = MavicLoadout.obstacleRangeBlocks(drone.getFrameStack());
        if (sensorRange <= 0.0D || intendedVelocity.m_82556_() < 1.0E-5D) {
            return intendedVelocity;
        }

        Vec3 direction = intendedVelocity.m_82541_();
        double travelDistance = Math.min(sensorRange, 4.0D + intendedVelocity.m_82553_() * 12.0D);
        Vec3 start = drone.m_20182_().m_82520_(0.0D, drone.m_20206_() * 0.55D, 0.0D);
        Vec3 end = start.m_82549_(direction.m_82490_(travelDistance));
        HitResult hit = drone.m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                drone
        ));

        if (hit.m_6662_() == HitResult.Type.MISS) {
            return intendedVelocity;
        }

        double clearance = start.m_82554_(hit.m_82450_());
        double brake = Mth.m_14008_((clearance - 0.75D) / Math.max(0.5D, travelDistance), 0.0D, 1.0D);
        return intendedVelocity.m_82490_(brake * brake);
    }

    private static void handleImpact(MavicEntity drone, double impactSpeed) {
        // Fires when any of f_19862_, f_19863_ or m_20096_ is set and the pre-step speed exceeds
        // 0.72. The damage flag passed on is true only for f_19863_ or m_20096_. The drone is then
        // marked crashed, disarmed, and its velocity is cut to 18%.
        if ((drone.f_19862_ || drone.f_19863_ || drone.m_20096_()) && impactSpeed > 0.72D) {
            DronePhysicalDamageSystem.applyImpactDamage(drone, impactSpeed, drone.f_19863_ || drone.m_20096_());
            drone.setCrashed(true);
            drone.setArmed(false);
            drone.m_20256_(drone.m_20184_().m_82490_(0.18D));
        }
    }

    /**
     * Steps along the straight line to the target by at most maxDelta, and snaps to the target
     * when it is within reach.
     */
    private static Vec3 approach(Vec3 current, Vec3 target, double maxDelta) {
        Vec3 delta = target.m_82546_(current);
        double length = delta.m_82553_();
        if (length <= maxDelta || length < 1.0E-8D) {
            return target;
        }
        return current.m_82549_(delta.m_82490_(maxDelta / length));
    }

    private static float approach(float current, float target, float maxDelta) {
        if (current < target) {
            return Math.min(target, current + maxDelta);
        }
        return Math.max(target, current - maxDelta);
    }

    /**
     * Both the difference and the result pass through m_14177_, and each step is bounded to
     * ±maxDelta degrees.
     */
    private static float approachAngle(float current, float target, float maxDelta) {
        float delta = Mth.m_14177_(target - current);
        return Mth.m_14177_(current + Mth.m_14036_(delta, -maxDelta, maxDelta));
    }

    /**
     * The battery and flight controller factor multiplies all four arms, so when it falls to zero,
     * every arm drops together and tick enters rotor failure.
     */
    private static double rotorAuthority(MavicEntity drone, DronePhysicalPart arm, DronePhysicalPart motor, DronePhysicalPart propeller) {
        return DronePhysicalDamageSystem.rotorAuthority(drone, arm, motor, propeller)
                * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.BATTERY, DronePhysicalPart.FLIGHT_CONTROLLER);
    }
}
