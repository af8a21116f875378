/*
 * Advances one P1-SUN drone by one tick: tick spools the four motors toward the mixed stick
 * commands, drains the battery, turns the attitude, then moves the airframe and resolves any
 * collision. updateAngularDynamics loads the attitude quaternion from the entity's persistent data
 * and integrates body rates. It writes the quaternion back and publishes continuous Euler angles
 * to the entity. updateLinearDynamics takes that quaternion to place thrust and lift. The order
 * matters: spools are set first, so the angular step and the linear step both read this tick's
 * average spool, and the linear step uses the orientation just computed rather than reloading it.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Quaternion-based 6-DoF flight model for the P1-SUN drone.
 *
 * <p>Each tick the motors spool toward the stick commands, the attitude quaternion integrates the
 * body angular rates, and the airframe is moved by nose thrust, support lift, gravity and drag.
 * Frame mass, part damage and battery charge scale the available thrust and control authority.</p>
 */
public final class P1SunFlightPhysics {
    public static final double MAXIMUM_SPEED_KMH = 310.0;

    /**
     * 310 km/h is 86.11 m/s; at 20 ticks per second and one metre per block that is 4.3056 blocks
     * per tick, the same value as the literal speed limit used in updateLinearDynamics.
     */
    public static final double MAXIMUM_SPEED_METERS_PER_SECOND =
        MAXIMUM_SPEED_KMH * 1000.0 / 3600.0;

    public static final double BATTERY_CAPACITY_WH = 520.0;

    /**
     * Power drawn at full spool by updateBattery, which scales it by spool cubed.
     */
    public static final double MAXIMUM_ELECTRICAL_POWER_WATTS = 14000.0;

    public static final double CONTROL_RANGE_BLOCKS = 33_000.0;

    public static final double VIDEO_RANGE_BLOCKS = 23_000.0;

    /**
     * Minecraft pitch the disarmed drone settles to while resting on the ground.
     */
    public static final float GROUND_TAILSITTER_PITCH_DEGREES = -90.0F;

    /**
     * Key in the entity's persistent data under which the attitude quaternion survives between
     * ticks.
     */
    private static final String ATTITUDE_TAG = "P1Sun6DofAttitude";
    /**
     * loadOrientation ignores a stored tag whose version differs and rebuilds the attitude from
     * the entity's Euler angles instead.
     */
    private static final int ATTITUDE_VERSION = 1;
    /**
     * If the nose's horizontal length falls below this, heading is treated as undefined.
     */
    private static final double EULER_SINGULARITY_COSINE = 1.0E-6;

    private static final double GRAVITY_PER_TICK = 0.08;

    /**
     * Largest change of a motor spool per tick; a spool needs 14 ticks to go from 0 to 1.
     */
    private static final double MOTOR_RESPONSE = 0.075;
    /**
     * Nose thrust at full spool, full battery and reference mass is twice gravity.
     */
    private static final double MAX_FORWARD_ACCELERATION = GRAVITY_PER_TICK * 2.0;
    private static final double GROUND_LAUNCH_EXTRA_ACCELERATION = 0.010;
    private static final double GROUND_LAUNCH_MINIMUM_CLIMB_SPEED = 0.035;
    private static final double VERTICAL_LAUNCH_MAX_TILT_DEGREES = 16.0;

    private static final double BASE_DRAG = 0.0035;
    private static final double HIGH_SPEED_DRAG = 0.030;
    private static final double VERTICAL_DRAG = 0.010;
    private static final double BASE_CROSS_FLOW_DAMPING = 0.010;
    private static final double HIGH_SPEED_CROSS_FLOW_DAMPING = 0.032;
    private static final double ANGULAR_DAMPING = 0.80;

    /**
     * Rate gained per tick at full stick and full authority, in degrees per tick.
     */
    private static final double PITCH_ACCELERATION = 3.90;
    private static final double YAW_ACCELERATION = 3.40;
    private static final double ROLL_ACCELERATION = 4.80;

    /**
     * Impact speed in blocks per tick above which a collision crashes the drone.
     */
    private static final double CRASH_SPEED = 0.92;

    private P1SunFlightPhysics() {
    }

    /**
     * Runs the four stages in a fixed order; an embedded drone skips all of them, including
     * battery drain.
     */
    public static void tick(P1SunEntity drone) {
        if (drone.isImpactEmbedded()) {
            drone.setMotorSpools(0.0F, 0.0F, 0.0F, 0.0F);
            drone.m_20256_(Vec3.f_82478_);
            return;
        }

        // An unready drone is disarmed but still simulated, so it keeps falling and colliding.
        if (!drone.isFlightReady()) {
            drone.setMotorsArmed(false);
        }

        updateMotorSpools(drone);
        updateBattery(drone);

        FlightQuaternion orientation = updateAngularDynamics(drone);
        updateLinearDynamics(drone, orientation);
    }

    /**
     * Rotates a world direction into the body frame using the stored attitude, without advancing
     * it; null or near-zero input yields the zero vector and other input is normalised first.
     */
    public static Vec3 worldDirectionToBody(P1SunEntity drone, Vec3 worldDirection) {
        if (drone == null || worldDirection == null || worldDirection.m_82556_() < 1.0E-12) {
            return Vec3.f_82478_;
        }

        return loadOrientation(drone).rotateWorldToBody(worldDirection.m_82541_());
    }

    /**
     * Mixes throttle with scaled pitch, roll and yaw into four per-motor targets, each clamped to
     * 0..1 and then scaled by that rotor's damage authority. Example: throttle 0.5 and full pitch
     * input give front targets 0.39 and rear targets 0.61 before authority.
     */
    private static void updateMotorSpools(P1SunEntity drone) {
        double armedThrottle = drone.isMotorsArmed() ? drone.getThrottleInput() : 0.0;
        double pitch = drone.getPitchInput() * 0.11;
        double roll = drone.getRollInput() * 0.10;
        double yaw = drone.getYawInput() * 0.08;

        double frontLeftAuthority = rotorAuthority(
            drone,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT
        );
        double frontRightAuthority = rotorAuthority(
            drone,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT
        );
        double rearLeftAuthority = rotorAuthority(
            drone,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_LEFT
        );
        double rearRightAuthority = rotorAuthority(
            drone,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT
        );

        // Each spool moves at most MOTOR_RESPONSE per tick toward its target rather than jumping.
        float frontLeft = approach(
            drone.getMotorFrontLeft(),
            Mth.m_14008_(armedThrottle - pitch + roll - yaw, 0.0, 1.0) * frontLeftAuthority,
            MOTOR_RESPONSE
        );
        float frontRight = approach(
            drone.getMotorFrontRight(),
            Mth.m_14008_(armedThrottle - pitch - roll + yaw, 0.0, 1.0) * frontRightAuthority,
            MOTOR_RESPONSE
        );
        float rearLeft = approach(
            drone.getMotorRearLeft(),
            Mth.m_14008_(armedThrottle + pitch + roll + yaw, 0.0, 1.0) * rearLeftAuthority,
            MOTOR_RESPONSE
        );
        float rearRight = approach(
            drone.getMotorRearRight(),
            Mth.m_14008_(armedThrottle + pitch - roll - yaw, 0.0, 1.0) * rearRightAuthority,
            MOTOR_RESPONSE
        );

        // A failed motor or a rotor with near-zero authority overrides the target and spins down
        // at 0.135 per tick; bits 1, 2, 4 and 8 match the failure mask read in
        // updateAngularDynamics.
        if (drone.isMotorFailed(1) || frontLeftAuthority <= 0.001) {
            frontLeft = approach(drone.getMotorFrontLeft(), 0.0, 0.135);
        }
        if (drone.isMotorFailed(2) || frontRightAuthority <= 0.001) {
            frontRight = approach(drone.getMotorFrontRight(), 0.0, 0.135);
        }
        if (drone.isMotorFailed(4) || rearLeftAuthority <= 0.001) {
            rearLeft = approach(drone.getMotorRearLeft(), 0.0, 0.135);
        }
        if (drone.isMotorFailed(8) || rearRightAuthority <= 0.001) {
            rearRight = approach(drone.getMotorRearRight(), 0.0, 0.135);
        }

        drone.setMotorSpools(frontLeft, frontRight, rearLeft, rearRight);
    }

    /**
     * Builds body rates from the previous rates, the sticks and damage asymmetry, integrates the
     * quaternion, then publishes and saves it; the returned quaternion is what
     * updateLinearDynamics uses.
     */
    private static FlightQuaternion updateAngularDynamics(P1SunEntity drone) {
        FlightQuaternion orientation = loadOrientation(drone);
        AttitudeAngles current = extractContinuousAngles(
            orientation,
            drone.m_146908_(),
            -drone.m_146909_(),
            drone.getRollDegrees()
        );

        double averageSpool = drone.getAverageMotorSpool();
        // Even at zero spool the controls keep 24% authority; full spool gives 100%.
        double liftFactor = 0.24 + averageSpool * 0.76;
        double controlAuthority = liftFactor
            * drone.getControlAuthorityMultiplier()
            * DronePhysicalDamageSystem.controlAuthority(drone);

        // The previous rate decays by ANGULAR_DAMPING while the stick adds to it, so a held stick
        // settles at input times acceleration divided by 0.2: full pitch would reach 19.5 deg/tick
        // but is later clamped to 6.8. Yaw decays more slowly at 0.84.
        double pitchRate = drone.getAngularPitchDegreesPerTick() * ANGULAR_DAMPING
            + drone.getPitchInput() * PITCH_ACCELERATION * controlAuthority;
        double yawRate = drone.getAngularYawDegreesPerTick() * 0.84
            + drone.getYawInput() * YAW_ACCELERATION * controlAuthority;
        double rollRate = drone.getAngularRollDegreesPerTick() * ANGULAR_DAMPING
            + drone.getRollInput() * ROLL_ACCELERATION * controlAuthority;

        // During an untouched ground launch, only 30% of the commanded rate is kept and
        // proportional corrections are added. These steer the nose toward world up, which it
        // reaches when the body-frame up vector lies on the nose axis, and roll toward zero; a 10
        // degree tilt gives 2 deg/tick, capped at 2.8.
        if (isAutomaticVerticalLaunchHold(drone)) {
            Vec3 worldUpInBody = orientation.rotateWorldToBody(new Vec3(0.0, 1.0, 0.0));
            double uprightPitchCorrection = -Math.toDegrees(Math.atan2(worldUpInBody.f_82480_, worldUpInBody.f_82481_));
            double uprightYawCorrection = -Math.toDegrees(Math.atan2(worldUpInBody.f_82479_, worldUpInBody.f_82481_));
            double rollCorrection = Mth.m_14177_((float) -current.rollDegrees());

            pitchRate = pitchRate * 0.30 + Mth.m_14008_(uprightPitchCorrection * 0.20, -2.8, 2.8);
            yawRate = yawRate * 0.30 + Mth.m_14008_(uprightYawCorrection * 0.20, -2.8, 2.8);
            rollRate = rollRate * 0.30 + Mth.m_14008_(rollCorrection * 0.22, -2.8, 2.8);
        }

        // A rotor counts as missing when its failure bit is set or its motor or propeller is
        // detached.
        int motorMask = drone.getMotorFailureMask();
        boolean frontLeftMissing = (motorMask & 1) != 0 || physicallyMissingRotor(
            drone,
            DronePhysicalPart.MOTOR_FRONT_LEFT,
            DronePhysicalPart.PROPELLER_FRONT_LEFT
        );
        boolean frontRightMissing = (motorMask & 2) != 0 || physicallyMissingRotor(
            drone,
            DronePhysicalPart.MOTOR_FRONT_RIGHT,
            DronePhysicalPart.PROPELLER_FRONT_RIGHT
        );
        boolean rearLeftMissing = (motorMask & 4) != 0 || physicallyMissingRotor(
            drone,
            DronePhysicalPart.MOTOR_REAR_LEFT,
            DronePhysicalPart.PROPELLER_REAR_LEFT
        );
        boolean rearRightMissing = (motorMask & 8) != 0 || physicallyMissingRotor(
            drone,
            DronePhysicalPart.MOTOR_REAR_RIGHT,
            DronePhysicalPart.PROPELLER_REAR_RIGHT
        );

        // Each missing rotor adds a constant tumble while the motors are spinning; at average
        // spool 0.6 it adds 0.81 deg/tick of pitch, 0.93 of roll and 0.28 of yaw every tick.
        if ((frontLeftMissing || frontRightMissing || rearLeftMissing || rearRightMissing)
            && averageSpool > 0.05) {
            double asymmetry = averageSpool * 1.35;
            if (frontLeftMissing) {
                pitchRate += asymmetry;
                rollRate -= asymmetry * 1.15;
                yawRate += asymmetry * 0.35;
            }
            if (frontRightMissing) {
                pitchRate += asymmetry;
                rollRate += asymmetry * 1.15;
                yawRate -= asymmetry * 0.35;
            }
            if (rearLeftMissing) {
                pitchRate -= asymmetry;
                rollRate -= asymmetry * 1.15;
                yawRate -= asymmetry * 0.35;
            }
            if (rearRightMissing) {
                pitchRate -= asymmetry;
                rollRate += asymmetry * 1.15;
                yawRate += asymmetry * 0.35;
            }
        }

        // Caps after all contributions so the stored rates stay bounded too.
        pitchRate = Mth.m_14008_(pitchRate, -6.8, 6.8);
        yawRate = Mth.m_14008_(yawRate, -5.4, 5.4);
        rollRate = Mth.m_14008_(rollRate, -8.5, 8.5);

        // A disarmed drone on the ground does not integrate rates. Its attitude is rebuilt from
        // Euler angles, with pitch stepping 1.6 deg/tick toward the tail-sitting pose and roll 1.9
        // deg/tick toward level; from level this takes 57 ticks. The sign flips convert between
        // aircraft pitch and Minecraft pitch.
        if (!drone.isMotorsArmed() && drone.m_20096_()) {
            pitchRate *= 0.45;
            yawRate *= 0.45;
            rollRate *= 0.45;
            float groundPitch = approachAngle((float) -current.pitchDegrees(), GROUND_TAILSITTER_PITCH_DEGREES, 1.6F);
            float groundRoll = approachAngle((float) current.rollDegrees(), 0.0F, 1.9F);
            orientation = FlightQuaternion.fromAircraftEulerDegrees(current.headingDegrees(), -groundPitch, groundRoll);
        } else {
            // Body axes are x for pitch, y for yaw with its sign reversed, and z for roll,
            // converted to radians per tick.
            Vec3 angularVelocityBody = new Vec3(
                Math.toRadians(pitchRate),
                Math.toRadians(-yawRate),
                Math.toRadians(rollRate)
            );
            orientation = orientation.integrateBodyRates(angularVelocityBody, 1.0);
        }

        // Angles are taken near the previous ones so that heading, pitch and roll change
        // continuously instead of jumping between equivalent Euler triples.
        AttitudeAngles next = extractContinuousAngles(
            orientation,
            current.headingDegrees(),
            current.pitchDegrees(),
            current.rollDegrees()
        );
        publishOrientation(drone, next);
        // The saved quaternion, not the published angles, is read back next tick; the angles only
        // serve as the fallback.
        saveOrientation(drone, orientation);

        drone.setAngularVelocity(pitchRate, yawRate, rollRate);
        return orientation;
    }

    /**
     * Sums nose thrust, body-up lift and gravity into velocity, then applies cross-flow damping,
     * drag, launch assistance and the speed limit. It moves the entity and then handles, in
     * priority order, detonation, battery burst, entity impact, block impact and landing.
     */
    private static void updateLinearDynamics(P1SunEntity drone, FlightQuaternion orientation) {
        double massGrams = P1SunData.totalMassGrams(drone.getFrameStack());
        // Thrust scales with the square root of 2650 g over the frame mass: 2650 g gives 1.0, 5300
        // g about 0.707.
        double massPenalty = Math.sqrt(2650.0 / Math.max(1.0, massGrams));
        double battery = drone.getBatteryFraction();
        double batteryCapacity = 0.82 + battery * 0.18;

        double averageSpool = drone.getAverageMotorSpool();
        Vec3 nose = orientation.rotateBodyToWorld(new Vec3(0.0, 0.0, 1.0)).m_82541_();
        Vec3 localUp = orientation.rotateBodyToWorld(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        boolean protectedVerticalLaunch = isVerticalLaunchAttitude(drone, nose);

        // Thrust grows with spool squared; at spool 0.7, full battery and reference mass it is
        // 0.0784, just under gravity 0.08.
        double forwardAcceleration = MAX_FORWARD_ACCELERATION
            * averageSpool
            * averageSpool
            * batteryCapacity
            * massPenalty;

        // Extra thrust while committing to a vertical launch at high spool.
        if (protectedVerticalLaunch && averageSpool > 0.55) {
            // Commitment rises linearly from 0 at spool 0.55 to 1 at full spool, so the bonus
            // reaches 0.010 only at full spool.
            double commitment = Mth.m_14008_((averageSpool - 0.55) / 0.45, 0.0, 1.0);
            forwardAcceleration += GROUND_LAUNCH_EXTRA_ACCELERATION * commitment * commitment;
        }

        Vec3 velocity = drone.m_20184_();

        // Support lift along the body up axis, growing as the nose approaches horizontal.
        double horizontalAttitude = Math.sqrt(Math.max(0.0, 1.0 - nose.f_82480_ * nose.f_82480_));
        // Level flight at full spool gives lift exactly equal to gravity; with the nose vertical
        // lift is zero and nose thrust must carry the weight.
        double propellerLiftForce = GRAVITY_PER_TICK * averageSpool * averageSpool
            * horizontalAttitude * horizontalAttitude;

        Vec3 acceleration = nose.m_82490_(forwardAcceleration)
            .m_82549_(localUp.m_82490_(propellerLiftForce))
            .m_82520_(0.0, -GRAVITY_PER_TICK, 0.0);
        velocity = velocity.m_82549_(acceleration);

        double speedBeforeDrag = velocity.m_82553_();
        // 310 km/h expressed in blocks per tick
        double spec = 4.305555555555555;
        double speedRatio = speedBeforeDrag / spec;

        // Damp the velocity component perpendicular to the nose; stronger at high
        // speed and high rotor spool.
        Vec3 forwardVelocity = nose.m_82490_(velocity.m_82526_(nose));
        Vec3 crossFlowVelocity = velocity.m_82546_(forwardVelocity);
        if (crossFlowVelocity.m_82556_() > 1.0E-10) {
            // Damping fraction grows with speed and spool but never exceeds 0.055; at top speed
            // and full spool it is 0.042.
            double crossFlowDamping = Mth.m_14008_(
                (BASE_CROSS_FLOW_DAMPING
                    + HIGH_SPEED_CROSS_FLOW_DAMPING * Mth.m_14008_(speedRatio, 0.0, 1.25))
                    * (0.35 + 0.65 * averageSpool),
                0.0,
                0.055
            );
            velocity = velocity.m_82546_(crossFlowVelocity.m_82490_(crossFlowDamping));
        }

        // Speed is recomputed because cross-flow damping changed it.
        speedBeforeDrag = velocity.m_82553_();
        speedRatio = speedBeforeDrag / spec;
        // At top speed drag is 0.0335, so horizontal velocity keeps 96.65% and vertical 98.16%;
        // the squared speed ratio is capped at 2.4.
        double drag = BASE_DRAG + HIGH_SPEED_DRAG * Mth.m_14008_(speedRatio * speedRatio, 0.0, 2.4);

        velocity = new Vec3(
            velocity.f_82479_ * (1.0 - drag),
            velocity.f_82480_ * (0.99 - drag * 0.25),
            velocity.f_82481_ * (1.0 - drag)
        );

        // While launching vertically from the ground with thrust above gravity,
        // guarantee a minimum climb speed and bleed horizontal drift.
        double verticalLaunchThrust = nose.f_82480_ * forwardAcceleration;
        // The 0.0812 threshold sits just above gravity, so assistance needs real net upward
        // thrust. Example: full-spool vertical thrust 0.17 gives 0.035 + 0.09 × 0.42 = 0.0728,
        // capped at 0.070.
        if (protectedVerticalLaunch && drone.m_20096_()
            && verticalLaunchThrust > 0.0812) {
            double excessVerticalThrust = verticalLaunchThrust - GRAVITY_PER_TICK;
            double protectedLaunchSpeed = Math.min(
                0.070,
                GROUND_LAUNCH_MINIMUM_CLIMB_SPEED + excessVerticalThrust * 0.42
            );
            velocity = new Vec3(
                velocity.f_82479_ * 0.9,
                Math.max(velocity.f_82480_, protectedLaunchSpeed),
                velocity.f_82481_ * 0.9
            );
        }

        // Clamping happens last, so the recorded impact speed never exceeds the limit.
        velocity = clampVelocity(velocity, spec);
        double impactSpeed = velocity.m_82553_();
        // Bounds before and after the move give the swept volume tested for entity contact.
        AABB entityContactStartBounds = drone.m_20191_();
        drone.setPreviousImpactSpeed(impactSpeed);
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;
        AABB entityContactEndBounds = drone.m_20191_();
        DroneSweptEntityContact.Contact entityContact = drone.findSweptEntityContact(
            entityContactStartBounds,
            entityContactEndBounds
        );

        // Both launch checks require hasBeenAirborne() to be false.
        if (!drone.m_20096_()) {
            drone.markAirborne();
        }

        // Each handler that reports true ends the tick, so later impact handling is skipped.
        if (drone.tryContactDetonation(impactSpeed, entityContact)) {
            return;
        }

        if (drone.tryBatteryImpactBurst(impactSpeed, entityContact)) {
            return;
        }

        // Kinetic impact with an entity damages the airframe and stops the drone.
        if (drone.applyKineticImpactDamage(impactSpeed, entityContact)) {
            DronePhysicalDamageSystem.applyImpactDamage(drone, impactSpeed, false);
            if (impactSpeed > CRASH_SPEED) {
                drone.setCrashed(true);
            }
            drone.m_20256_(Vec3.f_82478_);
            return;
        }

        // Block collisions above crash speed cost health; harder hits embed the drone.
        if ((drone.f_19862_ || drone.f_19863_) && impactSpeed > CRASH_SPEED) {
            if (!drone.isCrashed()) {
                double excess = impactSpeed - CRASH_SPEED;
                drone.setHealthValue(drone.getHealthValue() - (float) (excess * 46.0));
                if (impactSpeed > 1.18 || drone.getHealthValue() <= 0.0F) {
                    drone.embedInSurface(velocity, impactSpeed);
                    return;
                }

                if (impactSpeed > 1.02) {
                    drone.setControlDamaged(true);
                }
            }
        }

        // Landing removes downward motion and keeps 68% of horizontal motion.
        if (drone.m_20096_()) {
            Vec3 landingVelocity = drone.m_20184_();
            if (landingVelocity.f_82480_ < 0.0) {
                drone.m_20334_(landingVelocity.f_82479_ * 0.68, 0.0, landingVelocity.f_82481_ * 0.68);
            }
        }
    }

    /**
     * True only for an armed drone still on the ground that has not yet been airborne, with every
     * stick input below 0.08 in magnitude.
     */
    private static boolean isAutomaticVerticalLaunchHold(P1SunEntity drone) {
        return drone.isMotorsArmed()
            && !drone.hasBeenAirborne()
            && drone.m_20096_()
            && Math.abs(drone.getPitchInput()) < 0.08F
            && Math.abs(drone.getRollInput()) < 0.08F
            && Math.abs(drone.getYawInput()) < 0.08F;
    }

    private static boolean isVerticalLaunchAttitude(P1SunEntity drone, Vec3 worldNose) {
        // cos 16° ≈ 0.961: the nose's vertical component must be at least this. Unlike the hold,
        // ground contact is not required here; the climb-speed step checks it separately.
        double minimumVerticalComponent = Math.cos(Math.toRadians(VERTICAL_LAUNCH_MAX_TILT_DEGREES));
        return drone.isMotorsArmed()
            && !drone.hasBeenAirborne()
            && worldNose.f_82480_ >= minimumVerticalComponent;
    }

    /**
     * Drains the battery only while armed. Power is spool cubed times 14000 W plus a 38 W base; at
     * full spool that is 0.195 Wh per tick at a 20 ticks per second hour, so 520 Wh lasts about
     * 2667 ticks at a drain multiplier of 1.
     */
    private static void updateBattery(P1SunEntity drone) {
        if (!drone.isMotorsArmed()) {
            return;
        }

        double averageSpool = drone.getAverageMotorSpool();
        double powerWatts = MAXIMUM_ELECTRICAL_POWER_WATTS
            * averageSpool
            * averageSpool
            * averageSpool
            + 38.0;
        double wattHoursPerTick = powerWatts / (20.0 * 3600.0);
        drone.setBatteryWattHours(drone.getBatteryWattHours()
            - wattHoursPerTick * DroneBalance.batteryDrainMultiplier());
    }

    /**
     * The fallback rebuilds the attitude from yaw, negated Minecraft pitch and roll; it is used
     * when the stored version does not match and is also passed to the stored quaternion's load.
     */
    private static FlightQuaternion loadOrientation(P1SunEntity drone) {
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
            drone.m_146908_(),
            -drone.m_146909_(),
            drone.getRollDegrees()
        );
        CompoundTag tag = drone.getPersistentData().m_128469_(ATTITUDE_TAG);
        if (tag.m_128451_("Version") != ATTITUDE_VERSION) {
            return fallback;
        }
        return FlightQuaternion.load(tag, fallback);
    }

    /**
     * Writes a fresh tag each tick, replacing the previous one.
     */
    private static void saveOrientation(P1SunEntity drone, FlightQuaternion orientation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", ATTITUDE_VERSION);
        orientation.save(tag);
        drone.getPersistentData().m_128365_(ATTITUDE_TAG, tag);
    }

    /**
     * Minecraft pitch is the negated aircraft pitch; roll is stored without wrapping.
     */
    private static void publishOrientation(P1SunEntity drone, AttitudeAngles angles) {
        drone.m_146922_((float) wrapDegrees(angles.headingDegrees()));
        drone.m_146926_((float) wrapDegrees(-angles.pitchDegrees()));
        drone.setRollDegrees((float) angles.rollDegrees());
    }

    /**
     * Every orientation has two Euler triples. This returns the one closer to the reference,
     * weighting pitch error by 1.35, with each angle shifted by whole turns to lie near its
     * reference.
     */
    private static AttitudeAngles extractContinuousAngles(
        FlightQuaternion orientation,
        double referenceHeading,
        double referencePitch,
        double referenceRoll
    ) {
        Vec3 nose = orientation.rotateBodyToWorld(new Vec3(0.0, 0.0, 1.0));
        Vec3 right = orientation.rotateBodyToWorld(new Vec3(1.0, 0.0, 0.0));
        Vec3 up = orientation.rotateBodyToWorld(new Vec3(0.0, 1.0, 0.0));

        double principalPitch = Math.toDegrees(Math.asin(Mth.m_14008_(nose.f_82480_, -1.0, 1.0)));
        double horizontal = Math.hypot(nose.f_82479_, nose.f_82481_);

        // Nose nearly vertical: heading is undefined, so keep the reference heading
        // and express the twist about the vertical axis as roll.
        if (horizontal < EULER_SINGULARITY_COSINE) {
            double heading = wrapDegrees(referenceHeading);
            double azimuth = Math.toDegrees(Math.atan2(right.f_82481_, right.f_82479_));
            double principalRoll = principalPitch >= 0.0 ? heading - azimuth : azimuth - heading;
            double pitch = unwrapNear(principalPitch, referencePitch);
            return new AttitudeAngles(heading, wrapDegrees(pitch), wrapDegrees(principalRoll));
        }

        double principalHeading = Math.toDegrees(Math.atan2(-nose.f_82479_, nose.f_82481_));
        double principalRoll = Math.toDegrees(Math.atan2(right.f_82480_, up.f_82480_));
        AttitudeAngles principal = normalizeCandidate(
            principalHeading,
            principalPitch,
            principalRoll,
            referenceHeading,
            referencePitch,
            referenceRoll
        );

        // Mirrors pitch across ±90 and turns heading and roll by 180; pitch 80 becomes 100.
        double alternatePitch = principalPitch >= 0.0 ? 180.0 - principalPitch : -180.0 - principalPitch;
        AttitudeAngles alternate = normalizeCandidate(
            principalHeading + 180.0,
            alternatePitch,
            principalRoll + 180.0,
            referenceHeading,
            referencePitch,
            referenceRoll
        );

        return attitudeDistanceSquared(principal, referenceHeading, referencePitch, referenceRoll)
            <= attitudeDistanceSquared(alternate, referenceHeading, referencePitch, referenceRoll)
            ? principal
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
        double yaw = wrapDegrees(candidate.headingDegrees() - referenceHeading);
        double pitch = wrapDegrees(candidate.pitchDegrees() - referencePitch);
        double roll = wrapDegrees(candidate.rollDegrees() - referenceRoll);
        return yaw * yaw + pitch * pitch * 1.35 + roll * roll;
    }

    /**
     * Shifts angle by whole turns to within 180 of the reference; 350 near 0 becomes -10.
     */
    private static double unwrapNear(double angle, double reference) {
        return reference + wrapDegrees(angle - reference);
    }

    /**
     * Maps into [-180, 180); Java's remainder keeps the sign, so -190 becomes 170 and 540 becomes
     * -180.
     */
    private static double wrapDegrees(double degrees) {
        degrees %= 360.0;
        if (degrees >= 180.0) {
            degrees -= 360.0;
        }
        if (degrees < -180.0) {
            degrees += 360.0;
        }
        return degrees;
    }

    /**
     * Rescales an over-limit vector to the limit, keeping its direction.
     */
    private static Vec3 clampVelocity(Vec3 velocity, double maximum) {
        double speed = velocity.m_82553_();
        return speed > maximum ? velocity.m_82490_(maximum / speed) : velocity;
    }

    /**
     * Snaps to the target once within one step, so the value settles exactly instead of
     * oscillating.
     */
    private static float approach(float current, double target, double maximumStep) {
        double difference = target - current;
        if (Math.abs(difference) <= maximumStep) {
            return (float) target;
        }
        return (float) (current + Math.copySign(maximumStep, difference));
    }

    /**
     * Rotor authority is the structure, motor and propeller authority times the battery and
     * flight-controller authority.
     */
    private static double rotorAuthority(
        P1SunEntity drone,
        DronePhysicalPart motor,
        DronePhysicalPart propeller
    ) {
        return DronePhysicalDamageSystem.rotorAuthority(
            drone,
            DronePhysicalPart.STRUCTURE,
            motor,
            propeller
        ) * DronePhysicalDamageSystem.authority(
            drone,
            DronePhysicalPart.BATTERY,
            DronePhysicalPart.FLIGHT_CONTROLLER
        );
    }

    private static boolean physicallyMissingRotor(
        P1SunEntity drone,
        DronePhysicalPart motor,
        DronePhysicalPart propeller
    ) {
        return DronePhysicalDamageSystem.isDetached(drone, motor)
            || DronePhysicalDamageSystem.isDetached(drone, propeller);
    }

    /**
     * Steps along the shorter way round: from 170 toward -170 the difference is 20, so it moves to
     * 171.6; the result is not wrapped.
     */
    private static float approachAngle(float current, float target, float maximumStep) {
        float difference = Mth.m_14177_(target - current);
        return current + Mth.m_14036_(difference, -maximumStep, maximumStep);
    }

    /**
     * Pitch here is aircraft pitch, the negation of the entity's Minecraft pitch.
     */
    private record AttitudeAngles(double headingDegrees, double pitchDegrees, double rollDegrees) {
    }
}
