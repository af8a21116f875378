/*
 * Steps the Hornet's flight once per tick on the entity it is given. tick first moves the motor
 * spool toward the throttle, then either hands off to tickUnpowered, which coasts, damps and
 * falls, or runs the full model. That model updates the body angular rates from pilot input and
 * aerodynamic moments, integrates the quaternion, builds thrust, lift and drag in body space, adds
 * gravity in world space, limits speed and moves the entity. The quaternion is kept in the
 * entity's persistent data between ticks, and after each change it is copied into the entity's
 * yaw, pitch and roll. The launch helpers set the attitude, arming, spool and velocity before the
 * first airborne tick.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.hornet.HornetData;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rigid-body flight integrator for the battery-powered Hornet fixed-wing drone.
 *
 * <p>Attitude is stored as a quaternion and integrated from body angular
 * rates. Thrust, lift and drag are computed in body space, rotated into world
 * space with gravity added, and the resulting velocity is limited by the speed
 * envelope before the entity moves.
 */
public final class HornetFlightPhysics {
    public static final double BATTERY_CAPACITY_WH = 444.0;
    public static final double CONTROL_RANGE_BLOCKS = 48_000.0;
    public static final double VIDEO_RANGE_BLOCKS = 48_000.0;
    /** Level-flight speed ceiling. */
    public static final double LEVEL_FLIGHT_MAXIMUM_SPEED_KILOMETERS_PER_HOUR = 120.0;
    /** Absolute speed ceiling. */
    public static final double MAXIMUM_SPEED_KILOMETERS_PER_HOUR = 200.0;
    /**
     * Equals 200 km/h divided by 3.6.
     */
    public static final double MAXIMUM_SPEED_METERS_PER_SECOND = 55.55555555555556;
    /** Launch speed for a direct handheld release. */
    public static final double DIRECT_RELEASE_SPEED_BLOCKS_PER_TICK = 1.18;
    /** Launch speed from the launch rail. */
    public static final double RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK = 1.28;
    /** Motor pre-spool target for a rail launch. */
    public static final float RAIL_PRE_SPOOL_TARGET = 0.74f;
    public static final float RAIL_PRE_SPOOL_READY = 0.68f;

    /**
     * Seconds per tick at 20 ticks per second. Angular rates are in radians per second, so each
     * tick advances them by acceleration times DT.
     */
    private static final double DT = 0.05;
    private static final String ORIENTATION_TAG = "HornetOrientation";
    private static final int ORIENTATION_VERSION = 2;

    /**
     * Body axes: +x is left, +y is up and +z is the nose. Body velocity and body forces are read
     * in this frame.
     */
    private static final Vec3 BODY_LEFT = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 BODY_UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0, 0.0, 1.0);

    private static final double MAX_PITCH_RATE = Math.toRadians(68.0);
    private static final double MAX_YAW_RATE = Math.toRadians(31.0);
    private static final double MAX_ROLL_RATE = Math.toRadians(112.0);
    /** Gain from angular-rate error to angular acceleration, per second. */
    private static final double RATE_RESPONSE_PER_SECOND = 4.15;
    private static final double MAX_ANGULAR_ACCELERATION = Math.toRadians(330.0);
    private static final double MAX_ANGULAR_RATE = Math.toRadians(132.0);
    private static final double ZERO_ANGLE_LIFT_COEFFICIENT = 0.276428571;

    private HornetFlightPhysics() {
    }

    public static void prepareDirectRelease(HornetEntity drone, Vec3 lookDirection) {
        // A look vector with near-zero squared length cannot be normalized, so the release falls
        // back to body forward, giving heading 0 and pitch 0.
        Vec3 direction = lookDirection.m_82556_() > 1.0e-6
                ? lookDirection.m_82541_()
                : BODY_FORWARD;
        // Heading is atan2(-x, z) in degrees. For example, a look of (0,0,1) gives 0° and (-1,0,0)
        // gives 90°.
        double heading = Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        double aircraftPitch = Math.toDegrees(Math.asin(Mth.m_14008_(direction.f_82480_, -1.0, 1.0)));
        // The release attitude is limited to ±35° pitch; the velocity keeps the full look direction.
        aircraftPitch = Mth.m_14008_(aircraftPitch, -35.0, 35.0);
        setAttitude(drone, heading, aircraftPitch, 0.0);
        drone.markAirborne();
        drone.setArmed(true);
        drone.setControlInputs(0.86f, 0.0f, 0.0f, 0.0f);
        drone.setMotorSpool(0.64f);
        // The velocity uses the unclamped direction at 1.18 blocks per tick plus 0.08 upward. A
        // level look east therefore leaves at (1.18, 0.08, 0).
        drone.m_20256_(direction.m_82490_(DIRECT_RELEASE_SPEED_BLOCKS_PER_TICK)
                .m_82520_(0.0, 0.08, 0.0));
    }

    /**
     * Places the airframe on a rail with no roll, a fixed nose-up pitch and
     * zero angular rates.
     */
    public static void alignToLaunchRail(HornetEntity drone, Direction facing) {
        // An up or down facing has no heading, so it is replaced by NORTH.
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        setAttitude(drone, horizontal.m_122435_(), 14.5, 0.0);
        drone.setAngularRates(0.0, 0.0, 0.0);
    }

    /**
     * Starts the rail launch: releases the rail, aligns the airframe, arms it
     * and sets the launch velocity along the rail direction.
     */
    public static void prepareRailLaunch(HornetEntity drone, Direction facing) {
        // Uses the same vertical-to-NORTH substitution as alignToLaunchRail, so the velocity
        // direction and the attitude agree.
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        Vec3 direction = DroneLaunchRailBlock.launchDirection(horizontal);
        drone.clearLaunchRail();
        alignToLaunchRail(drone, horizontal);
        drone.markAirborne();
        drone.setArmed(true);
        drone.setControlInputs(0.93f, 0.0f, 0.0f, 0.0f);
        // Starts the motor already at the pre-spool target rather than ramping it from zero.
        // updateMotor then moves the spool toward 0.93 times propulsion authority.
        drone.setMotorSpool(RAIL_PRE_SPOOL_TARGET);
        drone.m_20256_(direction.m_82490_(RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK));
    }

    public static void tick(HornetEntity drone) {
        // The spool is updated before anything reads it, so thrust, airflow authority and battery
        // drain this tick all use the new value.
        updateMotor(drone);
        boolean poweredSystemsAvailable =
                drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0f;
        // An airborne drone without power still runs the full aerodynamic step below and glides,
        // with zero thrust and zero control authority. Only a crashed drone, or one that is
        // grounded and unpowered, takes the simplified path.
        if (drone.isCrashed() || (!drone.isAirborne() && !poweredSystemsAvailable)) {
            tickUnpowered(drone);
            return;
        }

        FlightQuaternion orientation = loadOrientation(drone);

        // Takeoff from the ground on throttle above 0.35 is a hop of 0.52 blocks per tick along
        // the nose plus 0.19 upward, and it marks the drone airborne.
        if (!drone.isAirborne() && drone.m_20096_() && drone.getThrottleInput() > 0.35f) {
            Vec3 launchForward = orientation.rotateBodyToWorld(BODY_FORWARD).m_82541_();
            drone.m_20256_(launchForward.m_82490_(0.52).m_82520_(0.0, 0.19, 0.0));
            drone.markAirborne();
        }

        double leftWingAuthority = DronePhysicalDamageSystem.fixedWingSurfaceAuthority(
                drone, DronePhysicalPart.LEFT_WING, DronePhysicalPart.LEFT_BOOM);
        double rightWingAuthority = DronePhysicalDamageSystem.fixedWingSurfaceAuthority(
                drone, DronePhysicalPart.RIGHT_WING, DronePhysicalPart.RIGHT_BOOM);
        double tailAuthority = DronePhysicalDamageSystem.authority(
                drone, DronePhysicalPart.TAIL);
        double physicalControl = DronePhysicalDamageSystem.controlAuthority(drone);
        // The tail term keeps 28% of control with a destroyed tail: tail 0 gives a factor of 0.28
        // and tail 1 gives 1.0. Without power the factor becomes zero, so the desired rates are
        // zero and the rate loop only damps.
        double controlAuthority = Mth.m_14008_(
                DroneDamageSystemV2.controlAuthority(drone)
                        * physicalControl
                        * (0.28 + tailAuthority * 0.72),
                0.0,
                1.25) * (poweredSystemsAvailable ? 1.0 : 0.0);
        double structureAuthority = Mth.m_14008_(
                DroneDamageSystemV2.structuralAuthority(drone)
                        * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.STRUCTURE),
                0.0,
                1.0);
        // Mean wing authority scales lift. The right-minus-left difference drives the roll moment
        // further down, so a weaker left wing (asymmetry above 0) adds positive roll acceleration.
        double liftSurfaceAuthority = (leftWingAuthority + rightWingAuthority) * 0.5;
        double wingAsymmetry = rightWingAuthority - leftWingAuthority;

        Vec3 worldVelocity = finiteOrZero(drone.m_20184_());
        Vec3 bodyVelocity = orientation.rotateWorldToBody(worldVelocity);
        double forwardSpeed = Math.max(0.0, bodyVelocity.f_82481_);
        double speed = worldVelocity.m_82553_();
        double angleOfAttack = FixedWingGlideMath.angleOfAttackRadians(
                bodyVelocity.f_82481_,
                bodyVelocity.f_82480_
        );
        // The denominator is floored at 0.04, so sideslip stays bounded when forward speed is near
        // zero or negative.
        double sideslip = Math.atan2(bodyVelocity.f_82479_, Math.max(0.04, Math.abs(bodyVelocity.f_82481_)));

        // The vector is ordered pitch, yaw, roll to match the stored rates. Yaw input is negated
        // before scaling.
        Vec3 desiredRates = new Vec3(
                drone.getPitchInput() * MAX_PITCH_RATE,
                -drone.getYawInput() * MAX_YAW_RATE,
                drone.getRollInput() * MAX_ROLL_RATE
        ).m_82490_(controlAuthority);

        Vec3 currentRates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond()
        );

        // Low airspeed weakens control but never below 0.18. For example, forward speed 0.44 with
        // spool 0.5 gives 0.5 + 0.175 = 0.675.
        double airflowAuthority = Mth.m_14008_(
                forwardSpeed / 0.88 + (poweredSystemsAvailable ? drone.getMotorSpool() * 0.35 : 0.0),
                0.18,
                1.0
        );
        Vec3 rateAcceleration = desiredRates.m_82546_(currentRates)
                .m_82490_(RATE_RESPONSE_PER_SECOND * airflowAuthority);
        // Angle of attack and sideslip produce restoring pitch and yaw moments that scale with
        // airflow and tail authority. Each axis also has damping proportional to its current rate.
        Vec3 aerodynamicAngularAcceleration = new Vec3(
                angleOfAttack * 1.58 * airflowAuthority * tailAuthority - currentRates.f_82479_ * 0.48,
                sideslip * 1.18 * airflowAuthority * tailAuthority - currentRates.f_82480_ * 0.56,
                -currentRates.f_82481_ * 0.34 + wingAsymmetry * airflowAuthority * 2.15
        );
        Vec3 angularAcceleration = clampLength(
                rateAcceleration.m_82549_(aerodynamicAngularAcceleration),
                MAX_ANGULAR_ACCELERATION);
        // The new rates are stored before the quaternion is integrated with them. The attitude
        // therefore moves by this tick's updated rates, not last tick's.
        Vec3 nextRates = clampLength(
                currentRates.m_82549_(angularAcceleration.m_82490_(DT)), MAX_ANGULAR_RATE);
        drone.setAngularRates(nextRates.f_82479_, nextRates.f_82480_, nextRates.f_82481_);

        orientation = orientation.integrateBodyRates(nextRates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);
        double totalMass = HornetData.totalMassKilograms(drone.getFrameStack());
        double massFactor = FixedWingGlideMath.massAccelerationScale(15.0, totalMass, 0.48, 1.0);
        // Linear lift curve: 0.2764 + 2.42 × AoA, clamped to [-0.42, 1.21]. At AoA 0.2 rad this
        // gives 0.7604 before stall retention reduces it between 22° and 34°.
        double liftCoefficient = Mth.m_14008_(
                ZERO_ANGLE_LIFT_COEFFICIENT + angleOfAttack * 2.42,
                -0.42, 1.21);

        liftCoefficient *= FixedWingGlideMath.stallLiftRetention(
                angleOfAttack,
                Math.toRadians(22.0),
                Math.toRadians(34.0),
                0.88
        );

        // Thrust acts only along body forward, in blocks per tick squared. For example, spool 0.5
        // with massFactor and propulsion at 1 gives 0.018.
        double thrustAcceleration = poweredSystemsAvailable
                ? drone.getMotorSpool() * 0.036 * massFactor * propulsionAuthority(drone)
                : 0.0;
        double wingFlowSpeedSquared =
                FixedWingGlideMath.wingFlowSpeedSquared(forwardSpeed, bodyVelocity.f_82480_);
        double liftAcceleration =
                wingFlowSpeedSquared * 0.056 * liftCoefficient * massFactor
                        * structureAuthority * liftSurfaceAuthority;
        // Drag on each body axis opposes that velocity component. The sideways and vertical
        // coefficients grow with total speed, while the forward coefficient grows only with
        // forward speed, so the airframe is much less draggy along the nose.
        Vec3 bodyDragAcceleration = new Vec3(
                -bodyVelocity.f_82479_ * (0.071 + speed * 0.032),
                -bodyVelocity.f_82480_ * (0.024 + speed * 0.013),
                -bodyVelocity.f_82481_ * (0.0047 + Math.abs(bodyVelocity.f_82481_) * 0.0035)
        );

        FixedWingGlideMath.LiftDirection liftDirection =
                FixedWingGlideMath.liftDirection(forwardSpeed, bodyVelocity.f_82480_);
        Vec3 aerodynamicLiftBody = BODY_UP.m_82490_(liftAcceleration * liftDirection.bodyUp())
                .m_82549_(BODY_FORWARD.m_82490_(liftAcceleration * liftDirection.bodyForward()));
        Vec3 bodyAcceleration = BODY_FORWARD.m_82490_(thrustAcceleration)
                .m_82549_(aerodynamicLiftBody)
                .m_82549_(bodyDragAcceleration);
                // Gravity of 0.043 blocks per tick squared is added after rotation, so it always
                // points straight down in world space.
                Vec3 worldAcceleration = orientation.rotateBodyToWorld(bodyAcceleration)
                        .m_82520_(0.0, -0.043, 0.0);

        Vec3 nextVelocity = finiteOrZero(worldVelocity.m_82549_(worldAcceleration));
        nextVelocity = applySpeedEnvelope(worldVelocity, nextVelocity);
        // The velocity is captured before the move, because the impact and swept-contact handlers
        // need the intended velocity and the move may change the entity's motion on collision.
        Vec3 impactVelocity = nextVelocity;
        AABB entityContactStartBounds = drone.m_20191_();
        drone.m_20256_(nextVelocity);
        // Marks the entity as having an impulse so the velocity set here is treated as a
        // deliberate change.
        drone.f_19812_ = true;
        drone.m_6478_(MoverType.SELF, nextVelocity);
        AABB entityContactEndBounds = drone.m_20191_();
        // If a horizontal or vertical collision was reported, the impact handler runs. The tick
        // stops if the drone was removed or embedded so the remaining steps do not act on it.
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(impactVelocity);
            if (drone.m_213877_() || drone.isImpactEmbedded()) {
                return;
            }
        }
        // The bounds from before and after the move define the swept region checked for entity
        // contact. If a detonation occurs, the final damping and battery drain are skipped.
        if (drone.trySweptEntityContactDetonation(
                entityContactStartBounds, entityContactEndBounds, impactVelocity)) {
            return;
        }
        // A final 0.2% velocity damping is applied after the move.
        drone.m_20256_(finiteOrZero(drone.m_20184_().m_82490_(0.998)));

        if (poweredSystemsAvailable) {
            drainBattery(drone, totalMass);
        }
    }

    private static void tickUnpowered(HornetEntity drone) {
        // Angular rates decay by 12% per tick with no input, so a spin fades without control.
        Vec3 rates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond()
        ).m_82490_(0.88);
        drone.setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);

        // An embedded drone stays in place: velocity is zeroed and the attitude is left unchanged.
        if (drone.isImpactEmbedded()) {
            drone.m_20256_(Vec3.f_82478_);
            return;
        }

        FlightQuaternion orientation = loadOrientation(drone).integrateBodyRates(rates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);

        Vec3 previousVelocity = finiteOrZero(drone.m_20184_());
        // Gravity of 0.045 is added before the 0.985 damping, so the drag also acts on this tick's
        // gravity. The speed envelope still applies.
        Vec3 velocity = applySpeedEnvelope(
                previousVelocity,
                finiteOrZero(previousVelocity.m_82520_(0.0, -0.045, 0.0).m_82490_(0.985))
        );
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(velocity);
        }
    }

    /**
     * Spools the motor of a mounted drone toward the rail pre-spool target,
     * scaled by propulsion authority, and drains the battery while it spins.
     */
    public static void tickMountedMotor(HornetEntity drone, boolean requested) {
        double authority = propulsionAuthority(drone);
        // The mounted target is the rail pre-spool scaled by propulsion authority. From zero at
        // 0.025 per tick, reaching 0.74 takes 30 ticks.
        float target = requested && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F
                ? (float) (RAIL_PRE_SPOOL_TARGET * authority)
                : 0.0F;
        float step = target > drone.getMotorSpool() ? 0.025F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), target, step));
        // The battery drains whenever the spool is above 0.01, even if the target is zero, so a
        // winding-down motor still consumes power.
        if (drone.getMotorSpool() > 0.01F && drone.getBatteryFraction() > 0.0F) {
            drainBattery(drone, HornetData.totalMassKilograms(drone.getFrameStack()));
        }
    }

    private static void updateMotor(HornetEntity drone) {
        double propulsionAuthority = propulsionAuthority(drone);
        float target = drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F
                ? (float) (drone.getThrottleInput() * propulsionAuthority)
                : 0.0F;
        // Spool-up is slower than spool-down (0.035 against 0.055 per tick), so the throttle
        // response lags more when increasing.
        float step = target > drone.getMotorSpool() ? 0.035F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), target, step));
    }

    /** A partially failed rotor cannot spool to full authority. */
    private static double propulsionAuthority(HornetEntity drone) {
        // The rotor authority of one motor and propeller pair is multiplied by the battery and
        // flight-controller authority, so damage to either group lowers the maximum spool.
        return DronePhysicalDamageSystem.rotorAuthority(drone, DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.MOTOR_MIDDLE_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT)
                * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.BATTERY,
                        DronePhysicalPart.FLIGHT_CONTROLLER);
    }

    private static void drainBattery(HornetEntity drone, double mass) {
        double spool = drone.getMotorSpool();
        // Idle draw is 32 W plus 610 × spool², with the mass ratio clamped to [0.75, 1.1]. One
        // tick is 1/72,000 hour, so the tick drain is watts / 72,000 Wh. For example, spool 0.5 at
        // 15 kg gives 184.5 W, or about 0.00256 Wh per tick.
        double watts = 32.0 + 610.0 * spool * spool * Mth.m_14008_(mass / 15.0, 0.75, 1.1);
        drone.setBatteryWattHours(drone.getBatteryWattHours() - watts / 72_000.0);
    }

    private static void setAttitude(HornetEntity drone, double headingDegrees, double aircraftPitchDegrees,
                                    double rollDegrees) {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(
                headingDegrees, aircraftPitchDegrees, rollDegrees);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);
    }

    private static FlightQuaternion loadOrientation(HornetEntity drone) {
        CompoundTag persistent = drone.getPersistentData();
        // When no stored quaternion exists, the attitude is rebuilt from the entity's yaw, negated
        // pitch and roll. The entity's pitch sign is opposite to the aircraft pitch.
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                drone.m_146908_(), -drone.m_146909_(), drone.getRollDegrees());
        return persistent.m_128441_(ORIENTATION_TAG)
                ? FlightQuaternion.load(persistent.m_128469_(ORIENTATION_TAG), fallback)
                : fallback;
    }

    private static void saveOrientation(HornetEntity drone, FlightQuaternion orientation) {
        CompoundTag tag = new CompoundTag();
        // Writes the version number into the tag next to the quaternion fields.
        tag.m_128405_("Version", ORIENTATION_VERSION);
        orientation.save(tag);
        drone.getPersistentData().m_128365_(ORIENTATION_TAG, tag);
    }

    private static void publishOrientation(HornetEntity drone, FlightQuaternion orientation) {
        // Pitch is clamped to ±89° for the entity, while the quaternion itself stays unclamped.
        // The negation matches the sign convention used in loadOrientation.
        double aircraftPitch = Mth.m_14008_(orientation.pitchDegrees(), -89.0, 89.0);
        drone.m_146922_((float) orientation.headingDegrees());
        drone.m_146926_((float) -aircraftPitch);
        drone.setRollDegrees((float) orientation.rollDegrees());
    }

    private static Vec3 clampLength(Vec3 value, double maximum) {
        // A non-finite length collapses the vector to zero instead of spreading NaN into the
        // rates.
        if (!Double.isFinite(value.m_82556_())) return Vec3.f_82478_;
        double maximumSquared = maximum * maximum;
        return value.m_82556_() > maximumSquared ? value.m_82541_().m_82490_(maximum) : value;
    }

    /**
     * Scales the proposed velocity down to the speed permitted by the speed
     * envelope, keeping its direction.
     */
    private static Vec3 applySpeedEnvelope(Vec3 previousVelocity, Vec3 proposedVelocity) {
        Vec3 safePrevious = finiteOrZero(previousVelocity);
        Vec3 safeProposed = finiteOrZero(proposedVelocity);
        double proposedSpeed = safeProposed.m_82553_();
        // A near-zero proposed speed returns exactly zero, which avoids dividing by it when
        // scaling.
        if (proposedSpeed <= 1.0e-9) return Vec3.f_82478_;
        double permittedSpeed = HornetSpeedEnvelopeMath.permittedSpeedBlocksPerTick(
                safePrevious.m_82553_(), safeProposed.f_82480_, proposedSpeed);
        // Scaling by permitted over proposed keeps the direction. For example, proposed 2.0 with
        // permitted 1.5 multiplies each component by 0.75.
        return proposedSpeed > permittedSpeed ? safeProposed.m_82490_(permittedSpeed / proposedSpeed)
                : safeProposed;
    }

    private static Vec3 finiteOrZero(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    private static float approach(float value, float target, float step) {
        // Moves at most one step and never passes the target. For example, from 0.70 toward 0.74
        // with step 0.035, it gives 0.735 and then 0.74.
        if (value < target) return Math.min(target, value + step);
        return Math.max(target, value - step);
    }
}
