/*
 * Runs a fixed-wing flight model for the Molniya1 drone, one call per game tick. prepareHandLaunch
 * and prepareRailLaunch set the attitude, arm the drone, spool the motor and give it a starting
 * velocity. tick then ramps the motor and, unless the drone is crashed or idle and unpowered,
 * turns control inputs and aerodynamic moments into angular rates. Those rates are integrated into
 * a quaternion kept in the entity's persistent data and mirrored onto its yaw, pitch and roll. The
 * same tick then sums thrust, lift, drag and gravity into a velocity, moves the drone, resolves
 * impacts and drains the battery.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Molniya1FlightPhysics {
    public static final double BATTERY_CAPACITY_WH = 720.0D;
    public static final double CONTROL_RANGE_BLOCKS = 25000.0D;
    public static final double VIDEO_RANGE_BLOCKS = 25000.0D;
    public static final double MAXIMUM_SPEED_KILOMETERS_PER_HOUR = 120.0D;
    /**
     * Equals MAXIMUM_SPEED_KILOMETERS_PER_HOUR divided by 3.6.
     */
    public static final double MAXIMUM_SPEED_METERS_PER_SECOND = 33.333333333333336D;
    public static final double HAND_LAUNCH_SPEED_BLOCKS_PER_TICK = 0.82D;
    public static final double RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK = 1.12D;

    /**
     * Seconds per tick: 0.05 s gives 20 ticks per second, which the battery drain and speed clamp
     * rely on.
     */
    private static final double DT = 0.05D;
    private static final String ORIENTATION_TAG = "Molniya1Orientation";
    /**
     * Written into each saved orientation tag beside the quaternion.
     */
    private static final int ORIENTATION_VERSION = 2;
    private static final Vec3 BODY_LEFT = new Vec3(1.0D, 0.0D, 0.0D);
    private static final Vec3 BODY_UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0D, 0.0D, 1.0D);

    /**
     * Full-stick rates per axis, scaled by controlAuthority before they become targets.
     */
    private static final double MAX_PITCH_RATE = Math.toRadians(105.0D);
    private static final double MAX_YAW_RATE = Math.toRadians(58.0D);
    private static final double MAX_ROLL_RATE = Math.toRadians(175.0D);
    private static final double RATE_RESPONSE_PER_SECOND = 7.2D;
    /**
     * Caps the magnitude of the summed angular acceleration vector, and MAX_ANGULAR_RATE caps the
     * resulting rate vector, so no single axis can run away.
     */
    private static final double MAX_ANGULAR_ACCELERATION = Math.toRadians(680.0D);
    private static final double MAX_ANGULAR_RATE = Math.toRadians(210.0D);

    private Molniya1FlightPhysics() {
    }

    /**
     * Derives heading from the horizontal components and pitch from the vertical component of the
     * normalised look vector. Pitch is clamped to ±35 degrees, so a player looking straight up
     * still launches at 35 degrees. Initial velocity is 0.82 along the look vector plus a 0.1
     * upward kick.
     */
    public static void prepareHandLaunch(Molniya1Entity drone, Vec3 lookDirection) {
        Vec3 direction = lookDirection.m_82556_() > 1.0E-6D ? lookDirection.m_82541_() : BODY_FORWARD;
        double heading = Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        double aircraftPitch = Math.toDegrees(Math.asin(Mth.m_14008_(direction.f_82480_, -1.0D, 1.0D)));
        aircraftPitch = Mth.m_14008_(aircraftPitch, -35.0D, 35.0D);
        // The launch rail is cleared before attitude and airborne state are set.
        drone.clearLaunchRail();
        setAttitude(drone, heading, aircraftPitch, 0.0D);
        drone.markAirborne();
        drone.setArmed(true);
        drone.setControlInputs(0.78F, 0.0F, 0.0F, 0.0F);
        drone.setMotorSpool(0.52F);
        drone.m_20256_(direction.m_82490_(HAND_LAUNCH_SPEED_BLOCKS_PER_TICK).m_82520_(0.0D, 0.1D, 0.0D));
    }

    /**
     * Non-horizontal facings such as UP or DOWN fall back to NORTH. The nose is set 14.5 degrees
     * up, and any leftover spin is zeroed so the drone sits still on the rail.
     */
    public static void alignToLaunchRail(Molniya1Entity drone, Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        setAttitude(drone, horizontal.m_122435_(), 14.5D, 0.0D);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
    }

    /**
     * Throttle 0.92 and spool 0.72 are higher than the hand-launch values, and the speed comes
     * from the rail's own launch direction rather than the player's view.
     */
    public static void prepareRailLaunch(Molniya1Entity drone, Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        Vec3 direction = DroneLaunchRailBlock.launchDirection(horizontal);
        drone.clearLaunchRail();
        alignToLaunchRail(drone, horizontal);
        drone.markAirborne();
        drone.setArmed(true);
        drone.setControlInputs(0.92F, 0.0F, 0.0F, 0.0F);
        drone.setMotorSpool(0.72F);
        drone.m_20256_(direction.m_82490_(RAIL_LAUNCH_SPEED_BLOCKS_PER_TICK));
    }

    /**
     * Called once per tick; the order of motor update, attitude integration, linear forces, move,
     * collision and battery drain matters because later steps read values written by earlier ones.
     */
    public static void tick(Molniya1Entity drone) {
        // Runs before the crash check, so the spool still winds down toward zero after a crash or
        // battery depletion.
        updateMotor(drone);
        boolean poweredSystemsAvailable = drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F;
        // A crashed drone, or one still on the ground with no power, skips aerodynamics and only
        // tumbles and falls.
        if (drone.isCrashed() || (!drone.isAirborne() && !poweredSystemsAvailable)) {
            tickUnpowered(drone);
            return;
        }

        FlightQuaternion orientation = loadOrientation(drone);

        // Ground take-off: with more than 0.35 throttle the drone is pushed 0.52 along its nose
        // plus 0.19 up and marked airborne.
        if (!drone.isAirborne() && drone.m_20096_() && drone.getThrottleInput() > 0.35F) {
            Vec3 launchForward = orientation.rotateBodyToWorld(BODY_FORWARD).m_82541_();
            drone.m_20256_(launchForward.m_82490_(0.52D).m_82520_(0.0D, 0.19D, 0.0D));
            drone.markAirborne();
        }

        double leftWingAuthority = DronePhysicalDamageSystem.fixedWingSurfaceAuthority(
                drone,
                DronePhysicalPart.LEFT_WING,
                DronePhysicalPart.LEFT_BOOM);
        double rightWingAuthority = DronePhysicalDamageSystem.fixedWingSurfaceAuthority(
                drone,
                DronePhysicalPart.RIGHT_WING,
                DronePhysicalPart.RIGHT_BOOM);
        double tailAuthority = DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.TAIL);
        double physicalControl = DronePhysicalDamageSystem.controlAuthority(drone);
        // With the tail fully lost the tail term falls from 1.0 to 0.28. The product is clamped to
        // 0..1.25, then zeroed when unpowered, so a dead drone glides with no stick response.
        double controlAuthority = Mth.m_14008_(DroneDamageSystemV2.controlAuthority(drone)
                * physicalControl
                * (0.28D + tailAuthority * 0.72D), 0.0D, 1.25D)
                * (poweredSystemsAvailable ? 1.0D : 0.0D);
        double structureAuthority = Mth.m_14008_(
                DroneDamageSystemV2.structuralAuthority(drone)
                        * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.STRUCTURE),
                0.0D,
                1.0D);
        // Lift uses the mean of both wing authorities, while their difference adds a roll moment
        // further down, so losing one wing makes the drone roll.
        double liftSurfaceAuthority = (leftWingAuthority + rightWingAuthority) * 0.5D;
        double wingAsymmetry = rightWingAuthority - leftWingAuthority;

        Vec3 worldVelocity = finiteOrZero(drone.m_20184_());
        Vec3 bodyVelocity = orientation.rotateWorldToBody(worldVelocity);
        double forwardSpeed = Math.max(0.0D, bodyVelocity.f_82481_);
        double speed = worldVelocity.m_82553_();
        double angleOfAttack = FixedWingGlideMath.angleOfAttackRadians(bodyVelocity.f_82481_, bodyVelocity.f_82480_);
        // The 0.04 floor keeps the sideslip angle finite when forward speed is near zero.
        double sideslip = Math.atan2(bodyVelocity.f_82479_, Math.max(0.04D, Math.abs(bodyVelocity.f_82481_)));

        // Vector order is pitch, yaw, roll, matching the body X, Y and Z axes; yaw input is
        // negated.
        Vec3 desiredRates = new Vec3(
                drone.getPitchInput() * MAX_PITCH_RATE,
                -drone.getYawInput() * MAX_YAW_RATE,
                drone.getRollInput() * MAX_ROLL_RATE).m_82490_(controlAuthority);
        Vec3 currentRates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond());
        // Control effectiveness grows with airspeed: 0.65 forward speed alone gives full
        // authority, the motor adds up to 0.35 of prop wash, and the floor keeps 0.18. Example:
        // forward speed 0.13 and spool 0.5 give 0.2 + 0.175 = 0.375.
        double airflowAuthority = Mth.m_14008_(forwardSpeed / 0.65D
                + (poweredSystemsAvailable ? drone.getMotorSpool() * 0.35D : 0.0D), 0.18D, 1.0D);
        Vec3 rateAcceleration = desiredRates.m_82546_(currentRates).m_82490_(RATE_RESPONSE_PER_SECOND * airflowAuthority);
        // Angle of attack and sideslip produce restoring pitch and yaw moments scaled by tail
        // authority, each axis is damped by its own rate, and wing asymmetry adds roll.
        Vec3 aerodynamicAngularAcceleration = new Vec3(
                angleOfAttack * 1.35D * airflowAuthority * tailAuthority - currentRates.f_82479_ * 0.34D,
                sideslip * 1.05D * airflowAuthority * tailAuthority - currentRates.f_82480_ * 0.44D,
                -currentRates.f_82481_ * 0.22D + wingAsymmetry * airflowAuthority * 2.45D);
        Vec3 angularAcceleration = clampLength(rateAcceleration.m_82549_(aerodynamicAngularAcceleration), MAX_ANGULAR_ACCELERATION);
        Vec3 nextRates = clampLength(currentRates.m_82549_(angularAcceleration.m_82490_(DT)), MAX_ANGULAR_RATE);
        drone.setAngularRates(nextRates.f_82479_, nextRates.f_82480_, nextRates.f_82481_);
        // The new rates are stored before integration, and the orientation is saved and published
        // immediately so later steps in this tick use the updated attitude.
        orientation = orientation.integrateBodyRates(nextRates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);

        double totalMass = Molniya1Data.totalMassKilograms(drone.getFrameStack());
        double massFactor = FixedWingGlideMath.massAccelerationScale(5.2D, totalMass, 0.48D, 1.0D);
        // Lift coefficient is 0.56 at zero angle of attack, clamped to -0.48..1.28, then reduced
        // by the stall curve between 27 and 38 degrees.
        double liftCoefficient = Mth.m_14008_(0.56D + angleOfAttack * 2.75D, -0.48D, 1.28D);
        liftCoefficient *= FixedWingGlideMath.stallLiftRetention(
                angleOfAttack,
                Math.toRadians(27.0D),
                Math.toRadians(38.0D),
                0.82D);

        // Heavier payloads get extra thrust: 5.2 kg gives 1.0, 7.2 kg gives 1 + 0.385 × 0.257 ≈
        // 1.099, and the 1.47 cap is reached near 2.83 times base mass.
        double propulsionLoadReserve = Mth.m_14008_(
                1.0D + Math.max(0.0D, (totalMass / 5.2D) - 1.0D) * 0.257D,
                1.0D,
                1.47D);
        double thrustAcceleration = poweredSystemsAvailable
                ? drone.getMotorSpool() * 0.034D * massFactor * propulsionLoadReserve * propulsionAuthority(drone)
                : 0.0D;
        double wingFlowSpeedSquared = FixedWingGlideMath.wingFlowSpeedSquared(
                forwardSpeed,
                bodyVelocity.f_82480_);
        double liftAcceleration = wingFlowSpeedSquared
                * 0.052D * liftCoefficient * massFactor * structureAuthority * liftSurfaceAuthority;
        // Drag per body axis grows with speed; sideways drag is strongest and forward drag
        // weakest, so the airframe tends to align with its flight path.
        Vec3 bodyDragAcceleration = new Vec3(
                -bodyVelocity.f_82479_ * (0.060D + speed * 0.030D),
                -bodyVelocity.f_82480_ * (0.020D + speed * 0.012D),
                -bodyVelocity.f_82481_ * (0.0055D + Math.abs(bodyVelocity.f_82481_) * 0.0040D));
        FixedWingGlideMath.LiftDirection liftDirection = FixedWingGlideMath.liftDirection(
                forwardSpeed,
                bodyVelocity.f_82480_);
        Vec3 aerodynamicLiftBody = BODY_UP.m_82490_(liftAcceleration * liftDirection.bodyUp())
                .m_82549_(BODY_FORWARD.m_82490_(liftAcceleration * liftDirection.bodyForward()));
        Vec3 bodyAcceleration = BODY_FORWARD.m_82490_(thrustAcceleration)
                .m_82549_(aerodynamicLiftBody)
                .m_82549_(bodyDragAcceleration);
        // Gravity of 0.043 per tick is added in world space after the body forces are rotated out.
        Vec3 worldAcceleration = orientation.rotateBodyToWorld(bodyAcceleration).m_82520_(0.0D, -0.043D, 0.0D);

        Vec3 nextVelocity = finiteOrZero(worldVelocity.m_82549_(worldAcceleration));
        nextVelocity = clampToMaximumSpeed(nextVelocity);
        // The velocity before the move is kept for impact and detonation checks, since the move
        // may change the entity's velocity.
        Vec3 impactVelocity = nextVelocity;
        AABB entityContactStartBounds = drone.m_20191_();
        drone.m_20256_(nextVelocity);
        drone.f_19812_ = true;
        drone.m_6478_(MoverType.SELF, nextVelocity);
        AABB entityContactEndBounds = drone.m_20191_();

        // If either of the entity's collision flags is set after the move, the impact handler
        // runs. Processing stops if the drone was removed or embedded, so a destroyed drone is not
        // drained or slowed further.
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(impactVelocity);
            if (drone.m_213877_() || drone.isImpactEmbedded()) {
                return;
            }
        }
        // Swept contact uses the bounds from before and after the move, so entities passed through
        // within one tick are still detected.
        if (drone.trySweptEntityContactDetonation(entityContactStartBounds, entityContactEndBounds, impactVelocity)) {
            return;
        }

        drone.m_20256_(finiteOrZero(drone.m_20184_().m_82490_(0.998D)));
        if (poweredSystemsAvailable) {
            drainBattery(drone, totalMass);
        }
    }

    /**
     * Spin decays by 12% per tick. An embedded drone is frozen in place without changing its
     * attitude; otherwise it falls under 0.045 gravity with 0.985 drag.
     */
    private static void tickUnpowered(Molniya1Entity drone) {
        Vec3 rates = new Vec3(
                drone.getAngularPitchRadiansPerSecond(),
                drone.getAngularYawRadiansPerSecond(),
                drone.getAngularRollRadiansPerSecond()).m_82490_(0.88D);
        drone.setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);
        if (drone.isImpactEmbedded()) {
            drone.m_20256_(Vec3.f_82478_);
            return;
        }
        FlightQuaternion orientation = loadOrientation(drone).integrateBodyRates(rates, DT);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);

        Vec3 velocity = clampToMaximumSpeed(finiteOrZero(drone.m_20184_().m_82520_(0.0D, -0.045D, 0.0D).m_82490_(0.985D)));
        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        if (drone.f_19862_ || drone.f_19863_) {
            drone.onFlightImpact(velocity);
        }
    }

    /**
     * The spool target is throttle times propulsion authority, or zero when disarmed, crashed or
     * out of battery. It rises by 0.035 per tick and falls by 0.055, so 0 to 1 takes about 29
     * ticks and 1 to 0 about 19.
     */
    private static void updateMotor(Molniya1Entity drone) {
        double propulsionAuthority = propulsionAuthority(drone);
        float target = drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F
                ? (float) (drone.getThrottleInput() * propulsionAuthority)
                : 0.0F;
        float step = target > drone.getMotorSpool() ? 0.035F : 0.055F;
        drone.setMotorSpool(approach(drone.getMotorSpool(), target, step));
    }

    /**
     * The left-middle rotor group multiplied by battery and flight-controller authority; it scales
     * both the spool target and the thrust.
     */
    private static double propulsionAuthority(Molniya1Entity drone) {
        return DronePhysicalDamageSystem.rotorAuthority(
                drone,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.MOTOR_MIDDLE_LEFT,
                DronePhysicalPart.PROPELLER_MIDDLE_LEFT)
                * DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.BATTERY, DronePhysicalPart.FLIGHT_CONTROLLER);
    }

    /**
     * Dividing by 72000 converts watts into watt-hours per tick, since 3600 s × 20 ticks = 72000.
     * At spool 1 and 5.2 kg, 1474 W drains about 0.0205 Wh per tick, so 720 Wh lasts about 35,200
     * ticks, roughly 29 minutes.
     */
    private static void drainBattery(Molniya1Entity drone, double mass) {
        double spool = drone.getMotorSpool();
        double watts = 24.0D + 1450.0D * spool * spool * Mth.m_14008_(mass / 5.2D, 1.0D, 1.85D);
        drone.setBatteryWattHours(drone.getBatteryWattHours() - watts / 72000.0D);
    }

    private static void setAttitude(Molniya1Entity drone, double headingDegrees, double aircraftPitchDegrees, double rollDegrees) {
        FlightQuaternion orientation = FlightQuaternion.fromAircraftEulerDegrees(headingDegrees, aircraftPitchDegrees, rollDegrees);
        saveOrientation(drone, orientation);
        publishOrientation(drone, orientation);
    }

    /**
     * Without a saved tag, the attitude is rebuilt from the entity's yaw, negated pitch and roll,
     * which inverts the sign used in publishOrientation.
     */
    private static FlightQuaternion loadOrientation(Molniya1Entity drone) {
        CompoundTag persistent = drone.getPersistentData();
        FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                drone.m_146908_(),
                -drone.m_146909_(),
                drone.getRollDegrees());
        return persistent.m_128441_(ORIENTATION_TAG)
                ? FlightQuaternion.load(persistent.m_128469_(ORIENTATION_TAG), fallback)
                : fallback;
    }

    private static void saveOrientation(Molniya1Entity drone, FlightQuaternion orientation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", ORIENTATION_VERSION);
        orientation.save(tag);
        drone.getPersistentData().m_128365_(ORIENTATION_TAG, tag);
    }

    /**
     * Published pitch is clamped to ±89 degrees while the stored quaternion keeps the full
     * attitude, so looping flight survives the round trip.
     */
    private static void publishOrientation(Molniya1Entity drone, FlightQuaternion orientation) {
        double aircraftPitch = Mth.m_14008_(orientation.pitchDegrees(), -89.0D, 89.0D);
        drone.m_146922_((float) orientation.headingDegrees());
        drone.m_146926_((float) -aircraftPitch);
        drone.setRollDegrees((float) orientation.rollDegrees());
    }

    private static Vec3 clampLength(Vec3 value, double maximum) {
        // A non-finite vector collapses to zero rather than producing NaN after normalisation.
        if (!Double.isFinite(value.m_82556_())) {
            return Vec3.f_82478_;
        }
        double maximumSquared = maximum * maximum;
        return value.m_82556_() > maximumSquared ? value.m_82541_().m_82490_(maximum) : value;
    }

    // Maximum speed expressed in blocks per tick.
    private static Vec3 clampToMaximumSpeed(Vec3 velocity) {
        // MAXIMUM_SPEED_METERS_PER_SECOND × DT = 33.333 × 0.05 ≈ 1.6667.
        return clampLength(velocity, 1.6666666666666667D);
    }

    private static Vec3 finiteOrZero(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    /**
     * Moves value toward target by at most step and never overshoots; for example, 0.98 toward 1.0
     * with step 0.035 gives exactly 1.0.
     */
    private static float approach(float value, float target, float step) {
        if (value < target) {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }
}
