/*
 * Advances a jet UAV by one time step from its previous state, pilot controls and air conditions,
 * and returns the next state together with airflow and force values measured during the step. step
 * advances the engine first. It then derives the air-relative velocity, angles and dynamic
 * pressure, sums thrust, lift, drag and side force in body axes, and applies them with gravity to
 * the world velocity. Next it computes control and aerodynamic moments, updates body rates, and
 * turns the orientation using those new rates. Position is not changed here; the returned state
 * carries only velocity, and the helper methods keep no state of their own.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Pure 20 tick/s jet-UAV flight model.
 */
public final class JetUavFlightPhysics {
    /**
     * Fixed tick length used to store the new velocity back in blocks per tick; it matches the
     * factor 20 used when reading it, whatever dt was.
     */
    public static final double NORMAL_TICK_SECONDS = 0.05D;

    /**
     * Upper bound on dt. Non-finite or negative deltas become 0, and anything above 0.1 s is cut
     * to 0.1 s, so a lag spike cannot take one huge Euler step.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.1D;
    /**
     * Floor on the forward-speed denominator of the sideslip angle. Example: forward 0 and lateral
     * 1 m/s gives atan2(1, 0.05) ≈ 1.52 rad instead of depending on a vanishing forward speed.
     */
    private static final double MINIMUM_FORWARD_DENOMINATOR = 0.05D;
    /**
     * At or below this airspeed, drag falls back to acting along body forward, so a near-zero
     * airflow vector is never normalised.
     */
    private static final double MINIMUM_AIRSPEED = 1.0e-5D;
    /**
     * Body axes: first component is left, second is up, third is forward; angular rate vectors use
     * the same order as pitch, yaw and roll.
     */
    private static final Vec3 BODY_LEFT = new Vec3(1.0D, 0.0D, 0.0D);
    private static final Vec3 BODY_UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0D, 0.0D, 1.0D);

    private JetUavFlightPhysics() {
    }

    /**
     * Forces and moments are computed from the orientation, velocity and rates at the start of the
     * step, then velocity and rates each take one explicit Euler step of dt. Orientation is then
     * turned using the already updated rates. With dt of zero, velocity and rates change only
     * through the maximum-speed and per-axis rate clamps.
     */
    public static StepResult step(
            JetUavFlightProfile profile,
            State previous,
            Controls controls,
            Atmosphere atmosphere,
            double deltaSeconds
    ) {
        // Only the profile is required; a null state, controls or atmosphere is replaced by
        // stopped, idle or standard defaults.
        if (profile == null) {
            throw new IllegalArgumentException("profile must not be null");
        }
        State state = previous == null ? State.stopped() : previous;
        Controls input = controls == null ? Controls.idle() : controls;
        Atmosphere air = atmosphere == null ? Atmosphere.standard() : atmosphere;
        double dt = clamp(finiteOrZero(deltaSeconds), 0.0D, MAXIMUM_STEP_SECONDS);

        // The engine is stepped before any forces are computed, so thrust below uses this step's
        // engine state, not the previous one.
        JetUavEngineState engine = JetUavEngineMath.step(
                profile.propulsion(),
                state.engine(),
                new JetUavEngineMath.Input(
                        input.throttleCommand(),
                        input.startRequested(),
                        input.stopRequested(),
                        input.fuelAvailable(),
                        input.intakeAuthority(),
                        input.hardEngineFailure(),
                        input.relightPermitted(),
                        dt
                )
        );

        FlightQuaternion orientation = state.orientation();
        // Stored velocity is in blocks per tick; multiplying by 20 ticks per second gives the
        // metres-per-second value used by the force model.
        Vec3 worldVelocityMetersPerSecond = finiteOrZero(state.velocityBlocksPerTick().m_82490_(20.0D));
        // Air-relative velocity is ground velocity minus wind. Example: 30 m/s forward with a 10
        // m/s tailwind leaves 20 m/s of airflow for lift and drag.
        Vec3 airVelocityWorld = finiteOrZero(worldVelocityMetersPerSecond.m_82546_(air.windVelocityMetersPerSecond()));
        Vec3 airVelocityBody = orientation.rotateWorldToBody(airVelocityWorld);
        double airspeed = airVelocityWorld.m_82553_();
        // Airflow from behind counts as zero forward airspeed rather than a negative value.
        double forwardAirspeed = Math.max(0.0D, airVelocityBody.f_82481_);
        double angleOfAttack = FixedWingGlideMath.angleOfAttackRadians(
                airVelocityBody.f_82481_,
                airVelocityBody.f_82480_
        );
        // Math.abs means airflow from behind still gives a sideslip between −π/2 and π/2, with the
        // sign taken from the first body component.
        double sideslip = Math.atan2(
                airVelocityBody.f_82479_,
                Math.max(MINIMUM_FORWARD_DENOMINATOR, Math.abs(airVelocityBody.f_82481_))
        );
        double dynamicPressure = JetUavFlightMath.dynamicPressurePascals(
                air.airDensityKilogramsPerCubicMeter(),
                airspeed
        );
        JetUavAerodynamicProfile aerodynamic = profile.aerodynamics();
        double liftCoefficient = JetUavFlightMath.liftCoefficient(aerodynamic, angleOfAttack);
        double dragCoefficient = JetUavFlightMath.dragCoefficient(aerodynamic, liftCoefficient, angleOfAttack, airspeed);
        double liftNewtons = dynamicPressure * aerodynamic.wingAreaSquareMeters() * liftCoefficient;
        double dragNewtons = dynamicPressure * aerodynamic.wingAreaSquareMeters() * dragCoefficient;
        // With a positive side area and coefficient, the side force points against the sign of the
        // sideslip, pushing the nose back into the airflow.
        double sideForceNewtons =
                -dynamicPressure * aerodynamic.sideAreaSquareMeters() * aerodynamic.sideForceCoefficient() * sideslip;

        // Passes airspeed as a fraction of the absolute maximum speed, so thrust can depend on how
        // close the aircraft is to that limit.
        double speedRatio = airspeed / aerodynamic.absoluteMaximumSpeedMetersPerSecond();
        double thrustFraction = JetUavEngineMath.thrustFraction(
                profile.propulsion(),
                engine,
                input.propulsionAuthority(),
                speedRatio
        );
        double thrustNewtons = profile.propulsion().maximumStaticThrustNewtons() * thrustFraction;
        // Drag is applied along the airflow direction with a negative sign, so it always opposes
        // motion through the air.
        Vec3 airflowDirectionBody = airspeed > MINIMUM_AIRSPEED ? airVelocityBody.m_82541_() : BODY_FORWARD;
        FixedWingGlideMath.LiftDirection liftDirection = FixedWingGlideMath.liftDirection(
                forwardAirspeed,
                airVelocityBody.f_82480_
        );
        // Lift is split into body-up and body-forward parts using the weights returned by
        // liftDirection.
        Vec3 liftBody = BODY_UP.m_82490_(liftNewtons * liftDirection.bodyUp())
                .m_82549_(BODY_FORWARD.m_82490_(liftNewtons * liftDirection.bodyForward()));
        Vec3 bodyForce = BODY_FORWARD.m_82490_(thrustNewtons)
                .m_82549_(liftBody)
                .m_82549_(airflowDirectionBody.m_82490_(-dragNewtons))
                .m_82549_(BODY_LEFT.m_82490_(sideForceNewtons));
        // Body forces are rotated into world axes and divided by mass, which the profile
        // guarantees is positive. Gravity is then subtracted from the world vertical only.
        Vec3 worldAcceleration = orientation.rotateBodyToWorld(bodyForce)
                .m_82490_(1.0D / profile.massKilograms())
                .m_82520_(0.0D, -air.gravityMetersPerSecondSquared(), 0.0D);
        worldAcceleration = finiteOrZero(worldAcceleration);
        // Example of the speed cap: with a 250 m/s limit, a velocity of (300, 0, 400), length 500,
        // is scaled by 0.5 to (150, 0, 200).
        Vec3 nextWorldVelocityMetersPerSecond =
                finiteOrZero(worldVelocityMetersPerSecond.m_82549_(worldAcceleration.m_82490_(dt)));
        nextWorldVelocityMetersPerSecond =
                clampLength(nextWorldVelocityMetersPerSecond, aerodynamic.absoluteMaximumSpeedMetersPerSecond());

        JetUavControlProfile controlProfile = profile.controls();
        double aerodynamicAuthority = JetUavFlightMath.controlAuthority(
                aerodynamic,
                controlProfile,
                dynamicPressure,
                airspeed
        );
        // Airflow-based authority is multiplied by the input's 0–1 authority, so a damaged or
        // limited control link weakens every control moment.
        double totalControlAuthority = aerodynamicAuthority * clamp01(input.controlAuthority());
        Vec3 currentRates = state.angularVelocityRadiansPerSecond();
        // Stick commands in −1…1 become target rates; for example pitch 0.5 with a 2 rad/s maximum
        // asks for 1 rad/s.
        Vec3 desiredRates = new Vec3(
                input.pitchRateCommand() * controlProfile.maximumPitchRateRadiansPerSecond(),
                input.yawRateCommand() * controlProfile.maximumYawRateRadiansPerSecond(),
                input.rollRateCommand() * controlProfile.maximumRollRateRadiansPerSecond()
        );
        Vec3 controlMoment = new Vec3(
                limitedRateMoment(
                        desiredRates.f_82479_,
                        currentRates.f_82479_,
                        controlProfile.pitchInertiaKilogramMetersSquared(),
                        controlProfile.rateResponsePerSecond(),
                        controlProfile.maximumPitchMomentNewtonMeters() * totalControlAuthority
                ),
                limitedRateMoment(
                        desiredRates.f_82480_,
                        currentRates.f_82480_,
                        controlProfile.yawInertiaKilogramMetersSquared(),
                        controlProfile.rateResponsePerSecond(),
                        controlProfile.maximumYawMomentNewtonMeters() * totalControlAuthority
                ),
                limitedRateMoment(
                        desiredRates.f_82481_,
                        currentRates.f_82481_,
                        controlProfile.rollInertiaKilogramMetersSquared(),
                        controlProfile.rateResponsePerSecond(),
                        controlProfile.maximumRollMomentNewtonMeters() * totalControlAuthority
                )
        );
        // Stability and damping moments are based on the start-of-step rates, the same rates the
        // control moments are compared against.
        Vec3 aerodynamicMoment = aerodynamicMoment(
                aerodynamic,
                currentRates,
                dynamicPressure,
                airspeed,
                angleOfAttack,
                sideslip
        );
        Vec3 angularAcceleration = angularAcceleration(
                controlMoment.m_82549_(aerodynamicMoment),
                currentRates,
                controlProfile
        );
        // The combined angular acceleration is capped by vector length, so its direction is kept
        // when it is limited.
        angularAcceleration = clampLength(
                angularAcceleration,
                controlProfile.maximumAngularAccelerationRadiansPerSecondSquared()
        );
        Vec3 nextRates = currentRates.m_82549_(angularAcceleration.m_82490_(dt));
        // Each axis is clamped separately to its own maximum rate after integration, so no damping
        // or gust moment can push a rate past the profile limit.
        nextRates = new Vec3(
                clamp(
                        nextRates.f_82479_,
                        -controlProfile.maximumPitchRateRadiansPerSecond(),
                        controlProfile.maximumPitchRateRadiansPerSecond()
                ),
                clamp(
                        nextRates.f_82480_,
                        -controlProfile.maximumYawRateRadiansPerSecond(),
                        controlProfile.maximumYawRateRadiansPerSecond()
                ),
                clamp(
                        nextRates.f_82481_,
                        -controlProfile.maximumRollRateRadiansPerSecond(),
                        controlProfile.maximumRollRateRadiansPerSecond()
                )
        );

        // Orientation is turned with the new rates, not the old ones, which makes the rotation
        // respond within the same step.
        orientation = orientation.integrateBodyRates(nextRates, dt);
        // Velocity goes back to blocks per tick using the fixed 0.05 s tick, so the caller moves
        // the entity by this amount per tick.
        State next = new State(
                orientation,
                nextWorldVelocityMetersPerSecond.m_82490_(NORMAL_TICK_SECONDS),
                nextRates,
                engine
        );
        // Airspeed, angles, pressure, lift and drag describe the air state at the start of the
        // step, while thrust and presentation come from the stepped engine.
        return new StepResult(
                next,
                airspeed,
                forwardAirspeed,
                dynamicPressure,
                angleOfAttack,
                sideslip,
                totalControlAuthority,
                thrustNewtons,
                liftNewtons,
                dragNewtons,
                JetUavPresentationState.sample(profile.presentation(), engine)
        );
    }

    /**
     * Each axis uses a reference moment of dynamic pressure times an area times a length. A
     * stability term scales with angle of attack for pitch and sideslip for yaw; roll has none.
     * Every axis has a damping term proportional to its rate times length divided by airspeed.
     */
    private static Vec3 aerodynamicMoment(
            JetUavAerodynamicProfile profile,
            Vec3 rates,
            double dynamicPressure,
            double airspeed,
            double angleOfAttack,
            double sideslip
    ) {
        double pitchReference = dynamicPressure
                * profile.wingAreaSquareMeters()
                * profile.meanAerodynamicChordMeters();
        double yawReference = dynamicPressure
                * profile.sideAreaSquareMeters()
                * profile.wingSpanMeters();
        double rollReference = dynamicPressure
                * profile.wingAreaSquareMeters()
                * profile.wingSpanMeters();
        // Airspeed is floored at 1 m/s here, so near standstill damping uses 1/1 instead of
        // blowing up; for example 0.2 m/s still gives 1.
        double inverseSpeed = 1.0D / Math.max(1.0D, airspeed);
        return new Vec3(
                angleOfAttack * pitchReference * profile.pitchStabilityCoefficient()
                        - rates.f_82479_
                        * pitchReference
                        * profile.meanAerodynamicChordMeters()
                        * inverseSpeed
                        * profile.pitchRateDampingCoefficient(),
                sideslip * yawReference * profile.yawStabilityCoefficient()
                        - rates.f_82480_
                        * yawReference
                        * profile.wingSpanMeters()
                        * inverseSpeed
                        * profile.yawRateDampingCoefficient(),
                -rates.f_82481_
                        * rollReference
                        * profile.wingSpanMeters()
                        * inverseSpeed
                        * profile.rollRateDampingCoefficient()
        );
    }

    /**
     * Subtracts a coupling term formed from the rates and angular momentum, which is each axis
     * inertia times its rate. It then divides each axis by its own inertia, so inertia is treated
     * as diagonal. A zero inertia produces a non-finite result, and the whole vector then becomes
     * Vec3.f_82478_.
     */
    private static Vec3 angularAcceleration(Vec3 moment, Vec3 rates, JetUavControlProfile profile) {
        Vec3 angularMomentum = new Vec3(
                profile.pitchInertiaKilogramMetersSquared() * rates.f_82479_,
                profile.yawInertiaKilogramMetersSquared() * rates.f_82480_,
                profile.rollInertiaKilogramMetersSquared() * rates.f_82481_
        );
        Vec3 effectiveMoment = moment.m_82546_(rates.m_82537_(angularMomentum));
        return finiteOrZero(new Vec3(
                effectiveMoment.f_82479_ / profile.pitchInertiaKilogramMetersSquared(),
                effectiveMoment.f_82480_ / profile.yawInertiaKilogramMetersSquared(),
                effectiveMoment.f_82481_ / profile.rollInertiaKilogramMetersSquared()
        ));
    }

    /**
     * Gives a moment proportional to the rate error and clamps it to the available moment.
     * Example: desired 1, current 0.5, inertia 2, response 4 gives 4, which a limit of 3 cuts to
     * 3. A negative or non-finite limit becomes 0, so the moment is 0.
     */
    private static double limitedRateMoment(
            double desiredRate,
            double currentRate,
            double inertia,
            double responsePerSecond,
            double availableMoment
    ) {
        double limit = Math.max(0.0D, finiteOrZero(availableMoment));
        return clamp((desiredRate - currentRate) * inertia * responsePerSecond, -limit, limit);
    }

    /**
     * A non-positive or non-finite maximum returns Vec3.f_82478_; otherwise longer vectors are
     * rescaled to exactly the maximum length.
     */
    private static Vec3 clampLength(Vec3 value, double maximumLength) {
        Vec3 finite = finiteOrZero(value);
        double maximum = Math.max(0.0D, finiteOrZero(maximumLength));
        double lengthSquared = finite.m_82556_();
        if (maximum <= 0.0D) {
            return Vec3.f_82478_;
        }
        return lengthSquared > maximum * maximum
                ? finite.m_82490_(maximum / Math.sqrt(lengthSquared))
                : finite;
    }

    /**
     * A single non-finite component replaces the whole vector, not just that component.
     */
    private static Vec3 finiteOrZero(Vec3 value) {
        return value == null
                || !Double.isFinite(value.f_82479_)
                || !Double.isFinite(value.f_82480_)
                || !Double.isFinite(value.f_82481_)
                ? Vec3.f_82478_
                : value;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp01(double value) {
        return clamp(finiteOrZero(value), 0.0D, 1.0D);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The compact constructor defaults a null orientation or engine and sanitises both vectors, so
     * every State can be stepped.
     */
    public record State(
            FlightQuaternion orientation,
            Vec3 velocityBlocksPerTick,
            Vec3 angularVelocityRadiansPerSecond,
            JetUavEngineState engine
    ) {
        public State {
            orientation = orientation == null ? FlightQuaternion.identity() : orientation;
            velocityBlocksPerTick = finiteOrZero(velocityBlocksPerTick);
            angularVelocityRadiansPerSecond = finiteOrZero(angularVelocityRadiansPerSecond);
            engine = engine == null ? JetUavEngineState.stopped() : engine;
        }

        public static State stopped() {
            return new State(
                    FlightQuaternion.identity(),
                    Vec3.f_82478_,
                    Vec3.f_82478_,
                    JetUavEngineState.stopped()
            );
        }
    }

    /**
     * Rate commands are clamped to −1…1, and throttle and authorities to 0…1, with non-finite
     * values becoming 0; the boolean flags pass through unchanged.
     */
    public record Controls(
            double pitchRateCommand,
            double yawRateCommand,
            double rollRateCommand,
            double throttleCommand,
            boolean startRequested,
            boolean stopRequested,
            boolean fuelAvailable,
            double intakeAuthority,
            double propulsionAuthority,
            double controlAuthority,
            boolean hardEngineFailure,
            boolean relightPermitted
    ) {
        public Controls {
            pitchRateCommand = clamp(finiteOrZero(pitchRateCommand), -1.0D, 1.0D);
            yawRateCommand = clamp(finiteOrZero(yawRateCommand), -1.0D, 1.0D);
            rollRateCommand = clamp(finiteOrZero(rollRateCommand), -1.0D, 1.0D);
            throttleCommand = clamp01(throttleCommand);
            intakeAuthority = clamp01(intakeAuthority);
            propulsionAuthority = clamp01(propulsionAuthority);
            controlAuthority = clamp01(controlAuthority);
        }

        /**
         * The idle input reports fuel available and full intake, propulsion and control authority,
         * but requests no start and permits no relight.
         */
        public static Controls idle() {
            return new Controls(0.0D, 0.0D, 0.0D, 0.0D, false, false, true, 1.0D, 1.0D, 1.0D, false, false);
        }
    }

    public record Atmosphere(
            Vec3 windVelocityMetersPerSecond,
            double airDensityKilogramsPerCubicMeter,
            double gravityMetersPerSecondSquared
    ) {
        /**
         * Density is clamped to 0.05–2 and gravity to 0–30; a non-finite density becomes 0 and
         * then rises to the 0.05 floor.
         */
        public Atmosphere {
            windVelocityMetersPerSecond = finiteOrZero(windVelocityMetersPerSecond);
            airDensityKilogramsPerCubicMeter =
                    clamp(finiteOrZero(airDensityKilogramsPerCubicMeter), 0.05D, 2.0D);
            gravityMetersPerSecondSquared =
                    clamp(finiteOrZero(gravityMetersPerSecondSquared), 0.0D, 30.0D);
        }

        public static Atmosphere standard() {
            return new Atmosphere(Vec3.f_82478_, 1.225D, 9.81D);
        }
    }

    /**
     * Carries the new state plus values from this step that callers can use for display or logic
     * without recomputing them.
     */
    public record StepResult(
            State state,
            double airspeedMetersPerSecond,
            double forwardAirspeedMetersPerSecond,
            double dynamicPressurePascals,
            double angleOfAttackRadians,
            double sideslipRadians,
            double controlAuthority,
            double thrustNewtons,
            double liftNewtons,
            double dragNewtons,
            JetUavPresentationState presentation
    ) {
    }
}
