/*
 * Advances a SYCH-1 drone's flight by one server tick, and provides the persistent-data tags that
 * hold its stick commands, flight mode and telemetry. tickDrone sends FLYING and GROUND_TAKEOFF
 * drones to tickSixDof. Every other state goes to tickNonFlyingDrone, which only resets tags and
 * eases the visual pitch and roll inputs back to zero. tickSixDof loads a FlightState from the
 * rigid-body tag and reads the commands stored by setControlInputs. It turns air-relative velocity
 * into body-frame forces and moments, integrates velocity in metres per second and attitude
 * through body rates, and then writes a per-tick velocity and the telemetry back through
 * publishState. Commands count only while direct control is on and the last input tick is within
 * the configured timeout. The public getters read the stored tags and use fallbacks when a tag is
 * missing.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side six-degree-of-freedom SYCH-1 flight dynamics.
 *
 * <p>Aerodynamic force, propulsion, gravity, ground handling and moments are combined
 * into one velocity and attitude update per tick. The resulting velocity is handed to
 * the entity; the attitude and telemetry are stored in the entity's persistent data.</p>
 */
public final class Sych1FlightPhysics {
    /**
     * Persistent-data keys shared by the tick and the public accessors. Renaming one leaves the
     * values already stored under the old key unread.
     */
    private static final String TAG_DIRECT_CONTROL = "Sych1DirectControl";
    private static final String TAG_PITCH_COMMAND = "Sych1PitchCommand";
    private static final String TAG_ROLL_COMMAND = "Sych1RollCommand";
    private static final String TAG_YAW_COMMAND = "Sych1YawCommand";
    private static final String TAG_THROTTLE_COMMAND = "Sych1ThrottleCommand";
    private static final String TAG_PARKING_BRAKE = "Sych1ParkingBrake";
    private static final String TAG_LAST_INPUT_TICK = "Sych1LastInputTick";
    private static final String TAG_THROTTLE = "Sych1Throttle";
    private static final String TAG_AIRSPEED = "Sych1Airspeed";
    private static final String TAG_BANK_ANGLE = "Sych1BankAngle";
    private static final String TAG_PITCH_ANGLE = "Sych1PitchAngle";
    private static final String TAG_HEADING = "Sych1Heading";
    private static final String TAG_WIND_SPEED = "Sych1WindSpeed";
    private static final String TAG_TURBULENCE = "Sych1Turbulence";
    private static final String TAG_TAKEOFF_RELEASE = "Sych1TakeoffRelease";
    private static final String TAG_FLIGHT_INITIALIZED = "Sych1FlightInitialized";
    private static final String TAG_FLIGHT_MODE = "Sych1FlightMode";
    /**
     * Nested compound holding orientation, angular rates, throttle and spool. FlightState.save
     * writes it, and every reset path in this class removes it.
     */
    private static final String TAG_RIGID_BODY = "Sych1RigidBodyV2";
    /**
     * FlightState.load discards a rigid-body tag whose Version is below this, so raising the
     * number discards every stored rigid-body state once.
     */
    private static final int RIGID_BODY_STATE_VERSION = 3;

    /**
     * One tick lasts 1/20 s. It is the integration step, and also the factor that turns metres per
     * second back into per-tick entity velocity.
     */
    private static final double TICK_SECONDS = 0.05;
    /**
     * Used only for propeller-wash pressure. Aerodynamic forces use the density from the
     * atmosphere sample instead.
     */
    private static final double AIR_DENSITY = 1.225;
    private static final double GRAVITY_METERS_PER_SECOND_SQUARED = 9.81;

    /**
     * Fallback when no throttle is stored. prepareHandLaunch and setDirectControlEnabled also seed
     * it, the latter only outside GROUND_TAKEOFF.
     */
    private static final double DEFAULT_THROTTLE = 0.62;
    /**
     * Throttle is driven by rate, not position. A held full command adds 0.0315 per tick, so going
     * from 0 to 1 takes 32 ticks, about 1.6 s.
     */
    private static final double THROTTLE_CHANGE_PER_TICK = 0.0315;
    /**
     * When input is lost, an airborne drone drifts towards 0.58 by 0.004 per tick, so 1.0 takes
     * 105 ticks to settle. On the runway the target is 0, reached at 0.05 per tick.
     */
    private static final double FAILSAFE_THROTTLE = 0.58;
    private static final double GROUND_FAILSAFE_THROTTLE = 0.0;
    private static final double AIRBORNE_FAILSAFE_STEP = 0.004;
    private static final double GROUND_FAILSAFE_STEP = 0.05;

    /**
     * Caps net world acceleration, so velocity changes by at most 1.75 m/s per tick.
     */
    private static final double MAX_LINEAR_ACCELERATION = 35.0;
    /**
     * Limits the length of the body angular-velocity vector in radians per second, not each axis
     * separately.
     */
    private static final double MAX_ANGULAR_RATE = Math.toRadians(260.0);
    /**
     * Reference speed for runway steering, runway pitch target and runway wind influence. It is
     * also returned as blocks per second.
     */
    private static final double MINIMUM_TAKEOFF_SPEED = 11.5;
    private static final double GEAR_DRAG_COEFFICIENT = 0.024;
    private static final double ROLLING_RESISTANCE_COEFFICIENT = 0.020;
    /**
     * Brake decelerations in m/s². The tick scales them down as the landing-gear condition falls.
     */
    private static final double WHEEL_BRAKE_DECELERATION = 6.5;
    private static final double PARKING_BRAKE_DECELERATION = 12.0;

    /**
     * Runway rates. Pitch moves at up to 2.1° per tick and roll levels at 4.5° per tick.
     */
    private static final double RUNWAY_MAX_YAW_RATE = Math.toRadians(26.0);
    private static final double RUNWAY_PITCH_RATE = Math.toRadians(42.0);
    private static final double RUNWAY_ROLL_LEVEL_RATE = Math.toRadians(90.0);
    /**
     * After leaving the runway the release value climbs from 0 to 1 in 19 ticks, since 18 steps
     * reach only 0.99.
     */
    private static final double TAKEOFF_RELEASE_PER_TICK = 0.055;

    /**
     * Stabilized-mode targets and gains. Angle errors are turned into desired body rates, and rate
     * errors into moments limited by the available control moment.
     */
    private static final double STABILIZED_NEUTRAL_PITCH = 0.0;
    private static final double STABILIZED_MAX_BANK_ANGLE = 45.0;
    private static final double STABILIZED_MAX_PITCH_RATE = Math.toRadians(72.0);
    private static final double STABILIZED_MAX_ROLL_RATE = Math.toRadians(105.0);
    private static final double STABILIZED_PITCH_ANGLE_GAIN = 2.2;
    private static final double STABILIZED_ROLL_ANGLE_GAIN = 2.5;
    private static final double STABILIZED_PITCH_RATE_GAIN = 1.8;
    private static final double STABILIZED_ROLL_RATE_GAIN = 2.0;
    /**
     * A stick deflection smaller than this counts as released. Stabilized mode then switches that
     * axis from commanding a rate to holding an angle.
     */
    private static final float CONTROL_DEAD_ZONE = 0.001F;

    /**
     * Control moment coefficients. They are scaled by the available actuator authority
     * and applied to airflow pressure plus propeller-wash pressure, so the controls keep
     * some authority at low airspeed.
     */
    private static final double ELEVON_PITCH_MOMENT_COEFFICIENT = 0.060;
    private static final double ELEVON_ROLL_MOMENT_COEFFICIENT = 0.025;
    private static final double YAW_MOMENT_COEFFICIENT = 0.030;
    /**
     * Sideslip multiplied by this gives the restoring yaw moment in calculateAerodynamicMoment.
     */
    private static final double YAW_WEATHERCOCK_MOMENT_COEFFICIENT = 0.12;
    /**
     * Yaw-rate damping gain, used only in Stabilized mode while the yaw input is released.
     */
    private static final double STABILIZED_YAW_DAMPING_GAIN = 1.35;
    /**
     * At full spool this adds 0.5 × 1.225 × 81 ≈ 49.6 Pa to the control-surface pressure, even
     * when the drone is standing still.
     */
    private static final double PROPELLER_WASH_SPEED = 9.0;

    /**
     * Body axes are x left, y up and z forward. Body-velocity components are read in this order,
     * so the third one is forward airspeed.
     */
    private static final Vec3 BODY_LEFT = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 BODY_UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0, 0.0, 1.0);
    /**
     * tickSixDof bound to the FlightDynamicsModel interface. tickDrone calls the dynamics only
     * through this field.
     */
    private static final FlightDynamicsModel<Sych1Entity> DYNAMICS_MODEL = Sych1FlightPhysics::tickSixDof;

    private Sych1FlightPhysics() {
    }

    /**
     * Resolves the loadout from the frame stack on every call, then delegates.
     */
    public static void tickDrone(ServerLevel level, Sych1Entity drone) {
        DroneLoadoutSpecification loadout = DroneLoadoutSpecification.resolveSych1(drone.getFrameStack());
        tickDrone(level, drone, loadout);
    }

    /**
     * Only FLYING and GROUND_TAKEOFF run the dynamics. The other states never have their entity
     * velocity changed here.
     */
    public static void tickDrone(ServerLevel level, Sych1Entity drone, DroneLoadoutSpecification loadout) {
        Sych1State droneState = drone.getDroneState();
        if (droneState != Sych1State.FLYING && droneState != Sych1State.GROUND_TAKEOFF) {
            tickNonFlyingDrone(drone);
            return;
        }
        DYNAMICS_MODEL.tick(level, drone, loadout);
    }

    /**
     * Forces use the attitude loaded at the start of the tick. The attitude update comes after the
     * velocity step, so a new orientation first affects forces on the next tick.
     */
    private static void tickSixDof(
        ServerLevel level,
        Sych1Entity drone,
        DroneLoadoutSpecification loadout
    ) {
        CompoundTag data = drone.getPersistentData();
        FlightState state = FlightState.load(drone, data);
        // Stale or disabled input comes back with every command at zero and available set to
        // false.
        ControlInput input = readControlInput(level, data);
        DronePowerSystem.PowerSnapshot power = DronePowerSystem.getSnapshot(drone);
        // Reads false whenever the gear is retracted, whatever the stored flag says.
        boolean parkingBrakeArmed = isParkingBrakeEnabled(drone);

        // The runway phase picks a throttle failsafe that cuts power quickly to zero. Airborne, it
        // eases towards cruise throttle.
        state.throttle = updateThrottle(
            state.throttle,
            input.throttle(),
            input.available(),
            drone.getDroneState() == Sych1State.GROUND_TAKEOFF ? GROUND_FAILSAFE_THROTTLE : FAILSAFE_THROTTLE,
            drone.getDroneState() == Sych1State.GROUND_TAKEOFF ? GROUND_FAILSAFE_STEP : AIRBORNE_FAILSAFE_STEP
        );

        // First-order lag on spool. With a response rate of 4 per second the blend is 1 − e^−0.2 ≈
        // 0.181, so spool covers about 18% of the remaining gap each tick. The target already
        // includes the power and damage factors.
        double motorBlend = 1.0 - Math.exp(-loadout.motorResponsePerSecond() * TICK_SECONDS);
        state.engineSpool = lerp(
            state.engineSpool,
            state.throttle * power.propulsionPowerFactor() * DroneDamageSystem.propulsionFactor(drone),
            motorBlend
        );

        /*
         * Entity velocity is stored per tick; force integration works in metres
         * (blocks) per second, hence the factor of 20.
         */
        Vec3 worldVelocity = finiteOrZero(drone.m_20184_().m_82490_(20.0));
        DroneAtmosphereModel.AtmosphereSample atmosphere = DroneAtmosphereModel.sample(level, drone);
        boolean runwayPhase = drone.getDroneState() == Sych1State.GROUND_TAKEOFF;
        // Must run every tick, because it advances or resets the release ramp stored in the tags.
        double takeoffRelease = updateTakeoffRelease(drone, data, runwayPhase);
        // On the runway, wind influence comes from ground speed relative to takeoff speed.
        // Airborne, it comes from the release ramp.
        double windInfluence = runwayPhase
            ? DroneTakeoffStabilityMath.runwayWindInfluence(worldVelocity.m_165924_(), MINIMUM_TAKEOFF_SPEED)
            : DroneTakeoffStabilityMath.airborneWindInfluence(takeoffRelease);
        Vec3 effectiveWind = atmosphere.windVelocityMetersPerSecond().m_82490_(windInfluence);
        boolean groundContact = drone.m_20096_();
        // The wheel brake needs ground contact, gear down, live input, a throttle command below
        // −0.05 and throttle already at zero. Pulling back first winds throttle down, and holding
        // it back then brakes.
        boolean wheelBrakeActive = groundContact && !drone.isGearRetracted()
            && input.available() && input.throttle() < -0.05F && state.throttle <= 0.001;
        boolean parkingBrakeActive = groundContact && parkingBrakeArmed && !drone.isGearRetracted();
        // Air-relative velocity. Flying 20 m/s north against a 5 m/s wind from the north gives 25
        // m/s of airflow.
        Vec3 airVelocity = finiteOrZero(worldVelocity.m_82546_(effectiveWind));
        Vec3 bodyVelocity = state.orientation.rotateWorldToBody(airVelocity);
        double totalAirspeed = airVelocity.m_82553_();
        // Floored at zero, so moving backwards gives no forward airspeed for thrust or telemetry.
        double forwardAirspeed = Math.max(0.0, bodyVelocity.f_82481_);
        /*
         * Wing flow uses only the forward and vertical body components, so sideways
         * airflow does not contribute to lift.
         */
        double wingFlowSpeedSquared = forwardAirspeed * forwardAirspeed
            + bodyVelocity.f_82480_ * bodyVelocity.f_82480_;
        // The 0.25 m/s floor keeps the angle finite with no forward speed. Sinking at 2 m/s while
        // stationary gives atan2(2, 0.25) ≈ 83°.
        double forwardReference = Math.max(0.25, forwardAirspeed);
        double angleOfAttack = Math.atan2(-bodyVelocity.f_82480_, forwardReference);
        // The sign follows the body-left velocity component. The 0.5 m/s floor stops sideslip
        // jumping to ±90° at rest.
        double sideslip = Math.atan2(bodyVelocity.f_82479_, Math.max(0.50, forwardAirspeed));
        // q = ½ρV². At ρ = 1.225 and 20 m/s this is 245 Pa. Drag and side force use this total;
        // lift uses the wing-flow pressure.
        double totalDynamicPressure = 0.5 * atmosphere.airDensityKilogramsPerCubicMeter()
            * totalAirspeed * totalAirspeed;
        double wingDynamicPressure = 0.5 * atmosphere.airDensityKilogramsPerCubicMeter()
            * wingFlowSpeedSquared;

        DroneAirframeSpecification airframe = DroneAirframeSpecification.SYCH_1;
        double liftCoefficient = calculateLiftCoefficient(airframe, angleOfAttack);
        // Zero at or below the stall angle. It adds up to 0.90 to the drag coefficient.
        double stallSeverity = calculateStallSeverity(airframe, angleOfAttack);

        /*
         * Above 86% of the loadout's maximum level speed an extra drag term grows
         * quadratically with the overspeed margin, so thrust and drag balance near
         * the configured maximum.
         */
        double maximumLevelSpeed = loadout.maximumLevelSpeedMetersPerSecond();
        // Example with a 30 m/s maximum: onset is 25.8 m/s, at 30 m/s the ratio is 1 and the extra
        // coefficient is 0.24. The ratio stops at 1.75, which gives 0.735.
        double speedLimitOnset = maximumLevelSpeed * 0.86;
        // This test is true only for a maximum speed of zero or below. It turns the term off
        // instead of dividing by zero.
        double overspeedRatio = maximumLevelSpeed <= speedLimitOnset
            ? 0.0
            : clamp((totalAirspeed - speedLimitOnset) / (maximumLevelSpeed - speedLimitOnset), 0.0, 1.75);
        double calibratedHighSpeedDrag = overspeedRatio * overspeedRatio * 0.24;

        double dragCoefficient = airframe.parasiticDragCoefficient()
            + airframe.inducedDragFactor() * liftCoefficient * liftCoefficient
            + stallSeverity * 0.90
            + calibratedHighSpeedDrag
            + (drone.isGearRetracted() ? 0.0 : GEAR_DRAG_COEFFICIENT);
        double leftWingFactor = DroneDamageSystem.leftWingFactor(drone);
        double rightWingFactor = DroneDamageSystem.rightWingFactor(drone);
        // The average wing factor scales lift. The difference between the two factors drives the
        // asymmetric roll moment further down.
        double averageWingFactor = (leftWingFactor + rightWingFactor) * 0.5;
        double liftNewtons = wingDynamicPressure * airframe.wingAreaSquareMeters()
            * liftCoefficient * averageWingFactor;
        double dragNewtons = totalDynamicPressure * airframe.wingAreaSquareMeters() * dragCoefficient;
        // Negative sign, so the side force pushes against the sideslip.
        double sideForceNewtons = -totalDynamicPressure * airframe.sideAreaSquareMeters()
            * airframe.sideForceCoefficient() * sideslip;
        double thrustNewtons = calculateAvailableThrust(loadout, forwardAirspeed, state.engineSpool);

        // Drag acts against the full body airflow direction. Body forward is the fallback when the
        // air is still.
        Vec3 airflowDirectionBody = totalAirspeed > 1.0E-4
            ? bodyVelocity.m_82541_()
            : BODY_FORWARD;
        // Wing-flow direction ignores sideways flow and backward motion, matching the wing
        // pressure above.
        Vec3 wingFlowDirectionBody = wingFlowSpeedSquared > 1.0E-8
            ? new Vec3(0.0, bodyVelocity.f_82480_, Math.max(0.0, bodyVelocity.f_82481_)).m_82541_()
            : BODY_FORWARD;
        // Lift is perpendicular to the wing flow and the left axis. Pure forward flow gives body
        // up, which is also the fallback when the product is near zero.
        Vec3 liftDirectionBody = wingFlowDirectionBody.m_82537_(BODY_LEFT);
        liftDirectionBody = liftDirectionBody.m_82556_() < 1.0E-8
            ? BODY_UP
            : liftDirectionBody.m_82541_();
        Vec3 aerodynamicBodyForce = BODY_LEFT.m_82490_(sideForceNewtons)
            .m_82549_(liftDirectionBody.m_82490_(liftNewtons))
            .m_82549_(airflowDirectionBody.m_82490_(-dragNewtons));
        // Thrust acts along body forward only, so engine force alone adds no moment unless the
        // centre of mass is shifted.
        Vec3 thrustBodyForce = BODY_FORWARD.m_82490_(thrustNewtons);
        Vec3 bodyForce = aerodynamicBodyForce.m_82549_(thrustBodyForce);
        Vec3 worldForce = state.orientation.rotateBodyToWorld(bodyForce);

        // Rolling resistance applies only on the runway while touching the ground. It opposes
        // horizontal motion with m·g·0.020, which is 1.96 N for a 10 kg loadout.
        if (runwayPhase && drone.m_20096_()) {
            Vec3 horizontalVelocity = new Vec3(worldVelocity.f_82479_, 0.0, worldVelocity.f_82481_);
            if (horizontalVelocity.m_82556_() > 1.0E-6) {
                worldForce = worldForce.m_82549_(horizontalVelocity.m_82541_()
                    .m_82490_(-loadout.totalMassKilograms() * GRAVITY_METERS_PER_SECOND_SQUARED * ROLLING_RESISTANCE_COEFFICIENT));
            }
        }
        // Gravity is added in world space after the body forces are rotated, so it always points
        // straight down.
        worldForce = worldForce.m_82520_(0.0, -loadout.totalMassKilograms() * GRAVITY_METERS_PER_SECOND_SQUARED, 0.0);
        // A non-finite force sum is zeroed, so this tick adds no acceleration.
        worldForce = finiteOrZero(worldForce);

        // A mass of zero makes the quotient non-finite, and clampLength then returns zero
        // acceleration instead of NaN.
        Vec3 acceleration = clampLength(
            worldForce.m_82490_(1.0 / loadout.totalMassKilograms()),
            MAX_LINEAR_ACCELERATION
        );
        // Explicit Euler step in metres per second, using this tick's force with the velocity from
        // the start of the tick.
        Vec3 nextVelocity = worldVelocity.m_82549_(
            acceleration.m_82490_(TICK_SECONDS)
        );
        /*
         * Hard speed ceiling: the lower of the airframe's safe speed and the loadout's
         * maximum level speed, reduced as structural integrity drops.
         */
        double structureCondition = DroneDamageSystem.getCondition(drone, DroneSubsystem.STRUCTURE);
        // A structure condition of 1 keeps the full limit and 0 keeps 62% of it. At 0.5 the factor
        // is 0.81, so a 30 m/s limit becomes 24.3 m/s.
        double structuralSpeedFactor = 0.62 + 0.38 * structureCondition;
        double calibratedSpeedLimit = Math.min(
            airframe.maximumSafeSpeedMetersPerSecond(),
            maximumLevelSpeed
        ) * structuralSpeedFactor;
        nextVelocity = clampLength(nextVelocity, calibratedSpeedLimit);
        // Applied after the speed cap. It keeps speed along the nose, lets tyre grip reduce
        // sideways speed and removes downward velocity.
        if (runwayPhase && drone.m_20096_()) {
            nextVelocity = constrainRunwayVelocity(
                state.orientation,
                nextVelocity,
                DroneDamageSystem.getCondition(drone, DroneSubsystem.LANDING_GEAR)
            );
        }
        // At gear condition 0 the wheel brake gives 2.6 m/s² (0.13 m/s per tick). A healthy
        // parking brake removes 0.6 m/s per tick.
        if (groundContact && !drone.isGearRetracted()) {
            double landingGearCondition = DroneDamageSystem.getCondition(drone, DroneSubsystem.LANDING_GEAR);
            if (wheelBrakeActive) {
                nextVelocity = applyGroundBrake(nextVelocity, WHEEL_BRAKE_DECELERATION * (0.40 + 0.60 * landingGearCondition));
            }
            if (parkingBrakeActive) {
                nextVelocity = applyGroundBrake(nextVelocity, PARKING_BRAKE_DECELERATION * (0.35 + 0.65 * landingGearCondition));
                double horizontalSpeedSquared = nextVelocity.f_82479_ * nextVelocity.f_82479_
                    + nextVelocity.f_82481_ * nextVelocity.f_82481_;
                // 0.0324 is 0.18² (m/s)², so any horizontal speed under 0.18 m/s is zeroed
                // outright while the parking brake holds.
                if (horizontalSpeedSquared < 0.0324) {
                    nextVelocity = new Vec3(0.0, nextVelocity.f_82480_, 0.0);
                }
            }
        }

        Sych1FlightMode selectedMode = getFlightMode(drone);
        // Without live input the drone is forced into Stabilized mode. With zero commands it then
        // steers pitch and roll back towards level.
        Sych1FlightMode effectiveMode = input.available() ? selectedMode : Sych1FlightMode.STABILIZED;

        // This authority product is clamped to 0 to 1.5 inside calculateControlMoment, so damage
        // or low power can remove control entirely.
        Vec3 controlMoment = calculateControlMoment(
            airframe,
            state,
            input,
            effectiveMode,
            wingDynamicPressure,
            totalDynamicPressure,
            state.engineSpool,
            loadout.controlAuthorityMultiplier() * power.controlPowerFactor()
                * DroneDamageSystem.controlFactor(drone),
            loadout.momentOfInertiaKilogramMetersSquared()
        );
        Vec3 aerodynamicMoment = calculateAerodynamicMoment(
            airframe,
            state.angularVelocity,
            wingDynamicPressure,
            totalDynamicPressure,
            angleOfAttack,
            sideslip
        );
        // Example: wing factors 1.0 and 0.5, 100 N of lift and a 2 m span give 0.5 × 100 × 2 ×
        // 0.23 = 23 N·m about the roll axis. The absolute value makes the sign depend only on
        // which wing is weaker.
        double asymmetricRollMoment = (leftWingFactor - rightWingFactor)
            * Math.abs(liftNewtons) * airframe.wingSpanMeters() * 0.23;
        /*
         * A loadout whose centre of mass differs from the airframe's nominal one
         * gives the body force a lever arm, adding a moment.
         */
        Vec3 centerOfMassShiftArm = airframe.nominalCenterOfMassBodyMeters()
            .m_82546_(loadout.centerOfMassBodyMeters());
        Vec3 centerOfMassShiftMoment = centerOfMassShiftArm.m_82537_(bodyForce);
        // Moment components are x pitch, y yaw and z roll, matching the order in
        // calculateControlMoment.
        Vec3 totalMoment = controlMoment.m_82549_(aerodynamicMoment)
            .m_82549_(centerOfMassShiftMoment)
            .m_82520_(0.0, 0.0, asymmetricRollMoment);

        // On the runway the summed moments are ignored and attitude is set directly. Only airborne
        // ticks integrate moments through the inertia.
        if (runwayPhase) {
            applyRunwayAttitudeConstraint(state, input, forwardAirspeed, worldVelocity.m_165924_());
        } else {
            Vec3 angularAcceleration = calculateAngularAcceleration(
                totalMoment,
                state.angularVelocity,
                loadout.momentOfInertiaKilogramMetersSquared()
            );
            // The rate is clamped after integration. A non-finite result from a zero inertia
            // component becomes zero here.
            state.angularVelocity = clampLength(
                state.angularVelocity.m_82549_(angularAcceleration.m_82490_(TICK_SECONDS)),
                MAX_ANGULAR_RATE
            );
            state.orientation = state.orientation.integrateBodyRates(state.angularVelocity, TICK_SECONDS);
        }

        /* Convert back to per-tick velocity for the entity. */
        drone.m_20256_(nextVelocity.m_82490_(TICK_SECONDS));
        drone.f_19812_ = true;

        // Runs last, so the saved rigid-body state and telemetry reflect this tick's throttle,
        // spool and attitude.
        publishState(drone, data, state, forwardAirspeed, input, atmosphere);
    }

    /**
     * A missing last-input tick falls back to the current game time and counts as fresh. With a
     * timeout of 10, input stamped at tick 100 is still live at tick 110 and stale at tick 111.
     */
    private static ControlInput readControlInput(ServerLevel level, CompoundTag data) {
        long lastInputTick = getLong(data, TAG_LAST_INPUT_TICK, level.m_46467_());
        boolean available = data.m_128471_(TAG_DIRECT_CONTROL)
            && level.m_46467_() - lastInputTick <= MHWarfareConfig.SERVER.controlInputTimeoutTicks.get();

        return new ControlInput(
            available ? clampInput(data.m_128457_(TAG_PITCH_COMMAND)) : 0.0F,
            available ? clampInput(data.m_128457_(TAG_ROLL_COMMAND)) : 0.0F,
            available ? clampInput(data.m_128457_(TAG_YAW_COMMAND)) : 0.0F,
            available ? clampInput(data.m_128457_(TAG_THROTTLE_COMMAND)) : 0.0F,
            available
        );
    }

    /**
     * The command is a rate. With input available it is added and clamped to 0 to 1. Without input
     * the command is already zero, so the failsafe approach moves the throttle: 0.20 on the runway
     * becomes 0.15.
     */
    private static double updateThrottle(
        double current,
        float command,
        boolean controlAvailable,
        double failsafeThrottle,
        double failsafeStep
    ) {
        double target = current + command * THROTTLE_CHANGE_PER_TICK;
        if (!controlAvailable) {
            target = approach(target, failsafeThrottle, failsafeStep);
        }
        return clamp(target, 0.0, 1.0);
    }

    /**
     * On the runway the ramp is stored as 0. Airborne with no stored ramp, it returns 1 and wind
     * applies fully. Otherwise it adds 0.055, and the tag is removed once it reaches 1.
     */
    private static double updateTakeoffRelease(
        Sych1Entity drone,
        CompoundTag data,
        boolean runwayPhase
    ) {
        if (runwayPhase) {
            data.m_128347_(TAG_TAKEOFF_RELEASE, 0.0);
            return 0.0;
        }
        if (drone.getDroneState() != Sych1State.FLYING || !data.m_128441_(TAG_TAKEOFF_RELEASE)) {
            data.m_128473_(TAG_TAKEOFF_RELEASE);
            return 1.0;
        }

        double release = clamp(
            data.m_128459_(TAG_TAKEOFF_RELEASE) + TAKEOFF_RELEASE_PER_TICK,
            0.0,
            1.0
        );
        if (release >= 1.0) {
            data.m_128473_(TAG_TAKEOFF_RELEASE);
        } else {
            data.m_128347_(TAG_TAKEOFF_RELEASE, release);
        }
        return release;
    }

    /**
     * Splits horizontal velocity into parts along the flattened nose and to its left, and lets
     * tyre grip work only on the sideways part. A vertical nose falls back to world +z.
     */
    private static Vec3 constrainRunwayVelocity(
        FlightQuaternion orientation,
        Vec3 velocityMetersPerSecond,
        double landingGearCondition
    ) {
        Vec3 forward = orientation.rotateBodyToWorld(BODY_FORWARD);
        forward = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        forward = forward.m_82556_() < 1.0E-8 ? BODY_FORWARD : forward.m_82541_();
        // Same handedness as BODY_LEFT: a nose along +z gives left along +x.
        Vec3 left = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 horizontal = new Vec3(velocityMetersPerSecond.f_82479_, 0.0, velocityMetersPerSecond.f_82481_);
        double forwardSpeed = horizontal.m_82526_(forward);
        double lateralSpeed = horizontal.m_82526_(left);
        double correctedLateralSpeed = DroneTakeoffStabilityMath.lateralSpeedAfterTyreGrip(
            lateralSpeed,
            landingGearCondition,
            TICK_SECONDS
        );
        Vec3 correctedHorizontal = forward.m_82490_(forwardSpeed)
            .m_82549_(left.m_82490_(correctedLateralSpeed));
        return new Vec3(
            correctedHorizontal.f_82479_,
            Math.max(0.0, velocityMetersPerSecond.f_82480_),
            correctedHorizontal.f_82481_
        );
    }

    /**
     * Sets runway attitude without moments. Pitch eases towards a target from stick and airspeed,
     * roll eases towards level, and heading turns at a rate scaled by ground speed.
     */
    private static void applyRunwayAttitudeConstraint(
        FlightState state,
        ControlInput input,
        double forwardAirspeed,
        double groundSpeed
    ) {
        double currentHeading = state.orientation.headingDegrees();
        double currentPitch = state.orientation.pitchDegrees();
        double currentRoll = state.orientation.rollDegrees();

        double pitchInput = input.available() ? input.pitch() : 0.0;
        double targetPitch = DroneTakeoffStabilityMath.targetRunwayPitchDegrees(
            pitchInput,
            forwardAirspeed,
            MINIMUM_TAKEOFF_SPEED
        );
        double nextPitch = approach(
            currentPitch,
            targetPitch,
            Math.toDegrees(RUNWAY_PITCH_RATE * TICK_SECONDS)
        );
        double nextRoll = approach(
            currentRoll,
            0.0,
            Math.toDegrees(RUNWAY_ROLL_LEVEL_RATE * TICK_SECONDS)
        );

        /*
         * Ground steering authority rises linearly from 15% at standstill to full
         * authority at takeoff speed.
         */
        double steeringAuthority = 0.15 + 0.85
            * clamp(groundSpeed / MINIMUM_TAKEOFF_SPEED, 0.0, 1.0);
        double headingRate = input.available()
            ? input.yaw() * RUNWAY_MAX_YAW_RATE * steeringAuthority
            : 0.0;
        double headingDelta = Math.toDegrees(headingRate * TICK_SECONDS);
        double nextHeading = wrapDegrees(currentHeading + headingDelta);

        double pitchDelta = wrapDegrees(nextPitch - currentPitch);
        double rollDelta = wrapDegrees(nextRoll - currentRoll);
        /* Angular rates derived from this tick's attitude change. */
        state.angularVelocity = new Vec3(
            -Math.toRadians(pitchDelta) / TICK_SECONDS,
            -Math.toRadians(headingDelta) / TICK_SECONDS,
            Math.toRadians(rollDelta) / TICK_SECONDS
        );
        state.orientation = FlightQuaternion.fromAircraftEulerDegrees(nextHeading, nextPitch, nextRoll);
    }

    /**
     * Uses the lower of static thrust and power-limited thrust, scaled by spool. For 1000 W of
     * electrical power, 820 W gives 41 N at 20 m/s and 102.5 N below 8 m/s, before the static cap.
     */
    private static double calculateAvailableThrust(
        DroneLoadoutSpecification loadout,
        double forwardAirspeed,
        double engineSpool
    ) {
        double staticThrust = loadout.maximumThrustNewtons();
        /*
         * Power-limited thrust from P = T * V, with the speed floored so it stays
         * finite at low speed; 0.82 is the propulsive efficiency.
         */
        double propulsivePower = loadout.availableElectricalPowerWatts() * 0.82;
        double powerLimitedThrust = propulsivePower <= 0.0
            ? 0.0
            : propulsivePower / Math.max(8.0, forwardAirspeed);
        return Math.min(staticThrust, powerLimitedThrust) * clamp(engineSpool, 0.0, 1.0);
    }

    /**
     * Below the stall angle lift grows linearly from the zero-lift angle and is clamped to
     * ±maximum. The stall test uses the raw angle, not the offset one.
     */
    private static double calculateLiftCoefficient(
        DroneAirframeSpecification airframe,
        double angleOfAttack
    ) {
        double effectiveAngle = angleOfAttack - airframe.zeroLiftAngleRadians();
        double linear = airframe.liftSlopePerRadian() * effectiveAngle;
        double absoluteAngle = Math.abs(angleOfAttack);
        if (absoluteAngle <= airframe.stallAngleRadians()) {
            return clamp(
                linear,
                -airframe.maximumLiftCoefficient(),
                airframe.maximumLiftCoefficient()
            );
        }

        /*
         * Past the stall angle lift falls off with angle, down to 15% of the
         * maximum lift coefficient.
         */
        double sign = Math.signum(linear);
        // Example with a 15° stall angle: at 52°, (37/74) = 0.5 remains, giving half the maximum
        // coefficient. The sign follows the linear term, so a zero linear value gives zero lift.
        double postStall = 1.0 - clamp(
            (absoluteAngle - airframe.stallAngleRadians()) / Math.toRadians(74.0),
            0.0,
            0.85
        );
        return sign * airframe.maximumLiftCoefficient() * Math.max(0.15, postStall);
    }

    /**
     * Rises linearly from 0 at the stall angle to 1 at 24° past it. For example, 12° past the
     * stall angle gives 0.5.
     */
    private static double calculateStallSeverity(
        DroneAirframeSpecification airframe,
        double angleOfAttack
    ) {
        return clamp(
            (Math.abs(angleOfAttack) - airframe.stallAngleRadians()) / Math.toRadians(24.0),
            0.0,
            1.0
        );
    }

    /**
     * In Acrobat mode stick deflection maps straight to moment. In Stabilized mode pitch and roll
     * become rate targets met by a limited moment, and released yaw becomes rate damping.
     */
    private static Vec3 calculateControlMoment(
        DroneAirframeSpecification airframe,
        FlightState state,
        ControlInput input,
        Sych1FlightMode mode,
        double wingDynamicPressure,
        double totalDynamicPressure,
        double engineSpool,
        double componentMultiplier,
        Vec3 inertia
    ) {
        double propellerWashPressure = 0.5 * AIR_DENSITY
            * Math.pow(clamp(engineSpool, 0.0, 1.0) * PROPELLER_WASH_SPEED, 2.0);
        // Example: 245 Pa of wing pressure plus 49.6 Pa of wash at full spool gives 294.6 Pa on
        // the control surfaces.
        double wingSurfacePressure = wingDynamicPressure + propellerWashPressure;
        double yawSurfacePressure = totalDynamicPressure + propellerWashPressure;
        double authority = clamp(componentMultiplier, 0.0, 1.5);

        /*
         * Maximum moments the control surfaces can produce at the current pressure.
         * Acrobat applies them directly; Stabilized uses them as limits for a rate command.
         */
        double pitchMoment = wingSurfacePressure * airframe.wingAreaSquareMeters()
            * airframe.meanAerodynamicChordMeters() * ELEVON_PITCH_MOMENT_COEFFICIENT;
        double rollMoment = wingSurfacePressure * airframe.wingAreaSquareMeters()
            * airframe.wingSpanMeters() * ELEVON_ROLL_MOMENT_COEFFICIENT;
        double yawMoment = yawSurfacePressure * airframe.sideAreaSquareMeters()
            * airframe.wingSpanMeters() * YAW_MOMENT_COEFFICIENT;
        double availablePitchMoment = pitchMoment * authority;
        double availableRollMoment = rollMoment * authority;
        double availableYawMoment = yawMoment * authority;

        /* Pitch and yaw inputs are negated to match the body-rate sign convention. */
        Vec3 pilotMoment = new Vec3(
            -input.pitch() * availablePitchMoment,
            -input.yaw() * availableYawMoment,
            input.roll() * availableRollMoment
        );
        if (mode == Sych1FlightMode.ACROBAT) {
            return pilotMoment;
        }

        double desiredPitchRate;
        if (Math.abs(input.pitch()) >= CONTROL_DEAD_ZONE) {
            desiredPitchRate = -input.pitch() * STABILIZED_MAX_PITCH_RATE;
        } else {
            // Example: 10° of nose-up pitch gives an error of −0.1745 rad. Times 2.2 that is
            // −0.384, negated to a desired rate of +0.384 rad/s, within the 1.257 rad/s limit.
            double pitchError = Math.toRadians(wrapDegrees(
                STABILIZED_NEUTRAL_PITCH - state.orientation.pitchDegrees()
            ));
            desiredPitchRate = -clamp(
                pitchError * STABILIZED_PITCH_ANGLE_GAIN,
                -STABILIZED_MAX_PITCH_RATE,
                STABILIZED_MAX_PITCH_RATE
            );
        }
        double stabilizedPitchMoment = calculateLimitedRateMoment(
            desiredPitchRate,
            state.angularVelocity.f_82479_,
            inertia.f_82479_,
            STABILIZED_PITCH_RATE_GAIN,
            availablePitchMoment
        );

        double desiredRollRate;
        if (Math.abs(input.roll()) >= CONTROL_DEAD_ZONE) {
            // Roll input sets a bank target. Half deflection aims for 22.5°, so from level the
            // error is 0.393 rad and the desired rate is 0.982 rad/s, below the 1.833 rad/s limit.
            double targetRoll = input.roll() * STABILIZED_MAX_BANK_ANGLE;
            double rollError = Math.toRadians(wrapDegrees(targetRoll - state.orientation.rollDegrees()));
            desiredRollRate = clamp(
                rollError * STABILIZED_ROLL_ANGLE_GAIN,
                -STABILIZED_MAX_ROLL_RATE,
                STABILIZED_MAX_ROLL_RATE
            );
        } else if (Math.abs(input.pitch()) >= CONTROL_DEAD_ZONE) {
            /* While only pitch is commanded, hold the current bank angle. */
            desiredRollRate = 0.0;
        } else {
            double rollError = Math.toRadians(wrapDegrees(-state.orientation.rollDegrees()));
            desiredRollRate = clamp(
                rollError * STABILIZED_ROLL_ANGLE_GAIN,
                -STABILIZED_MAX_ROLL_RATE,
                STABILIZED_MAX_ROLL_RATE
            );
        }
        double stabilizedRollMoment = calculateLimitedRateMoment(
            desiredRollRate,
            state.angularVelocity.f_82481_,
            inertia.f_82481_,
            STABILIZED_ROLL_RATE_GAIN,
            availableRollMoment
        );

        double stabilizedYawMoment = pilotMoment.f_82480_;
        // Released yaw replaces the pilot moment with rate damping. Its authority reaches full
        // strength at 120 Pa of surface pressure and is scaled down linearly below that.
        if (Math.abs(input.yaw()) < CONTROL_DEAD_ZONE) {
            double stabilizationAuthority = clamp(yawSurfacePressure / 120.0, 0.0, 1.0)
                * authority;
            stabilizedYawMoment = -state.angularVelocity.f_82480_ * inertia.f_82480_
                * STABILIZED_YAW_DAMPING_GAIN * stabilizationAuthority;
        }

        return new Vec3(stabilizedPitchMoment, stabilizedYawMoment, stabilizedRollMoment);
    }

    /**
     * Proportional rate control: rate error × inertia × gain, clamped to ± the available moment.
     * For example, 0.8 rad/s of error with inertia 0.5 and gain 1.8 gives 0.72 N·m, within the
     * limit. A negative available moment gives no moment.
     */
    private static double calculateLimitedRateMoment(
        double desiredRate,
        double currentRate,
        double inertia,
        double gain,
        double availableMoment
    ) {
        double safeLimit = Math.max(0.0, availableMoment);
        return clamp((desiredRate - currentRate) * inertia * gain, -safeLimit, safeLimit);
    }

    /**
     * Restoring pitch and yaw moments from angle of attack and sideslip, plus damping that grows
     * with pressure. At 245 Pa the pitch damping coefficient is 0.55 + 1.1025 = 1.6525, and roll
     * damping is 85% of that.
     */
    private static Vec3 calculateAerodynamicMoment(
        DroneAirframeSpecification airframe,
        Vec3 angularVelocity,
        double wingDynamicPressure,
        double totalDynamicPressure,
        double angleOfAttack,
        double sideslip
    ) {
        double reference = wingDynamicPressure
            * airframe.wingAreaSquareMeters() * airframe.meanAerodynamicChordMeters();
        double pitchStability = angleOfAttack * reference * 0.075;
        double yawStability = sideslip * totalDynamicPressure
            * airframe.sideAreaSquareMeters() * airframe.wingSpanMeters()
            * YAW_WEATHERCOCK_MOMENT_COEFFICIENT;
        double pitchRollDamping = 0.55 + wingDynamicPressure * 0.0045;
        double yawDamping = 0.55 + totalDynamicPressure * 0.0045;
        return new Vec3(
            pitchStability - angularVelocity.f_82479_ * pitchRollDamping,
            yawStability - angularVelocity.f_82480_ * yawDamping,
            -angularVelocity.f_82481_ * pitchRollDamping * 0.85
        );
    }

    /**
     * Rigid-body rotation with a diagonal inertia: the gyroscopic term ω × (Iω) is removed from
     * the moment before dividing each axis by its inertia.
     */
    private static Vec3 calculateAngularAcceleration(
        Vec3 moment,
        Vec3 angularVelocity,
        Vec3 inertia
    ) {
        Vec3 angularMomentum = new Vec3(
            inertia.f_82479_ * angularVelocity.f_82479_,
            inertia.f_82480_ * angularVelocity.f_82480_,
            inertia.f_82481_ * angularVelocity.f_82481_
        );
        Vec3 gyroscopicMoment = angularVelocity.m_82537_(angularMomentum);
        Vec3 effectiveMoment = moment.m_82546_(gyroscopicMoment);
        return new Vec3(
            effectiveMoment.f_82479_ / inertia.f_82479_,
            effectiveMoment.f_82480_ / inertia.f_82480_,
            effectiveMoment.f_82481_ / inertia.f_82481_
        );
    }

    /**
     * Writes the attitude back as entity yaw and negated entity pitch, and stores the telemetry
     * tags. Airspeed is stored divided by 20 and getAirspeedBlocksPerSecond multiplies it back.
     */
    private static void publishState(
        Sych1Entity drone,
        CompoundTag data,
        FlightState state,
        double forwardAirspeedMetersPerSecond,
        ControlInput input,
        DroneAtmosphereModel.AtmosphereSample atmosphere
    ) {
        double heading = state.orientation.headingDegrees();
        double pitch = state.orientation.pitchDegrees();
        double roll = state.orientation.rollDegrees();

        drone.m_146922_((float) heading);
        drone.m_146926_((float) -pitch);
        drone.setPitchInput(input.pitch());
        drone.setRollInput(input.roll());

        data.m_128347_(TAG_THROTTLE, state.throttle);
        data.m_128347_(TAG_AIRSPEED, forwardAirspeedMetersPerSecond / 20.0);
        data.m_128347_(TAG_BANK_ANGLE, roll);
        data.m_128347_(TAG_PITCH_ANGLE, pitch);
        data.m_128347_(TAG_HEADING, heading);
        data.m_128347_(TAG_WIND_SPEED, atmosphere.windVelocityMetersPerSecond().m_82553_());
        data.m_128347_(TAG_TURBULENCE, atmosphere.turbulenceIntensity());
        // Marks the published Euler angles as usable, so FlightState.load can rebuild attitude
        // from them if the rigid-body tag is ever rejected.
        data.m_128379_(TAG_FLIGHT_INITIALIZED, true);
        state.save(data);
    }

    /**
     * Lowers horizontal speed by deceleration × 0.05 and stops at zero instead of reversing
     * direction. Vertical velocity is kept.
     */
    private static Vec3 applyGroundBrake(
        Vec3 velocityMetersPerSecond,
        double decelerationMetersPerSecondSquared
    ) {
        Vec3 horizontal = new Vec3(velocityMetersPerSecond.f_82479_, 0.0, velocityMetersPerSecond.f_82481_);
        double horizontalSpeed = horizontal.m_82553_();
        if (horizontalSpeed < 1.0E-6) {
            return new Vec3(0.0, velocityMetersPerSecond.f_82480_, 0.0);
        }
        double nextSpeed = Math.max(
            0.0,
            horizontalSpeed - decelerationMetersPerSecondSquared * TICK_SECONDS
        );
        Vec3 nextHorizontal = horizontal.m_82541_().m_82490_(nextSpeed);
        return new Vec3(nextHorizontal.f_82479_, velocityMetersPerSecond.f_82480_, nextHorizontal.f_82481_);
    }

    /**
     * Each state group resets its own tags. HAND_LAUNCHING keeps the rigid-body state and the
     * initialized flag. The visual pitch and roll inputs fall by 0.08 per tick, so full deflection
     * reaches zero in 13 ticks.
     */
    private static void tickNonFlyingDrone(Sych1Entity drone) {
        CompoundTag data = drone.getPersistentData();
        Sych1State state = drone.getDroneState();

        if (state == Sych1State.LANDING || state == Sych1State.IDLE_ON_GROUND
            || state == Sych1State.READY || state == Sych1State.ENGINE_STOPPING
            || state == Sych1State.FOLDED || state == Sych1State.DISABLED
        ) {
            data.m_128379_(TAG_DIRECT_CONTROL, false);
            clearControlInputs(drone);
        }
        if (state == Sych1State.IDLE_ON_GROUND || state == Sych1State.READY
            || state == Sych1State.ENGINE_STARTING || state == Sych1State.ENGINE_STOPPING
            || state == Sych1State.FOLDED || state == Sych1State.DISABLED
        ) {
            data.m_128347_(TAG_THROTTLE, 0.0);
        }
        if (state != Sych1State.GROUND_TAKEOFF && state != Sych1State.HAND_LAUNCHING) {
            data.m_128379_(TAG_FLIGHT_INITIALIZED, false);
            data.m_128473_(TAG_RIGID_BODY);
        }
        if (state != Sych1State.GROUND_TAKEOFF && state != Sych1State.FLYING) {
            data.m_128473_(TAG_TAKEOFF_RELEASE);
        }
        drone.setPitchInput(approachFloat(drone.getPitchInput(), 0.0F, 0.08F));
        drone.setRollInput(approachFloat(drone.getRollInput(), 0.0F, 0.08F));
    }

    public static boolean isParkingBrakeEnabled(Sych1Entity drone) {
        return drone.getPersistentData().m_128471_(TAG_PARKING_BRAKE) && !drone.isGearRetracted();
    }

    /**
     * The flag cannot be armed while the gear is retracted, and it is stored as false in that
     * case.
     */
    public static void setParkingBrakeEnabled(Sych1Entity drone, boolean enabled) {
        drone.getPersistentData().m_128379_(TAG_PARKING_BRAKE, enabled && !drone.isGearRetracted());
    }

    /**
     * Stamps the last input tick, so the control counts as fresh at once. Throttle is seeded only
     * when no value is stored.
     */
    public static void setDirectControlEnabled(Sych1Entity drone, boolean enabled) {
        CompoundTag data = drone.getPersistentData();
        data.m_128379_(TAG_DIRECT_CONTROL, enabled);
        data.m_128356_(TAG_LAST_INPUT_TICK, drone.m_9236_().m_46467_());
        if (!data.m_128441_(TAG_THROTTLE)) {
            data.m_128347_(TAG_THROTTLE, drone.getDroneState() == Sych1State.GROUND_TAKEOFF
                ? GROUND_FAILSAFE_THROTTLE : DEFAULT_THROTTLE);
        }
        if (!enabled) {
            clearControlInputs(drone);
        }
    }

    public static boolean isDirectControlEnabled(Sych1Entity drone) {
        return drone.getPersistentData().m_128471_(TAG_DIRECT_CONTROL);
    }

    /**
     * Resets control, throttle, airspeed, the rigid-body state and the takeoff ramp, and stops the
     * entity, so the next flight rebuilds attitude from the entity rotation.
     */
    public static void prepareGroundIdle(Sych1Entity drone) {
        CompoundTag data = drone.getPersistentData();
        data.m_128379_(TAG_DIRECT_CONTROL, false);
        data.m_128347_(TAG_THROTTLE, GROUND_FAILSAFE_THROTTLE);
        data.m_128347_(TAG_AIRSPEED, 0.0);
        data.m_128379_(TAG_FLIGHT_INITIALIZED, false);
        data.m_128473_(TAG_RIGID_BODY);
        data.m_128473_(TAG_TAKEOFF_RELEASE);
        clearControlInputs(drone);
        drone.setPitchInput(0.0F);
        drone.setRollInput(0.0F);
        drone.m_20256_(Vec3.f_82478_);
        drone.f_19812_ = true;
    }

    /**
     * Stores the takeoff ramp at 0 so wind is ramped in after liftoff. It also enables direct
     * control with a fresh input stamp, so runway commands count from the first tick.
     */
    public static void prepareGroundTakeoff(Sych1Entity drone) {
        CompoundTag data = drone.getPersistentData();
        data.m_128347_(TAG_THROTTLE, GROUND_FAILSAFE_THROTTLE);
        data.m_128347_(TAG_AIRSPEED, 0.0);
        data.m_128379_(TAG_FLIGHT_INITIALIZED, false);
        data.m_128473_(TAG_RIGID_BODY);
        data.m_128347_(TAG_TAKEOFF_RELEASE, 0.0);
        clearControlInputs(drone);
        data.m_128379_(TAG_DIRECT_CONTROL, true);
        data.m_128356_(TAG_LAST_INPUT_TICK, drone.m_9236_().m_46467_());
        drone.setPitchInput(0.0F);
        drone.setRollInput(0.0F);
    }

    /**
     * Removes the takeoff ramp, so a hand launch faces full wind on its first airborne tick. It
     * also starts at default throttle with the gear retracted.
     */
    public static void prepareHandLaunch(Sych1Entity drone) {
        CompoundTag data = drone.getPersistentData();
        data.m_128379_(TAG_DIRECT_CONTROL, false);
        data.m_128347_(TAG_THROTTLE, DEFAULT_THROTTLE);
        data.m_128347_(TAG_AIRSPEED, 0.0);
        data.m_128379_(TAG_FLIGHT_INITIALIZED, false);
        data.m_128473_(TAG_RIGID_BODY);
        data.m_128473_(TAG_TAKEOFF_RELEASE);
        clearControlInputs(drone);
        drone.setGearRetracted(true);
    }

    /**
     * Returns the m/s constant unchanged, since the tick treats one block as one metre.
     */
    public static double getMinimumTakeoffSpeedBlocksPerSecond() {
        return MINIMUM_TAKEOFF_SPEED;
    }

    /**
     * Each command is clamped to ±1. Stamping the game time keeps the input within the timeout
     * checked by readControlInput.
     */
    public static void setControlInputs(
        Sych1Entity drone,
        float pitch,
        float roll,
        float yaw,
        float throttle
    ) {
        CompoundTag data = drone.getPersistentData();
        data.m_128350_(TAG_PITCH_COMMAND, clampInput(pitch));
        data.m_128350_(TAG_ROLL_COMMAND, clampInput(roll));
        data.m_128350_(TAG_YAW_COMMAND, clampInput(yaw));
        data.m_128350_(TAG_THROTTLE_COMMAND, clampInput(throttle));
        data.m_128356_(TAG_LAST_INPUT_TICK, drone.m_9236_().m_46467_());
    }

    /**
     * Also stamps the input time, so clearing counts as fresh input with all commands at zero.
     */
    public static void clearControlInputs(Sych1Entity drone) {
        CompoundTag data = drone.getPersistentData();
        data.m_128350_(TAG_PITCH_COMMAND, 0.0F);
        data.m_128350_(TAG_ROLL_COMMAND, 0.0F);
        data.m_128350_(TAG_YAW_COMMAND, 0.0F);
        data.m_128350_(TAG_THROTTLE_COMMAND, 0.0F);
        data.m_128356_(TAG_LAST_INPUT_TICK, drone.m_9236_().m_46467_());
    }

    public static Sych1FlightMode getFlightMode(Sych1Entity drone) {
        return Sych1FlightMode.fromId(drone.getPersistentData().m_128451_(TAG_FLIGHT_MODE));
    }

    /**
     * A null mode becomes Stabilized. Inputs are cleared so old deflections are not read under the
     * new mode's meaning.
     */
    public static void setFlightMode(Sych1Entity drone, Sych1FlightMode mode) {
        Sych1FlightMode safeMode = mode == null ? Sych1FlightMode.STABILIZED : mode;
        drone.getPersistentData().m_128405_(TAG_FLIGHT_MODE, safeMode.ordinal());
        clearControlInputs(drone);
    }

    public static Sych1FlightMode toggleFlightMode(Sych1Entity drone) {
        Sych1FlightMode next = getFlightMode(drone).next();
        setFlightMode(drone, next);
        return next;
    }

    /**
     * Rounds to the nearest percent, so 0.625 becomes 63. With no stored throttle it shows 62.
     */
    public static int getThrottlePercent(Sych1Entity drone) {
        return Mth.m_14045_((int) Math.round(
            getDouble(drone.getPersistentData(), TAG_THROTTLE, DEFAULT_THROTTLE) * 100.0
        ), 0, 100);
    }

    /**
     * With no stored throttle, the fallback is the default only for states that support direct
     * control, and zero for the rest.
     */
    public static double getThrottleFraction(Sych1Entity drone) {
        return clamp(getDouble(
            drone.getPersistentData(),
            TAG_THROTTLE,
            drone.getDroneState().supportsDirectControl() ? DEFAULT_THROTTLE : 0.0
        ), 0.0, 1.0);
    }

    /**
     * Falls back to the throttle fraction before any rigid-body state has been saved.
     */
    public static double getEngineSpoolFraction(Sych1Entity drone) {
        CompoundTag rigidBody = drone.getPersistentData().m_128469_(TAG_RIGID_BODY);
        return clamp(
            rigidBody.m_128441_("EngineSpool")
                ? rigidBody.m_128459_("EngineSpool") : getThrottleFraction(drone),
            0.0,
            1.0
        );
    }

    public static double getAirspeedBlocksPerSecond(Sych1Entity drone) {
        return getDouble(drone.getPersistentData(), TAG_AIRSPEED, 0.0) * 20.0;
    }

    public static float getRollDegrees(Sych1Entity drone) {
        return (float) getDouble(drone.getPersistentData(), TAG_BANK_ANGLE, 0.0);
    }

    /**
     * Overwrites only the published bank angle, for failure visuals. No force or
     * rigid-body state is changed.
     */
    public static void setFailureVisualRoll(Sych1Entity drone, float rollDegrees) {
        if (drone == null) {
            return;
        }
        drone.getPersistentData().m_128347_(TAG_BANK_ANGLE, Mth.m_14177_(rollDegrees));
    }

    public static float getPitchDegrees(Sych1Entity drone) {
        return (float) getDouble(drone.getPersistentData(), TAG_PITCH_ANGLE, 0.0);
    }

    /**
     * The pitch and yaw rates are negated and roll is not, matching the sign flips on pilot pitch
     * and yaw in calculateControlMoment.
     */
    public static double getPitchRateDegreesPerSecond(Sych1Entity drone) {
        CompoundTag rigidBody = drone.getPersistentData().m_128469_(TAG_RIGID_BODY);
        return rigidBody.m_128441_("AngularX")
            ? -Math.toDegrees(rigidBody.m_128459_("AngularX"))
            : 0.0;
    }

    public static double getYawRateDegreesPerSecond(Sych1Entity drone) {
        CompoundTag rigidBody = drone.getPersistentData().m_128469_(TAG_RIGID_BODY);
        return rigidBody.m_128441_("AngularY")
            ? -Math.toDegrees(rigidBody.m_128459_("AngularY"))
            : 0.0;
    }

    public static double getRollRateDegreesPerSecond(Sych1Entity drone) {
        CompoundTag rigidBody = drone.getPersistentData().m_128469_(TAG_RIGID_BODY);
        return rigidBody.m_128441_("AngularZ")
            ? Math.toDegrees(rigidBody.m_128459_("AngularZ"))
            : 0.0;
    }

    public static double getWindSpeedMetersPerSecond(Sych1Entity drone) {
        return getDouble(drone.getPersistentData(), TAG_WIND_SPEED, 0.0);
    }

    public static double getTurbulence(Sych1Entity drone) {
        return clamp(getDouble(drone.getPersistentData(), TAG_TURBULENCE, 0.0), 0.0, 1.0);
    }

    /**
     * Any non-finite component turns the whole vector into zero.
     */
    private static Vec3 finiteOrZero(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    /**
     * A non-finite length gives zero. Otherwise the vector is scaled to the maximum with its
     * direction kept: (30, 40, 0) with a maximum of 25 becomes (15, 20, 0).
     */
    private static Vec3 clampLength(Vec3 value, double maximum) {
        double lengthSquared = value.m_82556_();
        if (!Double.isFinite(lengthSquared)) {
            return Vec3.f_82478_;
        }
        if (lengthSquared <= maximum * maximum) {
            return value;
        }
        return value.m_82490_(maximum / Math.sqrt(lengthSquared));
    }

    private static float clampInput(float value) {
        return Mth.m_14036_(value, -1.0F, 1.0F);
    }

    /**
     * Returns the fallback for a missing key instead of the tag's own empty value.
     */
    private static double getDouble(CompoundTag tag, String key, double fallback) {
        return tag.m_128441_(key) ? tag.m_128459_(key) : fallback;
    }

    private static long getLong(CompoundTag tag, String key, long fallback) {
        return tag.m_128441_(key) ? tag.m_128454_(key) : fallback;
    }

    /**
     * Moves by at most the given amount without overshooting, in either direction. For example,
     * approach(0.3, 0.0, 0.05) gives 0.25.
     */
    private static double approach(double current, double target, double amount) {
        return current < target
            ? Math.min(current + amount, target)
            : Math.max(current - amount, target);
    }

    private static float approachFloat(float current, float target, float amount) {
        return current < target
            ? Math.min(current + amount, target)
            : Math.max(current - amount, target);
    }

    /**
     * The amount is clamped, so a blend factor above 1 still stops at the target.
     */
    private static double lerp(double current, double target, double amount) {
        return current + (target - current) * clamp(amount, 0.0, 1.0);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Gives a value in [−180, 180). For example, 190 becomes −170, −190 becomes 170 and 540
     * becomes −180.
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
     * Mutable per-tick state. It is loaded once at the start of tickSixDof, changed during the
     * tick and saved in publishState.
     */
    private static final class FlightState {
        private FlightQuaternion orientation;
        private Vec3 angularVelocity;
        private double throttle;
        private double engineSpool;

        private FlightState(
            FlightQuaternion orientation,
            Vec3 angularVelocity,
            double throttle,
            double engineSpool
        ) {
            this.orientation = orientation;
            this.angularVelocity = angularVelocity;
            this.throttle = throttle;
            this.engineSpool = engineSpool;
        }

        /**
         * When the rigid-body tag is missing or too old, attitude falls back to the published
         * heading, pitch and bank if flight was initialized. Otherwise it uses the entity rotation
         * with zero bank.
         */
        private static FlightState load(Sych1Entity drone, CompoundTag root) {
            CompoundTag stateTag = root.m_128469_(TAG_RIGID_BODY);
            boolean migrateActiveLegacyFlight = root.m_128471_(TAG_FLIGHT_INITIALIZED);
            FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                migrateActiveLegacyFlight
                    ? getDouble(root, TAG_HEADING, drone.m_146908_())
                    : drone.m_146908_(),
                migrateActiveLegacyFlight
                    ? getDouble(root, TAG_PITCH_ANGLE, -drone.m_146909_())
                    : -drone.m_146909_(),
                migrateActiveLegacyFlight
                    ? getDouble(root, TAG_BANK_ANGLE, 0.0)
                    : 0.0
            );
            /*
             * Rigid-body state saved with an older version is not reused; attitude is
             * rebuilt from the published Euler angles (or the entity rotation) and
             * angular velocity starts at zero.
             */
            boolean currentCoordinateConvention = stateTag.m_128451_("Version")
                >= RIGID_BODY_STATE_VERSION;
            FlightQuaternion orientation = currentCoordinateConvention
                ? FlightQuaternion.load(stateTag, fallback)
                : fallback;
            Vec3 angularVelocity = Vec3.f_82478_;
            if (currentCoordinateConvention) {
                angularVelocity = new Vec3(
                    stateTag.m_128459_("AngularX"),
                    stateTag.m_128459_("AngularY"),
                    stateTag.m_128459_("AngularZ")
                );
            }
            // Non-finite stored rates restart at zero instead of spreading NaN into the moment
            // calculations.
            if (!Double.isFinite(angularVelocity.m_82556_())) {
                angularVelocity = Vec3.f_82478_;
            }
            // Throttle comes from the rigid-body tag, then the published throttle tag, then the
            // default, and is clamped to 0 to 1.
            double throttle = clamp(
                stateTag.m_128441_("Throttle")
                    ? stateTag.m_128459_("Throttle")
                    : getDouble(root, TAG_THROTTLE, DEFAULT_THROTTLE),
                0.0,
                1.0
            );
            // Spool defaults to throttle, so a fresh state has no spool-up lag on its first tick.
            double spool = clamp(
                stateTag.m_128441_("EngineSpool")
                    ? stateTag.m_128459_("EngineSpool")
                    : throttle,
                0.0,
                1.0
            );
            return new FlightState(orientation, angularVelocity, throttle, spool);
        }

        /**
         * Replaces the whole rigid-body tag and writes the current version, so the next load
         * accepts it.
         */
        private void save(CompoundTag root) {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128405_("Version", RIGID_BODY_STATE_VERSION);
            this.orientation.save(stateTag);
            stateTag.m_128347_("AngularX", this.angularVelocity.f_82479_);
            stateTag.m_128347_("AngularY", this.angularVelocity.f_82480_);
            stateTag.m_128347_("AngularZ", this.angularVelocity.f_82481_);
            stateTag.m_128347_("Throttle", this.throttle);
            stateTag.m_128347_("EngineSpool", this.engineSpool);
            root.m_128365_(TAG_RIGID_BODY, stateTag);
        }
    }

    /**
     * Stick commands are in ±1, and throttle is a rate. When available is false every command is
     * zero.
     */
    private record ControlInput(
        float pitch,
        float roll,
        float yaw,
        float throttle,
        boolean available
    ) {
    }
}
