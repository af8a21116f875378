/*
 * Advances a quadcopter drone by one tick. Motor commands are mixed from pilot inputs, capped by
 * damage to each rotor and spooled toward, then turned into thrust that drives battery drain,
 * attitude and motion in that order. Attitude is kept between ticks as a quaternion in the
 * entity's persistent data and republished each tick as heading, pitch and roll chosen to stay
 * continuous. The linear step moves the entity and then tries the proximity fuse, battery fire and
 * contact detonation, stopping at the first that fires. If none fires, it applies crash damage,
 * ground friction and self-levelling.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsRadioProximityFuse;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WildHornetsFlightPhysics {
    /**
     * This is the fraction of last tick's pitch and roll rate kept each tick. Yaw keeps its own
     * 0.88 factor.
     */
    private static final double ANGULAR_DAMPING = 0.840D;
    private static final double PITCH_ROLL_ACCELERATION = 2.70D;
    private static final double YAW_ACCELERATION = 1.35D;
    /**
     * Impact speed, in blocks per tick, above which a collision deals crash damage.
     */
    private static final double CRASH_SPEED = 0.72D;
    private static final String ATTITUDE_TAG = "WildHornets6DofAttitude";
    /**
     * A stored attitude with any other version is ignored and rebuilt from the entity's Euler
     * angles.
     */
    private static final int ATTITUDE_VERSION = 1;
    /**
     * When the forward vector's horizontal length falls below this, the nose counts as vertical
     * and heading is undefined.
     */
    private static final double EULER_SINGULARITY_COSINE = 1.0E-6D;

    private WildHornetsFlightPhysics() {
    }

    public static void tick(WildHornetsEntity drone) {
        ItemStack frame = drone.getFrameStack();
        // Without a frame, or when not flight-ready, the drone is forced disarmed. The mixer then
        // receives all-zero commands and the motors spool down.
        if (frame.m_41619_() || !drone.isFlightReady()) {
            drone.setArmed(false);
        }

        WildHornetsMotorMixer.MotorCommands target = drone.isArmed()
                ? WildHornetsMotorMixer.mix(drone.getThrottleInput(), drone.getPitchInput(), drone.getRollInput(), drone.getYawInput())
                : WildHornetsMotorMixer.mix(0.0D, 0.0D, 0.0D, 0.0D);

        // Maximum change of each motor spool per tick.
        double response = WildHornetsLoadout.motorResponsePerTick(frame);
        // Each target command is multiplied by its rotor's authority, so damage to a rotor's parts
        // scales that rotor's output.
        double frontLeftAuthority = rotorAuthority(
                drone,
                DronePhysicalPart.ARM_FRONT_LEFT,
                DronePhysicalPart.MOTOR_FRONT_LEFT,
                DronePhysicalPart.PROPELLER_FRONT_LEFT
        );
        double frontRightAuthority = rotorAuthority(
                drone,
                DronePhysicalPart.ARM_FRONT_RIGHT,
                DronePhysicalPart.MOTOR_FRONT_RIGHT,
                DronePhysicalPart.PROPELLER_FRONT_RIGHT
        );
        double rearLeftAuthority = rotorAuthority(
                drone,
                DronePhysicalPart.ARM_REAR_LEFT,
                DronePhysicalPart.MOTOR_REAR_LEFT,
                DronePhysicalPart.PROPELLER_REAR_LEFT
        );
        double rearRightAuthority = rotorAuthority(
                drone,
                DronePhysicalPart.ARM_REAR_RIGHT,
                DronePhysicalPart.MOTOR_REAR_RIGHT,
                DronePhysicalPart.PROPELLER_REAR_RIGHT
        );
        float frontLeft = approach(drone.getMotorFrontLeft(), target.frontLeft() * frontLeftAuthority, response);
        float frontRight = approach(drone.getMotorFrontRight(), target.frontRight() * frontRightAuthority, response);
        float rearLeft = approach(drone.getMotorRearLeft(), target.rearLeft() * rearLeftAuthority, response);
        float rearRight = approach(drone.getMotorRearRight(), target.rearRight() * rearRightAuthority, response);
        drone.setMotorSpools(frontLeft, frontRight, rearLeft, rearRight);

        // Scales thrust from 0.84 at a battery fraction of 0 up to 1.0 at a fraction of 1. It uses
        // the charge from before this tick's drain.
        double batteryFactor = 0.84D + 0.16D * drone.getBatteryFraction();
        double thrustFrontLeft = thrust(frame, WildHornetsComponentSlot.MOTOR_FRONT_LEFT, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT, frontLeft, batteryFactor);
        double thrustFrontRight = thrust(frame, WildHornetsComponentSlot.MOTOR_FRONT_RIGHT, WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT, frontRight, batteryFactor);
        double thrustRearLeft = thrust(frame, WildHornetsComponentSlot.MOTOR_REAR_LEFT, WildHornetsComponentSlot.PROPELLER_REAR_LEFT, rearLeft, batteryFactor);
        double thrustRearRight = thrust(frame, WildHornetsComponentSlot.MOTOR_REAR_RIGHT, WildHornetsComponentSlot.PROPELLER_REAR_RIGHT, rearRight, batteryFactor);
        // For Khizhak13 drones the mass drops as fiber is released, which raises thrust-to-weight.
        double flightMassGrams = totalMassGrams(drone, frame);
        double angularResponseMultiplier = angularResponseMultiplier(drone, frame);

        // Orientation must be updated before the linear step, which uses the new body up axis as
        // the thrust direction.
        updateBattery(drone, frame, frontLeft, frontRight, rearLeft, rearRight);
        FlightQuaternion orientation = updateAngularDynamics(
                drone,
                thrustFrontLeft,
                thrustFrontRight,
                thrustRearLeft,
                thrustRearRight,
                angularResponseMultiplier
        );
        updateLinearDynamics(
                drone,
                orientation,
                thrustFrontLeft + thrustFrontRight + thrustRearLeft + thrustRearRight,
                flightMassGrams,
                WildHornetsLoadout.maximumHorizontalSpeedMetersPerSecond(frame)
        );
    }

    private static double totalMassGrams(WildHornetsEntity drone, ItemStack frame) {
        // The floor of 1 gram keeps the thrust-to-weight division finite.
        return Math.max(
                1.0D,
                WildHornetsLoadout.totalMassGrams(frame)
                        - (drone instanceof Khizhak13Entity fiber ? fiber.releasedFiberMassGrams() : 0.0D)
        );
    }

    private static double angularResponseMultiplier(WildHornetsEntity drone, ItemStack frame) {
        return 1.0D;
    }

    private static FlightQuaternion updateAngularDynamics(
            WildHornetsEntity drone,
            double frontLeft,
            double frontRight,
            double rearLeft,
            double rearRight,
            double angularResponseMultiplier
    ) {
        // Entity pitch is passed negated, and publishOrientation negates it back.
        FlightQuaternion orientation = loadOrientation(drone);
        // current is taken from the stored quaternion with the entity's own angles as reference.
        // next is then extracted relative to current, so angles move continuously instead of
        // jumping between equivalent sets.
        AttitudeAngles current = extractContinuousAngles(
                orientation,
                drone.m_146908_(),
                -drone.m_146909_(),
                drone.getRollDegrees()
        );
        // Imbalances are divided by total thrust, at least 1 gram, so torque follows the thrust
        // split rather than the throttle level.
        double total = Math.max(1.0D, frontLeft + frontRight + rearLeft + rearRight);
        double front = frontLeft + frontRight;
        double rear = rearLeft + rearRight;
        double left = frontLeft + rearLeft;
        double right = frontRight + rearRight;
        // Diagonal pairs produce yaw: front-right plus rear-left against front-left plus
        // rear-right.
        double clockwise = frontRight + rearLeft;
        double counterClockwise = frontLeft + rearRight;

        double response = Mth.m_14008_(angularResponseMultiplier, 1.0D, 1.30D);
        double throttleAuthority = WildHornetsMotorMixer.controlAuthorityScale(drone.getThrottleInput());
        // Each rate decays and then gains the imbalance term. For example, front rotors at 100+100
        // g and rear rotors at 150+150 g add (300−200)/500 × 2.70 = 0.54 degrees per tick, scaled
        // by response and throttle authority.
        double pitchRate = drone.getAngularPitchDegreesPerTick() * ANGULAR_DAMPING + (rear - front) / total * PITCH_ROLL_ACCELERATION * response * throttleAuthority;
        double rollRate = drone.getAngularRollDegreesPerTick() * ANGULAR_DAMPING + (right - left) / total * PITCH_ROLL_ACCELERATION * response * throttleAuthority;
        double yawRate = drone.getAngularYawDegreesPerTick() * 0.880D + (clockwise - counterClockwise) / total * YAW_ACCELERATION * response * throttleAuthority;
        double limit = WildHornetsLoadout.angularRateLimitDegreesPerTick(drone.getFrameStack());
        pitchRate = Mth.m_14008_(pitchRate, -limit, limit);
        rollRate = Mth.m_14008_(rollRate, -limit, limit);
        // Yaw is capped at 65% of the frame's pitch and roll limit.
        yawRate = Mth.m_14008_(yawRate, -limit * 0.65D, limit * 0.65D);
        // A disarmed drone resting on the ground has its rates cut to 55% each tick, so it
        // settles.
        if (!drone.isArmed() && drone.m_20096_()) {
            pitchRate *= 0.55D;
            rollRate *= 0.55D;
            yawRate *= 0.55D;
        }
        drone.setAngularVelocity(pitchRate, yawRate, rollRate);

        // Rates in degrees per tick become radians about the body axes, with yaw entering the body
        // y component negated. Integration then uses a step of one tick.
        Vec3 bodyAngularVelocity = new Vec3(
                Math.toRadians(pitchRate),
                Math.toRadians(-yawRate),
                Math.toRadians(rollRate)
        );
        orientation = orientation.integrateBodyRates(bodyAngularVelocity, 1.0D);
        AttitudeAngles next = extractContinuousAngles(
                orientation,
                current.headingDegrees(),
                current.pitchDegrees(),
                current.rollDegrees()
        );
        // The published angles and the saved quaternion come from the same integrated orientation.
        // Next tick, loadOrientation reads the quaternion back when its version matches and
        // otherwise rebuilds from the angles.
        publishOrientation(drone, next);
        saveOrientation(drone, orientation);
        return orientation;
    }

    private static void updateLinearDynamics(
            WildHornetsEntity drone,
            FlightQuaternion orientation,
            double totalThrustGrams,
            double massGrams,
            double maximumSpeedMetersPerSecond
    ) {
        // Thrust and mass are both in grams, so the ratio has no unit. A ratio of 1.0 with the up
        // axis vertical exactly cancels gravity in the linear step.
        double thrustToWeight = totalThrustGrams / Math.max(1.0D, massGrams);
        Vec3 localUp = orientation.rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 velocity = WildHornetsLinearDynamics.step(
                drone.m_20184_(),
                localUp,
                thrustToWeight,
                maximumSpeedMetersPerSecond,
                drone instanceof Khizhak13Entity
        );
        // Impact speed is the speed after the flight step, taken before the move can trim it
        // against blocks.
        double impactSpeed = velocity.m_82553_();
        // Position and bounds are captured before the move, so the fuse and contact checks can
        // test the whole path covered this tick.
        net.minecraft.world.phys.Vec3 previousPosition = drone.m_20182_();
        net.minecraft.world.phys.AABB entityContactStartBounds = drone.m_20191_();
        drone.setPreviousImpactSpeed(impactSpeed);
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;
        net.minecraft.world.phys.AABB entityContactEndBounds = drone.m_20191_();
        if (!drone.m_20096_()) {
            drone.markAirborne();
        }
        // Any detonation ends the tick and skips crash damage and ground handling.
        if (WildHornetsRadioProximityFuse.tryDetonate(drone, previousPosition, drone.m_20182_())) {
            return;
        }
        if (drone.tryBatteryFireImpactDetonation(impactSpeed)) {
            return;
        }
        if (drone.tryContactDetonation(impactSpeed, entityContactStartBounds, entityContactEndBounds)) {
            return;
        }
        // Damage applies only while not yet crashed. For example, a speed of 1.0 exceeds 0.72 by
        // 0.28 and removes 0.28 × 58 = 16.24 health. Above 1.15 the drone crashes regardless of
        // remaining health.
        if ((drone.f_19862_ || drone.f_19863_) && impactSpeed > CRASH_SPEED && !drone.isCrashed()) {
            DronePhysicalDamageSystem.applyImpactDamage(drone, impactSpeed, drone.f_19863_ || drone.m_20096_());
            double excess = impactSpeed - CRASH_SPEED;
            drone.setHealthValue(drone.getHealthValue() - (float) (excess * 58.0D));
            if (impactSpeed > 1.15D || drone.getHealthValue() <= 0.0F) {
                drone.setCrashed(true);
            }
        }
        // On landing, downward motion is zeroed and horizontal motion keeps 72% per tick as ground
        // friction.
        if (drone.m_20096_() && drone.m_20184_().f_82480_ < 0.0D) {
            drone.m_20334_(drone.m_20184_().f_82479_ * 0.72D, 0.0D, drone.m_20184_().f_82481_ * 0.72D);
            if (!drone.isArmed()) {
                drone.m_146926_(approachAngle(drone.m_146909_(), 0.0F, 2.0F));
                drone.setRollDegrees(approachAngle(drone.getRollDegrees(), 0.0F, 2.0F));
                // The stored quaternion is rebuilt from the levelled angles. Otherwise
                // loadOrientation would restore the unlevelled attitude next tick.
                saveOrientation(drone, FlightQuaternion.fromAircraftEulerDegrees(
                        drone.m_146908_(),
                        -drone.m_146909_(),
                        drone.getRollDegrees()
                ));
            }
        }
    }

    private static void updateBattery(
            WildHornetsEntity drone,
            ItemStack frame,
            float frontLeft,
            float frontRight,
            float rearLeft,
            float rearRight
    ) {
        // A disarmed drone draws no battery power.
        if (!drone.isArmed()) {
            return;
        }
        // Power grows with the cube of each spool and is averaged over the four motors. For
        // example, a 400 W maximum with every spool at 0.5 gives 0.125 × 400 = 50 W, plus the 10 W
        // base load.
        double normalizedPower = cubic(frontLeft)
                + cubic(frontRight)
                + cubic(rearLeft)
                + cubic(rearRight);
        normalizedPower *= 0.25D;
        double watts = WildHornetsLoadout.maximumElectricalPowerWatts(frame) * normalizedPower;
        watts += 10.0D;
        // 72000 is the number of ticks in an hour at 20 ticks per second. So 60 W drains 60/72000
        // ≈ 0.00083 Wh per tick before the balance multiplier.
        double wattHoursPerTick = (watts / 72000.0D) * DroneBalance.batteryDrainMultiplier();
        drone.setBatteryWattHours(drone.getBatteryWattHours() - wattHoursPerTick);
    }

    private static double thrust(
            ItemStack frame,
            WildHornetsComponentSlot motor,
            WildHornetsComponentSlot propeller,
            float spool,
            double batteryFactor
    ) {
        double maximum = WildHornetsLoadout.motorMaximumThrustGrams(frame, motor, propeller);
        // Thrust grows with the square of the spool, so an 800 g rotor at spool 0.5 and full
        // battery gives 200 g.
        return maximum * spool * spool * batteryFactor;
    }

    private static double rotorAuthority(
            WildHornetsEntity drone,
            DronePhysicalPart arm,
            DronePhysicalPart motor,
            DronePhysicalPart propeller
    ) {
        // Damage to the shared battery or flight controller scales all four rotors together.
        return DronePhysicalDamageSystem.rotorAuthority(drone, arm, motor, propeller)
                * DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.BATTERY,
                DronePhysicalPart.FLIGHT_CONTROLLER
        );
    }

    private static FlightQuaternion loadOrientation(WildHornetsEntity drone) {
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                drone.m_146908_(),
                -drone.m_146909_(),
                drone.getRollDegrees()
        );
        // A missing tag reads as an empty compound whose Version is 0, so a drone with no saved
        // attitude falls back to its Euler angles.
        CompoundTag tag = drone.getPersistentData().m_128469_(ATTITUDE_TAG);
        if (tag.m_128451_("Version") != ATTITUDE_VERSION) {
            return fallback;
        }
        return FlightQuaternion.load(tag, fallback);
    }

    private static void saveOrientation(WildHornetsEntity drone, FlightQuaternion orientation) {
        // The whole compound is replaced on each save, and the version is written so
        // loadOrientation accepts it.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", ATTITUDE_VERSION);
        orientation.save(tag);
        drone.getPersistentData().m_128365_(ATTITUDE_TAG, tag);
    }

    private static void publishOrientation(WildHornetsEntity drone, AttitudeAngles angles) {
        // Heading and pitch are wrapped into [-180, 180) again before being set on the entity.
        drone.m_146922_((float) wrapDegrees(angles.headingDegrees()));
        drone.m_146926_((float) wrapDegrees(-angles.pitchDegrees()));
        drone.setRollDegrees((float) angles.rollDegrees());
    }

    /**
     * Converts an orientation into heading, pitch and roll. Among equivalent angle sets it picks
     * the one nearest the reference angles, so values do not flip between ticks.
     */
    private static AttitudeAngles extractContinuousAngles(
            FlightQuaternion orientation,
            double referenceHeading,
            double referencePitch,
            double referenceRoll
    ) {
        // Body +Z is forward, +X is the axis named left and +Y is up.
        Vec3 forward = orientation.rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 left = orientation.rotateBodyToWorld(new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = orientation.rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        // The clamp keeps rounding from pushing the asin argument past ±1.
        double primaryPitch = Math.toDegrees(Math.asin(Mth.m_14008_(forward.f_82480_, -1.0D, 1.0D)));
        double cosinePitch = Math.hypot(forward.f_82479_, forward.f_82481_);
        if (cosinePitch < EULER_SINGULARITY_COSINE) {
            // Pointing straight up or down, heading and roll are not separable:
            // keep the reference heading and express the remaining twist as roll.
            double heading = wrapDegrees(referenceHeading);
            // In the vertical case roll is measured from the heading to the horizontal direction
            // of the left axis. The sign flips between nose up and nose down.
            double longitudinalTwist = Math.toDegrees(Math.atan2(left.f_82481_, left.f_82479_));
            double roll = primaryPitch >= 0.0D
                    ? heading - longitudinalTwist
                    : longitudinalTwist - heading;
            return new AttitudeAngles(
                    heading,
                    wrapDegrees(unwrapNear(primaryPitch, referencePitch)),
                    wrapDegrees(roll)
            );
        }

        // Forward along +Z gives heading 0, and forward along −X gives 90.
        double primaryHeading = Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        // Roll comes from the heights of the left and up axes.
        double primaryRoll = Math.toDegrees(Math.atan2(left.f_82480_, up.f_82480_));
        AttitudeAngles primary = normalizeCandidate(
                primaryHeading,
                primaryPitch,
                primaryRoll,
                referenceHeading,
                referencePitch,
                referenceRoll
        );

        // This is the exact equivalent world orientation using the other branch
        // of the inverse trigonometric functions. It is selected only when it is
        // closer to the call-frame reference in human attitude coordinates.
        double alternatePitch = primaryPitch >= 0.0D ? 180.0D - primaryPitch : -180.0D - primaryPitch;
        // For example, primary pitch 80 maps to 100 and −80 maps to −100, with heading and roll
        // turned by 180.
        AttitudeAngles alternate = normalizeCandidate(
                primaryHeading + 180.0D,
                alternatePitch,
                primaryRoll + 180.0D,
                referenceHeading,
                referencePitch,
                referenceRoll
        );

        // Ties keep the primary set, and pitch error weighs 1.35 times as much as heading or roll
        // error.
        return attitudeDistanceSquared(primary, referenceHeading, referencePitch, referenceRoll)
                <= attitudeDistanceSquared(alternate, referenceHeading, referencePitch, referenceRoll)
                ? primary
                : alternate;
    }

    private static AttitudeAngles normalizeCandidate(
            double heading,
            double pitch,
            double roll,
            double referenceHeading,
            double referencePitch,
            double referenceRoll
    ) {
        return new AttitudeAngles(
                wrapDegrees(unwrapNear(heading, referenceHeading)),
                wrapDegrees(unwrapNear(pitch, referencePitch)),
                wrapDegrees(unwrapNear(roll, referenceRoll))
        );
    }

    private static double attitudeDistanceSquared(
            AttitudeAngles candidate,
            double referenceHeading,
            double referencePitch,
            double referenceRoll
    ) {
        double headingError = wrapDegrees(candidate.headingDegrees() - referenceHeading);
        double pitchError = wrapDegrees(candidate.pitchDegrees() - referencePitch);
        double rollError = wrapDegrees(candidate.rollDegrees() - referenceRoll);
        return headingError * headingError
                + pitchError * pitchError * 1.35D
                + rollError * rollError;
    }

    /**
     * Shifts value by a multiple of 360 to lie within half a turn of reference. For example, 179
     * near −179 gives −181.
     */
    private static double unwrapNear(double value, double reference) {
        return reference + wrapDegrees(value - reference);
    }

    /**
     * Java's % keeps the dividend's sign, so two corrections bring the result into [-180, 180).
     * For example, 540 gives 180 and then −180, and −190 gives 170.
     */
    private static double wrapDegrees(double value) {
        value %= 360.0D;
        if (value >= 180.0D) {
            value -= 360.0D;
        }
        if (value < -180.0D) {
            value += 360.0D;
        }
        return value;
    }

    /**
     * Lands exactly on the target once it is within one step. For example, 0.2 moving toward 0.8
     * with step 0.1 gives 0.3.
     */
    private static float approach(float current, double target, double maximumDelta) {
        double difference = target - current;
        if (Math.abs(difference) <= maximumDelta) {
            return (float) target;
        }
        return (float) (current + Math.copySign(maximumDelta, difference));
    }

    /**
     * Uses the wrapped shortest difference, so 350 moving toward 0 by 2 becomes 352. The returned
     * angle is not wrapped.
     */
    private static float approachAngle(float current, float target, float maximumDelta) {
        float difference = Mth.m_14177_(target - current);
        return current + Mth.m_14036_(difference, -maximumDelta, maximumDelta);
    }

    private static double cubic(double value) {
        return value * value * value;
    }

    /**
     * The angles are in degrees, with pitch as the negated entity pitch.
     */
    private record AttitudeAngles(double headingDegrees, double pitchDegrees, double rollDegrees) {
    }
}
