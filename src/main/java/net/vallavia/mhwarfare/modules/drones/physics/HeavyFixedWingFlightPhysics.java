/*
 * Advances one heavy fixed-wing aircraft per call. It derives airflow angles in the body frame and
 * drives angular rates toward the pilot's commands against stability and damping. It then
 * integrates a persisted quaternion attitude and sums thrust, lift, drag and gravity into a new
 * velocity, moves the entity and reports impacts. The quaternion is kept under one tag in the
 * entity's persistent data, rebuilt from the entity's angles when that tag is absent, and copied
 * back to those angles each tick. prepareLaunch seeds attitude, rates and speed; crashed aircraft
 * take an unpowered path that only decays rates, adds gravity and checks impacts.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingAircraft;
import net.vallavia.mhwarfare.modules.drones.heavy.HeavyFixedWingFlightProfile;
import net.vallavia.mhwarfare.modules.drones.world.DroneGenerationFreeCruiseMotion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rigid-body fixed-wing flight physics for heavy aircraft.
 */
public final class HeavyFixedWingFlightPhysics {
    /**
     * Step length in seconds for rate and attitude integration. Translational terms are added once
     * per call without this factor.
     */
    private static final double DT = 0.05D;
    /**
     * Subtracted from the vertical velocity component each tick, in both the powered and unpowered
     * paths.
     */
    private static final double GRAVITY_ACCELERATION = 0.043D;
    /**
     * Floor for the sideslip atan2 denominator, slightly larger than the one FixedWingGlideMath
     * uses for angle of attack.
     */
    private static final double MIN_FORWARD_DENOMINATOR = 0.05D;
    /**
     * Key for the stored attitude compound. Changing it makes existing aircraft restart from the
     * fallback orientation.
     */
    private static final String ORIENTATION_TAG = "HeavyFixedWingOrientationV1";
    private static final Vec3 BODY_UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final Vec3 BODY_FORWARD = new Vec3(0.0D, 0.0D, 1.0D);

    private HeavyFixedWingFlightPhysics() {
    }

    public static void tick(final HeavyFixedWingAircraft aircraft) {
        final Entity entity = aircraft.asEntity();
        final HeavyFixedWingFlightProfile profile = aircraft.getHeavyFlightProfile();
        // Before release nothing is integrated. An aircraft that is not airborne also has its
        // angular rates and motion reset, so nothing carries into the launch.
        if (!aircraft.isFlightReleased()) {
            if (!aircraft.isAirborne()) {
                entity.m_20256_(Vec3.f_82478_);
                aircraft.setAngularRates(0.0D, 0.0D, 0.0D);
            }
            return;
        }
        // A crashed aircraft keeps falling and spinning down, but controls, thrust and lift no
        // longer act.
        if (aircraft.isCrashed()) {
            tickUnpowered(aircraft, profile);
            return;
        }

        FlightQuaternion orientation = loadOrientation(aircraft);
        final Vec3 worldVelocity = finiteOrZero(entity.m_20184_());
        final Vec3 bodyVelocity = orientation.rotateWorldToBody(worldVelocity);
        // Backward motion counts as zero forward speed for airflow authority and lift. The signed
        // value still feeds the angle of attack, sideslip and drag.
        final double forwardSpeed = Math.max(0.0D, bodyVelocity.f_82481_);
        final double speed = worldVelocity.m_82553_();

        final double leftWingAuthority = Mth.m_14008_(
                aircraft.getLeftWingAuthority(), 0.0D, 1.0D);
        final double rightWingAuthority = Mth.m_14008_(
                aircraft.getRightWingAuthority(), 0.0D, 1.0D);
        final double tailAuthority = Mth.m_14008_(
                aircraft.getTailAuthority(), 0.0D, 1.0D);
        final double controlAuthority = Mth.m_14008_(
                aircraft.getFlightControlAuthority(), 0.0D, 1.0D);
        final double propulsionAuthority = Mth.m_14008_(
                aircraft.getPropulsionAuthority(), 0.0D, 1.0D);

        // Vertical velocity/body-Z gives pitch alpha; side velocity/body-Z gives yaw beta.
        final double angleOfAttack = FixedWingGlideMath.angleOfAttackRadians(
                bodyVelocity.f_82481_, bodyVelocity.f_82480_);
        final double sideslip = Math.atan2(bodyVelocity.f_82479_,
                Math.max(MIN_FORWARD_DENOMINATOR, Math.abs(bodyVelocity.f_82481_)));

        final Vec3 currentRates = new Vec3(
                aircraft.getAngularPitchRadiansPerSecond(),
                aircraft.getAngularYawRadiansPerSecond(),
                aircraft.getAngularRollRadiansPerSecond());
        // Commands are clamped to ±1, multiplied by each axis's maximum rate, then scaled by
        // control authority. The yaw term is negated relative to the other two axes.
        final Vec3 desiredRates = new Vec3(
                Math.toRadians(profile.maxPitchRateDegreesPerSecond())
                        * Mth.m_14036_(aircraft.getPitchCommand(), -1.0F, 1.0F),
                -Math.toRadians(profile.maxYawRateDegreesPerSecond())
                        * Mth.m_14036_(aircraft.getYawCommand(), -1.0F, 1.0F),
                Math.toRadians(profile.maxRollRateDegreesPerSecond())
                        * Mth.m_14036_(aircraft.getRollCommand(), -1.0F, 1.0F))
                .m_82490_(controlAuthority);
        // Share of normal control effectiveness derived from forward speed relative to stall
        // speed, floored at 0.08. Example: forward 0.3 with stall 0.6 gives 0.5, so the command
        // gain factor below is 0.12 + 0.5·0.88 = 0.56. The 0.1 floor on stall speed prevents
        // division by zero.
        final double airflowAuthority = Mth.m_14008_(
                forwardSpeed / Math.max(profile.stallSpeedBlocksPerTick(), 0.1D), 0.08D, 1.0D);
        // Acceleration is proportional to the gap between desired and current rates, so rates
        // approach the commands gradually rather than jumping to them.
        final Vec3 commandAcceleration = desiredRates.m_82546_(currentRates)
                .m_82490_(profile.rateResponsePerSecond() * (0.12D + airflowAuthority * 0.88D));
        // Unequal wing authority induces roll. Right 1.0 with left 0.5 adds 0.5·airflow·1.25
        // rad/s² of roll acceleration.
        final double wingAsymmetry = rightWingAuthority - leftWingAuthority;
        // Tail restoring torques are scaled by whether the tail still has airflow.
        final Vec3 stabilityAcceleration = new Vec3(
                angleOfAttack * profile.pitchStability() * airflowAuthority * tailAuthority
                        - currentRates.f_82479_ * profile.pitchRateDamping(),
                sideslip * profile.yawStability() * airflowAuthority * tailAuthority
                        - currentRates.f_82480_ * profile.yawRateDamping(),
                -currentRates.f_82481_ * profile.rollRateDamping()
                        + wingAsymmetry * airflowAuthority * 1.25D);
        // The summed acceleration, and then the resulting rates, are each capped by vector length.
        // An axis near its limit therefore scales the other axes down proportionally.
        final Vec3 angularAcceleration = clampLength(commandAcceleration.m_82549_(stabilityAcceleration),
                Math.toRadians(profile.maxAngularAccelerationDegreesPerSecondSquared()));
        final Vec3 nextRates = clampLength(currentRates.m_82549_(angularAcceleration.m_82490_(DT)),
                Math.toRadians(profile.maxAngularRateDegreesPerSecond()));
        // Rates are stored before integration so the next tick, or the unpowered path, resumes
        // from them.
        aircraft.setAngularRates(nextRates.f_82479_, nextRates.f_82480_, nextRates.f_82481_);
        orientation = orientation.integrateBodyRates(nextRates, DT);
        saveOrientation(aircraft, orientation);
        publishOrientation(aircraft, orientation);

        final double wingAuthority = (leftWingAuthority + rightWingAuthority) * 0.5D;
        // Linear lift curve: 0.62 at zero alpha and 0.845 at 0.1 rad, capped at 1.34 (reached near
        // 0.32 rad) and floored at -0.42. The stall retention factor then reduces it.
        double liftCoefficient = Mth.m_14008_(0.62D + angleOfAttack * 2.25D, -0.42D, 1.34D);
        liftCoefficient *= FixedWingGlideMath.stallLiftRetention(
                angleOfAttack, profile.stallAngleRadians(),
                profile.postStallRangeRadians(), profile.maximumPostStallLiftLoss());
        // Power is zero unless the engine reports thrust. Otherwise it is spool × power command ×
        // propulsion authority, each in [0, 1]. The same value is charged as fuel at the end.
        final double normalizedPower = aircraft.isEngineProducingThrust()
                ? Mth.m_14036_(aircraft.getEngineSpool(), 0.0F, 1.0F)
                * Mth.m_14036_(aircraft.getPowerCommand(), 0.0F, 1.0F) * propulsionAuthority
                : 0.0D;
        // One factor scales thrust, lift and drag alike. Aircraft lighter than the reference get
        // up to 1.45 times the acceleration; heavier ones get down to 0.55 times.
        final double aerodynamicMassScale = FixedWingGlideMath.massAccelerationScale(
                profile.referenceMassKilograms(), aircraft.getFlightMassKilograms(), 0.55D, 1.45D);
        final double thrustAcceleration = normalizedPower * profile.thrustAcceleration()
                * aerodynamicMassScale;
        final double wingFlowSpeedSquared = FixedWingGlideMath.wingFlowSpeedSquared(
                forwardSpeed, bodyVelocity.f_82480_);
        final double liftAcceleration = wingFlowSpeedSquared * profile.liftFactor()
                * liftCoefficient * wingAuthority * aerodynamicMassScale;
        // Each axis's drag coefficient grows with total or forward speed, so resistance rises
        // faster than linearly. The side axis's speed term (0.01) is larger than the vertical
        // one's (0.004).
        final Vec3 bodyDrag = new Vec3(
                -bodyVelocity.f_82479_ * (profile.sideDrag() + speed * 0.01D),
                -bodyVelocity.f_82480_ * (profile.verticalDrag() + speed * 0.004D),
                -bodyVelocity.f_82481_ * (profile.forwardDragBase()
                        + Math.abs(bodyVelocity.f_82481_) * profile.forwardDragBySpeed()))
                .m_82490_(aerodynamicMassScale);
        final FixedWingGlideMath.LiftDirection liftDirection =
                FixedWingGlideMath.liftDirection(forwardSpeed, bodyVelocity.f_82480_);

        // The lift magnitude is split along body up and body forward using the direction
        // perpendicular to the airflow.
        final Vec3 aerodynamicLiftBody = BODY_UP.m_82490_(liftAcceleration * liftDirection.bodyUp())
                .m_82549_(BODY_FORWARD.m_82490_(liftAcceleration * liftDirection.bodyForward()));
        // Body forces are rotated into world space; gravity is then applied along world -Y.
        final Vec3 worldAcceleration = orientation.rotateBodyToWorld(
                        BODY_FORWARD.m_82490_(thrustAcceleration)
                                .m_82549_(aerodynamicLiftBody)
                                .m_82549_(bodyDrag))
                .m_82520_(0.0D, -GRAVITY_ACCELERATION, 0.0D);

        // Non-finite results are replaced before clamping to the profile's maximum speed, so one
        // bad tick cannot corrupt the stored motion.
        final Vec3 nextVelocity = clampLength(
                finiteOrZero(worldVelocity.m_82549_(worldAcceleration)),
                profile.maximumSpeedBlocksPerTick());
        // Captured before moving, so impact handling receives the intended velocity even after
        // collision changes the entity's motion.
        final Vec3 impactVelocity = nextVelocity;
        // In the bypass branch neither the swept-contact search nor the collision-flag checks run,
        // so no impact is reported that tick.
        if (DroneGenerationFreeCruiseMotion.shouldBypassWorldCollision(entity, nextVelocity)) {
            DroneGenerationFreeCruiseMotion.advanceWithoutWorldCollision(entity, nextVelocity);
        } else {
            // The bounds before and after the move bracket the path in which
            // DroneSweptEntityContact looks for the first valid target.
            final AABB entityContactStartBounds = entity.m_20191_();
            entity.m_20256_(nextVelocity);
            entity.f_19812_ = true;
            entity.m_6478_(MoverType.SELF, nextVelocity);
            final AABB entityContactEndBounds = entity.m_20191_();
            final DroneSweptEntityContact.Contact entityContact =
                    entity.m_9236_() instanceof ServerLevel serverLevel
                            ? DroneSweptEntityContact.findFirst(
                            serverLevel,
                            entity,
                            entityContactStartBounds,
                            entityContactEndBounds,
                            0.04D,
                            aircraft::isValidHeavyEntityImpactTarget)
                            : null;
            // An entity contact takes priority over the collision flags. The aircraft is recentred
            // at the contact point before the impact handler runs.
            if (entityContact != null) {
                DroneSweptEntityContact.placeCenterAt(entity, entityContact.center());
                aircraft.onHeavyFixedWingImpact(impactVelocity);
                // If m_213877_ reports true after the impact handler, the damping and fuel steps
                // are skipped.
                if (entity.m_213877_()) {
                    return;
                }
            } else if (entity.f_19862_ || entity.f_19863_) {
                aircraft.onHeavyFixedWingImpact(impactVelocity);
                if (entity.m_213877_()) {
                    return;
                }
            }
        }
        // Damping reads the motion left after movement and collision, not nextVelocity, so speed
        // lost against obstacles is not restored.
        entity.m_20256_(finiteOrZero(entity.m_20184_().m_82490_(0.999D)));
        // Fuel is charged with this tick's normalizedPower, which is zero whenever the engine
        // produced no thrust.
        aircraft.consumeFuelForFlight(normalizedPower);
    }

    /**
     * Orients the body along the launch direction with level wings and sets the launch velocity.
     */
    public static void prepareLaunch(final HeavyFixedWingAircraft aircraft,
                                     final Vec3 launchDirection,
                                     final double launchSpeedBlocksPerTick) {
        final Entity entity = aircraft.asEntity();
        // A near-zero launch vector falls back to a direction built from the entity's two rotation
        // angles.
        final Vec3 direction = launchDirection.m_82556_() > 1.0E-8D
                ? launchDirection.m_82541_()
                : Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
        // Heading and nose-up pitch follow the launch direction; roll starts at zero.
        final double heading = Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        final double pitch = Math.toDegrees(Math.asin(Mth.m_14008_(direction.f_82480_, -1.0D, 1.0D)));
        // Uses the same heading formula as headingDegrees, so the publish step below reads back
        // this heading.
        final FlightQuaternion orientation =
                FlightQuaternion.fromAircraftEulerDegrees(heading, pitch, 0.0D);
        saveOrientation(aircraft, orientation);
        publishOrientation(aircraft, orientation);
        aircraft.setAngularRates(0.0D, 0.0D, 0.0D);
        aircraft.markAirborne();
        // Negative speeds are clamped to zero, and the velocity points exactly along the
        // normalized direction.
        entity.m_20256_(direction.m_82490_(Math.max(0.0D, launchSpeedBlocksPerTick)));
    }

    private static void tickUnpowered(final HeavyFixedWingAircraft aircraft,
                                      final HeavyFixedWingFlightProfile profile) {
        final Entity entity = aircraft.asEntity();
        // With no control input, rates lose 6% per tick: 1.0 rad/s falls to 0.94, and to about
        // 0.54 after ten ticks.
        final Vec3 rates = new Vec3(
                aircraft.getAngularPitchRadiansPerSecond(),
                aircraft.getAngularYawRadiansPerSecond(),
                aircraft.getAngularRollRadiansPerSecond()).m_82490_(0.94D);
        aircraft.setAngularRates(rates.f_82479_, rates.f_82480_, rates.f_82481_);
        final FlightQuaternion orientation = loadOrientation(aircraft)
                .integrateBodyRates(rates, DT);
        saveOrientation(aircraft, orientation);
        publishOrientation(aircraft, orientation);

        // Gravity is added before the 0.993 damping, and neither lift nor thrust applies.
        final Vec3 velocity = finiteOrZero(entity.m_20184_()
                .m_82520_(0.0D, -GRAVITY_ACCELERATION, 0.0D)
                .m_82490_(0.993D));
        final Vec3 boundedVelocity = clampLength(
                velocity, profile.maximumSpeedBlocksPerTick());
        final AABB entityContactStartBounds = entity.m_20191_();
        entity.m_20256_(boundedVelocity);
        entity.m_6478_(MoverType.SELF, boundedVelocity);
        final AABB entityContactEndBounds = entity.m_20191_();
        final DroneSweptEntityContact.Contact entityContact =
                entity.m_9236_() instanceof ServerLevel serverLevel
                        ? DroneSweptEntityContact.findFirst(
                        serverLevel,
                        entity,
                        entityContactStartBounds,
                        entityContactEndBounds,
                        0.04D,
                        aircraft::isValidHeavyEntityImpactTarget)
                        : null;
        // Unlike the powered path, there is no check after the impact, because nothing follows it
        // in this method.
        if (entityContact != null) {
            DroneSweptEntityContact.placeCenterAt(entity, entityContact.center());
            aircraft.onHeavyFixedWingImpact(boundedVelocity);
        } else if (entity.f_19862_ || entity.f_19863_) {
            aircraft.onHeavyFixedWingImpact(boundedVelocity);
        }
    }

    private static FlightQuaternion loadOrientation(final HeavyFixedWingAircraft aircraft) {
        final Entity entity = aircraft.asEntity();
        final CompoundTag persistent = entity.getPersistentData();
        // Fallback attitude built from the entity's angles and the stored roll. Pitch is negated
        // here because publishOrientation writes the negated pitch.
        final FlightQuaternion fallback = FlightQuaternion.fromAircraftEulerDegrees(
                entity.m_146908_(), -entity.m_146909_(), aircraft.getRollDegrees());
        return persistent.m_128441_(ORIENTATION_TAG)
                ? FlightQuaternion.load(persistent.m_128469_(ORIENTATION_TAG), fallback)
                : fallback;
    }

    private static void saveOrientation(final HeavyFixedWingAircraft aircraft,
                                        final FlightQuaternion orientation) {
        final CompoundTag tag = new CompoundTag();
        orientation.save(tag);
        aircraft.asEntity().getPersistentData().m_128365_(ORIENTATION_TAG, tag);
    }

    private static void publishOrientation(final HeavyFixedWingAircraft aircraft,
                                           final FlightQuaternion orientation) {
        final Entity entity = aircraft.asEntity();
        // Pitch is clamped to ±89° before being written. Beyond that, only the stored quaternion
        // keeps the exact pitch; the entity angles do not.
        final double aircraftPitch = Mth.m_14008_(
                orientation.pitchDegrees(), -89.0D, 89.0D);
        entity.m_146922_((float) orientation.headingDegrees());
        entity.m_146926_((float) -aircraftPitch);
        aircraft.setRollDegrees((float) orientation.rollDegrees());
    }

    private static Vec3 clampLength(final Vec3 value, final double maximum) {
        // Non-finite input or a non-positive limit yields the zero vector. Otherwise a longer
        // vector is rescaled; for example, length 4 with maximum 2 becomes length 2 in the same
        // direction.
        if (!Double.isFinite(value.m_82556_()) || maximum <= 0.0D) {
            return Vec3.f_82478_;
        }
        final double maximumSquared = maximum * maximum;
        return value.m_82556_() > maximumSquared ? value.m_82541_().m_82490_(maximum) : value;
    }

    private static Vec3 finiteOrZero(final Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_)
                ? value
                : Vec3.f_82478_;
    }
}
