/*
 * Advances a Lancet drone's flight by one server tick. tick first spools the motor. A crashed
 * drone, or a grounded drone without power, then takes a damped fall. Otherwise body angular rates
 * are integrated into a quaternion attitude, and thrust, lift, drag and gravity are built in the
 * body frame before being rotated into world space. The quaternion is stored in the entity's
 * persistent data and re-published each tick as yaw, pitch and roll, so the stored quaternion, not
 * the entity rotation, drives the next tick. Part-damage authorities scale control, lift and
 * thrust, and LancetSpeedEnvelopeMath caps the speed before the entity moves and impact,
 * detonation and battery drain are handled.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.damage.parts.DroneBreakablePartsRuntime;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.lancet.LancetData;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LancetFlightPhysics {
    public static final double BATTERY_CAPACITY_WH = 300;
    public static final double GAMEPLAY_POWER_BUS_VOLTAGE = 48.0;
    public static final double CONTROL_RANGE_BLOCKS = 18_000.0;
    public static final double VIDEO_RANGE_BLOCKS = 18_000.0;
    public static final double LEVEL_FLIGHT_MAXIMUM_SPEED_KILOMETERS_PER_HOUR =
            LancetSpeedEnvelopeMath.LEVEL_MAXIMUM_KILOMETERS_PER_HOUR;
    public static final double MAXIMUM_SPEED_KILOMETERS_PER_HOUR =
            LancetSpeedEnvelopeMath.DIVE_MAXIMUM_KILOMETERS_PER_HOUR;
    /**
     * 300 km/h divided by 3.6 gives about 83.3 m/s.
     */
    public static final double MAXIMUM_SPEED_METERS_PER_SECOND = MAXIMUM_SPEED_KILOMETERS_PER_HOUR / 3.6D;
    /**
     * At 20 ticks per second this is 24.8 blocks per second, about 89 km/h.
     */
    public static final double RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK = 1.24D;
    /**
     * Spool level that a rail launch starts the motor at, and that the mounted motor winds toward
     * after scaling by propulsion authority.
     */
    public static final float RAIL_PRE_SPOOL_TARGET = 0.74F;
    public static final float RAIL_PRE_SPOOL_READY = 0.68F;

    /**
     * Seconds per tick at 20 ticks per second; used to integrate angular acceleration and
     * attitude.
     */
    private static final double DT = 1.0D / 20.0D;
    /**
     * Persistent-data key for the stored attitude quaternion; the version number is written in the
     * same tag.
     */
    private static final String ORIENTATION_TAG = "LancetOrientation";
    private static final int ORIENTATION_VERSION = 2;
    /**
     * Body frame axes: +X is left, +Y is up and +Z is the nose, so body-frame velocity z is
     * forward airspeed.
     */
    private static final Vec3 BODY_LEFT = new Vec3(1.0D, 0.0D, 0.0D);
    private static final Vec3 BODY_UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0D, 0.0D, 1.0D);

    // Body-rate limits for pitch, yaw and roll, plus the rate-tracking response.
    private static final double MAX_PITCH_RATE = Math.toRadians(58.0D);
    private static final double MAX_YAW_RATE = Math.toRadians(22.0D);
    private static final double MAX_ROLL_RATE = Math.toRadians(86.0D);
    private static final double RATE_RESPONSE_PER_SECOND = 3.55D;
    /**
     * Caps the length of the combined angular-acceleration vector, so rates change by at most 12.5
     * degrees per second in one tick.
     */
    private static final double MAX_ANGULAR_ACCELERATION = Math.toRadians(250.0D);
    /**
     * Caps the vector length of all three rates together: full pitch plus full roll targets give
     * sqrt(58^2 + 86^2) ≈ 103.7 deg/s, which is scaled back to 102.
     */
    private static final double MAX_ANGULAR_RATE = Math.toRadians(102.0D);

    /**
     * Lift coefficient at zero angle of attack, so the wing still lifts in level flight.
     */
    private static final double ZERO_ANGLE_LIFT_COEFFICIENT = 0.276428571D;

    private LancetFlightPhysics() {
    }

    /**
     * Up or down directions have no heading, so they fall back to north. The drone is set 14.5
     * degrees nose-up, because publishOrientation maps positive pitch to a negative entity
     * x-rotation. Roll and all rates are zeroed.
     */
    public static void alignToLaunchRail(LancetEntity drone, Direction launchDirection) {
        Direction heading = launchDirection.m_122434_().m_122479_() ? launchDirection : Direction.NORTH;
        setAttitude(drone, heading.m_122435_(), 14.5D, 0.0D);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
    }

    /**
     * The rail is cleared before the attitude is set, and the drone is marked airborne and armed
     * so the next tick takes the powered path. The first control input is 0.93 and the rest are
     * zero. The motor starts at the pre-spool level instead of zero, and the initial velocity is
     * the rail direction times 1.24 blocks per tick.
     */
    public static void prepareRailLaunch(LancetEntity drone, Direction launchDirection) {
        Direction heading = launchDirection.m_122434_().m_122479_() ? launchDirection : Direction.NORTH;
        Vec3 velocity = DroneLaunchRailBlock.launchDirection(heading);
        drone.clearLaunchRail();
        alignToLaunchRail(drone, heading);
        drone.markAirborne();
        drone.setArmed(true);
        drone.setControlInputs(0.93F, 0.0F, 0.0F, 0.0F);
        drone.setMotorSpool(RAIL_PRE_SPOOL_TARGET);
        drone.m_20256_(velocity.m_82490_(RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK));
    }

    /**
     * The spool is updated first so that thrust and battery drain this tick use the new value. An
     * airborne drone without power still runs the full model with zero control authority and zero
     * thrust, so it glides instead of taking the unpowered fall.
     */
    public static void tick(LancetEntity drone) {
        updateMotor(drone);
        boolean powerAvailable = drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F;
        if (drone.isCrashed() || (!drone.isAirborne() && !powerAvailable)) {
            tickUnpowered(drone);
            return;
        }

        FlightQuaternion orientation = loadOrientation(drone);
        // Roll asymmetry and average wing authority come from four left and four right surfaces;
        // the rear stabilizers count both in these side averages and in stabilizerAuthority.
        double leftAuthority = average(
                partAuthority(drone, "front_wing_upper_left"),
                partAuthority(drone, "front_wing_lower_left"),
                partAuthority(drone, "rear_stabilizer_upper_left"),
                partAuthority(drone, "rear_stabilizer_lower_left")
        );
        double rightAuthority = average(
                partAuthority(drone, "front_wing_upper_right"),
                partAuthority(drone, "front_wing_lower_right"),
                partAuthority(drone, "rear_stabilizer_upper_right"),
                partAuthority(drone, "rear_stabilizer_lower_right")
        );
        double stabilizerAuthority = average(
                partAuthority(drone, "rear_stabilizer_upper_left"),
                partAuthority(drone, "rear_stabilizer_upper_right"),
                partAuthority(drone, "rear_stabilizer_lower_left"),
                partAuthority(drone, "rear_stabilizer_lower_right")
        );
        double flightController = partAuthority(drone, "flight_controller");
        // With everything intact this is 1.0. Stabilizers at 0.5 leave 0.28 + 0.36 = 0.64 of it.
        // Without power the factor of zero removes all commanded rates.
        double controlAuthority = Mth.m_14008_(
                DroneDamageSystemV2.controlAuthority(drone) * flightController * (0.28D + stabilizerAuthority * 0.72D),
                0.0D,
                1.25D
        ) * (powerAvailable ? 1.0D : 0.0D);
        double structuralAuthority = Mth.m_14008_(DroneDamageSystemV2.structuralAuthority(drone) * partAuthority(drone, "structure"), 0.0D, 1.0D);
        double wingAuthority = (leftAuthority + rightAuthority) * 0.5D;
        // Positive when the right side has more authority; this feeds the roll moment below.
        double asymmetricLift = rightAuthority - leftAuthority;

        Vec3 worldVelocity = finiteOrZero(drone.m_20184_());
        Vec3 bodyVelocity = orientation.rotateWorldToBody(worldVelocity);
        double forwardSpeed = Math.max(0.0D, bodyVelocity.f_82481_);
        double speed = worldVelocity.m_82553_();
        double angleOfAttack = FixedWingGlideMath.angleOfAttackRadians(bodyVelocity.f_82481_, bodyVelocity.f_82480_);
        // The 0.04 floor on the denominator keeps sideslip bounded when forward airspeed is near
        // zero or negative.
        double sideslip = Math.atan2(bodyVelocity.f_82479_, Math.max(0.04D, Math.abs(bodyVelocity.f_82481_)));

        // Stick inputs map to target body rates, with yaw negated, then scale by control
        // authority.
        Vec3 targetRates = new Vec3(
                drone.getPitchInput() * MAX_PITCH_RATE,
                -drone.getYawInput() * MAX_YAW_RATE,
                drone.getRollInput() * MAX_ROLL_RATE
        ).m_82490_(controlAuthority);

        Vec3 currentRates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond()
        );
        // Surfaces lose effect at low airspeed, and spool adds some back. Forward speed 0.44 with
        // spool 0.5 gives 0.5 + 0.175 = 0.675. The 0.18 floor keeps some response even when
        // stopped.
        double airflowAuthority = Mth.m_14008_(forwardSpeed / 0.88D + (powerAvailable ? drone.getMotorSpool() * 0.35D : 0.0D), 0.18D, 1.0D);

        // The target is reached asymptotically instead of immediately. A limit on the
        // resulting angular acceleration then models finite inertia and actuator slew.
        Vec3 commandedAcceleration = targetRates.m_82546_(currentRates).m_82490_(RATE_RESPONSE_PER_SECOND * airflowAuthority);

        // Weathervane moments from angle of attack and sideslip, rate damping on every axis,
        // and a roll moment from uneven left/right wing authority.
        Vec3 aerodynamicAcceleration = new Vec3(
                angleOfAttack * 1.58D * airflowAuthority * stabilizerAuthority - currentRates.f_82479_ * 0.48D,
                sideslip * 1.18D * airflowAuthority * stabilizerAuthority - currentRates.f_82480_ * 0.56D,
                -currentRates.f_82481_ * 0.34D + asymmetricLift * airflowAuthority * 2.15D
        );

        Vec3 angularAcceleration = clampLength(
                commandedAcceleration.m_82549_(aerodynamicAcceleration),
                MAX_ANGULAR_ACCELERATION
        );
        // Rates are stored on the entity so that next tick's damping and rate tracking start from
        // them.
        Vec3 newRates = clampLength(currentRates.m_82549_(angularAcceleration.m_82490_(DT)), MAX_ANGULAR_RATE);
        drone.setAngularRates(newRates.f_82479_, newRates.f_82480_, newRates.f_82481_);

        // Body velocity was measured with the previous attitude, but the forces below are rotated
        // out with this new one.
        orientation = orientation.integrateBodyRates(newRates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);

        double mass = LancetData.totalMassKilograms(drone.getFrameStack());
        double massScale = FixedWingGlideMath.massAccelerationScale(12.0D, mass, 0.48D, 1.00D);
        // At 0.1 rad angle of attack this is 0.276 + 0.242 = 0.518, before stall retention reduces
        // it beyond the stall angles passed in.
        double liftCoefficient = Mth.m_14008_(ZERO_ANGLE_LIFT_COEFFICIENT + angleOfAttack * 2.42D, -0.42D, 1.21D);
        liftCoefficient *= FixedWingGlideMath.stallLiftRetention(
                angleOfAttack,
                Math.toRadians(22.0D),
                Math.toRadians(34.0D),
                0.88D
        );
        // Thrust acts only along the body nose axis and only with power.
        double thrustAcceleration = powerAvailable
                ? drone.getMotorSpool() * 0.036D * massScale * propulsionAuthority(drone)
                : 0.0D;
        double aerodynamicForce = FixedWingGlideMath.wingFlowSpeedSquared(
                forwardSpeed,
                bodyVelocity.f_82480_
        ) * 0.056D * liftCoefficient * massScale * structuralAuthority * wingAuthority;

        // Drag on each body axis grows with speed. The forward axis has the smallest coefficients,
        // so motion along the nose is kept while sideways and vertical motion is damped hard.
        Vec3 dragAcceleration = new Vec3(
                -bodyVelocity.f_82479_ * (0.071D + speed * 0.032D),
                -bodyVelocity.f_82480_ * (0.024D + speed * 0.013D),
                -bodyVelocity.f_82481_ * (0.0047D + Math.abs(bodyVelocity.f_82481_) * 0.0035D)
        );

        FixedWingGlideMath.LiftDirection liftDirection = FixedWingGlideMath.liftDirection(
                forwardSpeed,
                bodyVelocity.f_82480_
        );
        Vec3 lift = BODY_UP.m_82490_(aerodynamicForce * liftDirection.bodyUp())
                .m_82549_(BODY_FORWARD.m_82490_(aerodynamicForce * liftDirection.bodyForward()));
        Vec3 localAcceleration = BODY_FORWARD.m_82490_(thrustAcceleration)
                .m_82549_(lift)
                .m_82549_(dragAcceleration);
        // Gravity of 0.043 blocks per tick per tick is added in world space after the body forces
        // are rotated out.
        Vec3 acceleration = orientation.rotateBodyToWorld(localAcceleration)
                .m_82520_(0.0D, -0.043D, 0.0D);

        // A non-finite result resets to zero before the speed envelope caps it against last tick's
        // speed.
        Vec3 velocity = finiteOrZero(worldVelocity.m_82549_(acceleration));
        velocity = applySpeedEnvelope(worldVelocity, velocity);
        Vec3 preMoveVelocity = velocity;
        // The bounds before and after the move form the swept volume checked for contact
        // detonation.
        AABB preMoveBounds = drone.m_20191_();
        drone.m_20256_(velocity);
        drone.f_19812_ = true;
        drone.m_6478_(MoverType.SELF, velocity);
        AABB postMoveBounds = drone.m_20191_();
        // Impact handling gets the velocity from before collision trimmed it. If that removes or
        // embeds the drone, the detonation check and battery drain are skipped.
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(preMoveVelocity);
            if (drone.m_213877_() || drone.isImpactEmbedded()) {
                return;
            }
        }
        if (drone.trySweptEntityContactDetonation(preMoveBounds, postMoveBounds, preMoveVelocity)) {
            return;
        }
        // Residual damping of 0.2% per tick, applied to whatever velocity survived the move.
        drone.m_20256_(finiteOrZero(drone.m_20184_().m_82490_(0.998D)));
        if (powerAvailable) {
            drainBattery(drone, mass);
        }
    }

    /**
     * Used for crashed drones and for grounded drones without power. Rates decay 12% per tick, so
     * about 0.88^20 ≈ 8% remains after 20 ticks. An embedded drone only has its velocity zeroed
     * and keeps its attitude.
     */
    private static void tickUnpowered(LancetEntity drone) {
        // Angular rates bleed off over a short, deterministic time.
        Vec3 rates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond()
        ).m_82490_(0.88D);
        drone.setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);
        if (drone.isImpactEmbedded()) {
            drone.m_20256_(Vec3.f_82478_);
            return;
        }
        FlightQuaternion orientation = loadOrientation(drone).integrateBodyRates(rates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);
        Vec3 velocity = finiteOrZero(drone.m_20184_());
        // Falls with slightly stronger gravity than powered flight and 1.5% drag per tick, still
        // capped by the speed envelope.
        velocity = applySpeedEnvelope(
                velocity,
                finiteOrZero(velocity.m_82520_(0.0D, -0.045D, 0.0D).m_82490_(0.985D))
        );
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(velocity);
        }
    }

    /**
     * Runs the motor while the drone sits on the rail. From rest the spool climbs 0.025 per tick
     * and reaches the 0.74 target in 30 ticks; it winds down faster, at 0.055. The battery drains
     * whenever the spool is above 0.01, even while winding down to zero.
     */
    public static void tickMountedMotor(LancetEntity drone, boolean active) {
        double powerCondition = propulsionAuthority(drone);
        float target = active && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F ? (float) (RAIL_PRE_SPOOL_TARGET * powerCondition) : 0.0F;
        float rate = target > drone.getMotorSpool() ? 0.025F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), target, rate));
        if (drone.getMotorSpool() > 0.01F && drone.getBatteryFraction() > 0.0F) {
            drainBattery(drone, LancetData.totalMassKilograms(drone.getFrameStack()));
        }
    }

    /**
     * The spool tracks throttle times propulsion authority, rising at most 0.035 per tick and
     * falling 0.055, so thrust lags throttle changes. Disarmed, crashed or empty drones spool down
     * to zero.
     */
    private static void updateMotor(LancetEntity drone) {
        double powerCondition = propulsionAuthority(drone);
        float desired = drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F
                ? (float) (drone.getThrottleInput() * powerCondition)
                : 0.0F;
        float rate = desired > drone.getMotorSpool() ? 0.035F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), desired, rate));
    }

    /**
     * A product of five part authorities, so a loss in any one of them scales the spool target and
     * hence thrust.
     */
    private static double propulsionAuthority(LancetEntity drone) {
        return partAuthority(drone, "structure")
                * partAuthority(drone, "motor")
                * partAuthority(drone, "propeller")
                * partAuthority(drone, "battery")
                * partAuthority(drone, "flight_controller");
    }

    /**
     * Energy per tick is watts times 1/20 s divided by 3600 s per Wh, which is watts / 72000. At
     * full spool and 12 kg the draw is 32 + 610 = 642 W, about 0.0089 Wh per tick, so 300 Wh would
     * last roughly 33,600 ticks. The mass factor is clamped to 0.75..1.10, and 32 W is drawn even
     * at zero spool.
     */
    private static void drainBattery(LancetEntity drone, double mass) {
        double throttle = drone.getMotorSpool();
        double powerWatts = 32.0D + 610.0D * throttle * throttle * Mth.m_14008_(mass / 12.0D, 0.75D, 1.10D);
        drone.setBatteryWattHours(drone.getBatteryWattHours() - powerWatts / 72_000.0D);
    }

    private static void setAttitude(LancetEntity drone, double heading, double pitch, double roll) {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(heading, pitch, roll);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);
    }

    /**
     * Without a stored quaternion, the attitude is rebuilt from the entity's yaw, negated
     * x-rotation and roll, so nose-up pitch is positive.
     */
    private static FlightQuaternion loadOrientation(LancetEntity drone) {
        CompoundTag data = drone.getPersistentData();
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                drone.m_146908_(),
                -drone.m_146909_(),
                drone.getRollDegrees()
        );
        return data.m_128441_(ORIENTATION_TAG)
                ? FlightQuaternion.load(data.m_128469_(ORIENTATION_TAG), fallback)
                : fallback;
    }

    /**
     * Each call writes a fresh tag holding the version number and the quaternion's own fields,
     * replacing the previous one.
     */
    private static void saveOrientation(LancetEntity drone, FlightQuaternion orientation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", ORIENTATION_VERSION);
        orientation.save(tag);
        drone.getPersistentData().m_128365_(ORIENTATION_TAG, tag);
    }

    /**
     * Entity yaw, pitch and roll are derived from the quaternion. Pitch is clamped to ±89 degrees
     * only on the entity; the stored quaternion keeps the full attitude.
     */
    private static void publishOrientation(LancetEntity drone, FlightQuaternion orientation) {
        double visualPitch = Mth.m_14008_(orientation.pitchDegrees(), -89.0D, 89.0D);
        drone.m_146922_((float) orientation.headingDegrees());
        drone.m_146926_((float) -visualPitch);
        drone.setRollDegrees((float) orientation.rollDegrees());
    }

    /**
     * Non-finite input becomes zero. A vector longer than maxLength is rescaled to that length and
     * keeps its direction.
     */
    private static Vec3 clampLength(Vec3 vector, double maxLength) {
        if (!Double.isFinite(vector.m_82556_())) {
            return Vec3.f_82478_;
        }
        double maxSquared = maxLength * maxLength;
        return vector.m_82556_() > maxSquared ? vector.m_82541_().m_82490_(maxLength) : vector;
    }

    private static Vec3 applySpeedEnvelope(Vec3 previousVelocity, Vec3 velocity) {
        // Normal flight cannot exceed the dive cap, and level flight cannot exceed
        // about 110 km/h. A steep descent can reach, but not exceed, the dive cap;
        // excess speed is bled off at a bounded, deterministic rate.
        velocity = finiteOrZero(velocity);
        // Speeds at or below 1e-9 collapse to zero. Otherwise the vector is scaled uniformly, so
        // only its magnitude changes.
        previousVelocity = finiteOrZero(previousVelocity);
        double speed = velocity.m_82553_();
        if (speed <= 1.0e-9D) {
            return Vec3.f_82478_;
        }

        double maximum = LancetSpeedEnvelopeMath.permittedSpeedBlocksPerTick(
                previousVelocity.m_82553_(),
                velocity.f_82480_,
                speed
        );
        return speed > maximum ? velocity.m_82490_(maximum / speed) : velocity;
    }

    private static Vec3 finiteOrZero(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_)
                ? vector
                : Vec3.f_82478_;
    }

    private static double partAuthority(LancetEntity drone, String partId) {
        return DroneBreakablePartsRuntime.authority(drone, partId, 0.10D);
    }

    /**
     * An empty list returns 1.0, meaning full authority.
     */
    private static double average(double... values) {
        if (values.length == 0) {
            return 1.0D;
        }
        double total = 0.0D;
        for (double value : values) {
            total += value;
        }
        return total / values.length;
    }

    /**
     * Moves current toward target by at most maxStep without overshooting: approach(0.70, 0.74,
     * 0.025) gives 0.725, then 0.74.
     */
    private static float approach(float current, float target, float maxStep) {
        if (current < target) {
            return Math.min(target, current + maxStep);
        }
        return Math.max(target, current - maxStep);
    }
}
