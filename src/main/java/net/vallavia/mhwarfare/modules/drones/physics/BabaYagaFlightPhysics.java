/*
 * Advances the Baba Yaga's flight by one tick, deriving a rotor authority from lift-station and
 * battery/flight-controller damage, easing the motor spool toward a demand, and then either
 * steering a stored hover target and running a damped position controller toward it (or a
 * forced-sink variant) while draining the battery, or letting the drone fall unpowered. The entity
 * carries all shared state: hover target, spool, battery, yaw, velocity and visual attitude. Order
 * matters: movePilotTarget writes the hover target that the controller reads in the same tick, and
 * ground impact and attitude use the velocity just applied.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaDamageSystem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class BabaYagaFlightPhysics {
    /**
     * Body-plane lever arms of the six rotor stations, in the same order as the three part arrays
     * below and the lift-station index; column 0 weights roll and column 1 weights pitch in
     * combinedAsymmetryBias, with negative column 0 for the three left stations.
     */
    private static final double[][] ROTOR_POINTS = {
        {-1.065, 0.493}, {0.0, 1.053}, {-1.066, -0.490},
        {1.082, 0.493}, {0.0, -1.050}, {1.077, -0.496}
    };
    /**
     * These three arrays are parallel: entry i of each names the arm, motor and propeller of one
     * station, so all must keep the same length and order.
     */
    private static final DronePhysicalPart[] ROTOR_ARMS = {
        DronePhysicalPart.ARM_FRONT_LEFT, DronePhysicalPart.ARM_MIDDLE_LEFT,
        DronePhysicalPart.ARM_REAR_LEFT, DronePhysicalPart.ARM_FRONT_RIGHT,
        DronePhysicalPart.ARM_MIDDLE_RIGHT, DronePhysicalPart.ARM_REAR_RIGHT
    };
    private static final DronePhysicalPart[] ROTOR_MOTORS = {
        DronePhysicalPart.MOTOR_FRONT_LEFT, DronePhysicalPart.MOTOR_MIDDLE_LEFT,
        DronePhysicalPart.MOTOR_REAR_LEFT, DronePhysicalPart.MOTOR_FRONT_RIGHT,
        DronePhysicalPart.MOTOR_MIDDLE_RIGHT, DronePhysicalPart.MOTOR_REAR_RIGHT
    };
    private static final DronePhysicalPart[] ROTOR_PROPELLERS = {
        DronePhysicalPart.PROPELLER_FRONT_LEFT, DronePhysicalPart.PROPELLER_MIDDLE_LEFT,
        DronePhysicalPart.PROPELLER_REAR_LEFT, DronePhysicalPart.PROPELLER_FRONT_RIGHT,
        DronePhysicalPart.PROPELLER_MIDDLE_RIGHT, DronePhysicalPart.PROPELLER_REAR_RIGHT
    };

    private static final double GRAVITY_PER_TICK = 0.046;
    /**
     * Proportional gains act on position error and derivative gains on current velocity; the
     * vertical pair is stiffer than the horizontal one.
     */
    private static final double HORIZONTAL_KP = 0.024;
    private static final double HORIZONTAL_KD = 0.145;
    private static final double VERTICAL_KP = 0.058;
    private static final double VERTICAL_KD = 0.245;
    /**
     * Per-tick acceleration limits before they are scaled down by authority in
     * applyHoverController.
     */
    private static final double MAX_HORIZONTAL_ACCELERATION = 0.020;
    private static final double MAX_VERTICAL_ACCELERATION = 0.034;
    private static final double MAX_HORIZONTAL_SPEED = 1.32;
    private static final double MAX_ASCENT_SPEED = 0.28;
    private static final double MAX_DESCENT_SPEED = -0.24;
    /**
     * Hover-target displacement per tick at full stick, in blocks.
     */
    private static final double TARGET_TRANSLATION_PER_TICK = 1.30;
    private static final double TARGET_VERTICAL_PER_TICK = 0.095;
    /**
     * Mass at which the mass-based factors equal 1; heavier loadouts reduce control authority and
     * raise battery drain.
     */
    private static final double REFERENCE_MASS_KG = 78.62;

    private BabaYagaFlightPhysics() {
    }

    public static void tick(BabaYagaEntity drone) {
        double liftAuthority = BabaYagaDamageSystem.averageLiftStationAuthority(drone);
        double physicalSystemsAuthority = physicalSystemsAuthority(drone);
        double rotorAuthority = liftAuthority * physicalSystemsAuthority;
        // Lift needs both thresholds; below them the requested spool is zero and the drone takes
        // the unpowered path.
        boolean canGenerateLift = physicalSystemsAuthority > 0.035 && liftAuthority > 0.32;
        // Damaged rotors ask for more spool: at control magnitude 0.5 the base is 0.80, giving
        // 0.80 at rotor authority 1 but 0.80 / 0.62 = 1.29 at authority 0.5, which is clamped to
        // 1.
        float requested = drone.isArmed() && !drone.isCrashed() && canGenerateLift
                ? (float) ((0.72 + drone.getControlMagnitude() * 0.16) / Math.max(0.62, rotorAuthority))
                : 0.0F;
        requested = Mth.m_14036_(requested, 0.0F, 1.0F);
        // Spool falls faster than it rises; climbing from 0 to 0.80 at 0.020 per tick takes 40
        // ticks.
        float spoolStep = requested > drone.getMotorSpool() ? 0.020F : 0.026F;
        drone.setMotorSpool(Mth.m_14121_(drone.getMotorSpool(), requested, spoolStep));

        Vec3 velocityBeforeMove = drone.m_20184_();
        Vec3 velocity;
        // Unlike the spool demand, this branch also requires battery charge, so an empty battery
        // forces the unpowered descent.
        if (drone.isArmed() && !drone.isCrashed() && drone.getBatteryFraction() > 0.0F && canGenerateLift) {
            movePilotTarget(drone);
            velocity = drone.isEmergencyDescent()
                    ? applyEmergencyDescent(drone, velocityBeforeMove)
                    : applyHoverController(drone, velocityBeforeMove);
            drainBattery(drone);
        } else {
            velocity = applyUnpoweredDescent(drone, velocityBeforeMove);
        }

        drone.m_20256_(velocity);
        drone.m_6478_(MoverType.SELF, velocity);
        drone.f_19812_ = true;

        // Touching ground while sinking faster than 0.020 per tick counts as an impact; beyond
        // 0.16 part damage is also applied with the full speed, then vertical speed is zeroed and
        // horizontal speed kept at 58%.
        if (drone.m_20096_() && velocity.f_82480_ < -0.020) {
            BabaYagaDamageSystem.applyImpact(drone, velocity);
            if (velocity.f_82480_ < -0.16) {
                DronePhysicalDamageSystem.applyImpactDamage(drone, velocity.m_82553_(), true);
            }
            drone.m_20334_(velocity.f_82479_ * 0.58, 0.0, velocity.f_82481_ * 0.58);
        }
        updateVisualAttitude(drone);
    }

    /**
     * Applies pilot yaw, plus a yaw drift from lost lift that grows with spool, then moves the
     * hover target along the yaw-relative stick direction and restricts it.
     */
    private static void movePilotTarget(BabaYagaEntity drone) {
        Vec3 target = drone.getHoverTarget();
        double control = BabaYagaDamageSystem.controlFactor(drone)
                * DronePhysicalDamageSystem.controlAuthority(drone);
        Vec3 asymmetry = combinedAsymmetryBias(drone);
        float yawInput = (float) (drone.getControlYaw() * control);
        if (Math.abs(yawInput) > 0.001F) {
            drone.m_146922_(Mth.m_14177_(drone.m_146908_() + yawInput * 1.75F));
        }
        if (Math.abs(asymmetry.f_82481_) > 0.001) {
            drone.m_146922_(Mth.m_14177_(drone.m_146908_() + (float) (asymmetry.f_82481_ * (0.20 + drone.getMotorSpool() * 0.52))));
        }

        double yaw = Math.toRadians(drone.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // At yaw 0 forward is (0, 0, 1) and right is (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 horizontal = forward.m_82490_(drone.getControlForward() * control)
                .m_82549_(right.m_82490_(drone.getControlStrafe() * control));
        // Squared length is compared, so a diagonal stick of (1, 1) is normalized to length 1
        // rather than moving faster.
        if (horizontal.m_82556_() > 1.0) {
            horizontal = horizontal.m_82541_();
        }

        // Emergency descent cuts translation to 32% and sinks the target 0.045 per tick regardless
        // of stick.
        double emergencyScale = drone.isEmergencyDescent() ? 0.32 : 1.0;
        target = target.m_82549_(horizontal.m_82490_(TARGET_TRANSLATION_PER_TICK * emergencyScale))
                .m_82520_(0.0, drone.getControlVertical() * TARGET_VERTICAL_PER_TICK * control
                        - (drone.isEmergencyDescent() ? 0.045 : 0.0), 0.0);
        // With no horizontal input (length under 0.03) the target is pulled back to the drone's
        // current x and z, so the drone holds where it is instead of chasing a stale target.
        if (horizontal.m_82556_() < 0.0009) {
            target = new Vec3(drone.m_20185_(), target.f_82480_, drone.m_20189_());
        }
        // The same reset for altitude: without vertical stick or emergency the target height is
        // the current height.
        if (Math.abs(drone.getControlVertical()) < 0.03F && !drone.isEmergencyDescent()) {
            target = new Vec3(target.f_82479_, drone.m_20186_(), target.f_82481_);
        }

        Vec3 delta = target.m_82546_(drone.m_20182_());
        double horizontalLength = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Keeps the target within 8 blocks horizontally: a delta of (10, 0) is scaled by 0.8 to
        // (8, 0), measured from the current position.
        if (horizontalLength > 8.0) {
            double scale = 8.0 / horizontalLength;
            target = new Vec3(drone.m_20185_() + delta.f_82479_ * scale, target.f_82480_,
                    drone.m_20189_() + delta.f_82481_ * scale);
        }
        target = new Vec3(target.f_82479_,
                Mth.m_14008_(target.f_82480_, -62.0, 510.0),
                target.f_82481_);
        drone.setHoverTarget(target);
    }

    /**
     * Per axis, acceleration is error times KP minus velocity times KD, clamped to a limit scaled
     * by mass, thrust-to-weight and damage; the result is drifted by rotor imbalance, damped and
     * speed-capped.
     */
    private static Vec3 applyHoverController(BabaYagaEntity drone, Vec3 velocity) {
        Vec3 error = drone.getHoverTarget().m_82546_(drone.m_20182_());
        double mass = BabaYagaLoadout.totalMassKilograms(drone.getFrameStack());
        // At 100 kg the factor is 0.786; at 60 kg it would be 1.31 but is clamped to 1.05.
        double massAuthority = Mth.m_14008_(REFERENCE_MASS_KG / Math.max(1.0, mass), 0.72, 1.05);
        // Thrust-to-weight 1.75 gives 1.0; 1.3 gives 0.4, raised to the 0.52 floor.
        double thrustAuthority = Mth.m_14008_((BabaYagaLoadout.thrustToWeightRatio(drone.getFrameStack()) - 1.0) / 0.75, 0.52, 1.0);
        double damageAuthority = BabaYagaDamageSystem.averageLiftStationAuthority(drone)
            * physicalSystemsAuthority(drone)
            * BabaYagaDamageSystem.controlFactor(drone)
            * (0.70 + BabaYagaDamageSystem.batteryFactor(drone) * 0.30);
        double authority = massAuthority * thrustAuthority * damageAuthority;
        double horizontalAcceleration = MAX_HORIZONTAL_ACCELERATION * Mth.m_14008_(authority, 0.22, 1.0);
        double verticalAcceleration = MAX_VERTICAL_ACCELERATION * Mth.m_14008_(authority * 1.08, 0.24, 1.0);

        // A 2-block x error at rest yields 0.048, clamped to 0.020 at full authority.
        double ax = Mth.m_14008_(error.f_82479_ * HORIZONTAL_KP - velocity.f_82479_ * HORIZONTAL_KD,
                -horizontalAcceleration, horizontalAcceleration);
        double az = Mth.m_14008_(error.f_82481_ * HORIZONTAL_KP - velocity.f_82481_ * HORIZONTAL_KD,
                -horizontalAcceleration, horizontalAcceleration);
        double ay = Mth.m_14008_(error.f_82480_ * VERTICAL_KP - velocity.f_82480_ * VERTICAL_KD,
                -verticalAcceleration, verticalAcceleration);

        Vec3 asymmetry = combinedAsymmetryBias(drone);
        double yaw = Math.toRadians(drone.m_146908_());
        Vec3 localRight = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        Vec3 localForward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Lost lift on one side pushes the drone sideways and fore-aft; multiplying by spool
        // removes the drift when the motors are spooled down.
        Vec3 imbalanceDrift = localRight.m_82490_(-asymmetry.f_82479_ * 0.0048)
                .m_82549_(localForward.m_82490_(-asymmetry.f_82480_ * 0.0040))
                .m_82490_(drone.getMotorSpool());

        // Per-tick drag: horizontal speed keeps 98.5%, vertical 99.2%.
        Vec3 next = velocity.m_82520_(ax, ay, az)
                .m_82549_(imbalanceDrift)
                .m_82542_(0.985, 0.992, 0.985);
        double maximumHorizontalSpeed = MAX_HORIZONTAL_SPEED
            * DroneBalance.babaYagaSpeedMultiplier()
            * Mth.m_14008_(massAuthority * damageAuthority, 0.34, 1.0);
        double horizontal = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
        if (horizontal > maximumHorizontalSpeed) {
            double scale = maximumHorizontalSpeed / horizontal;
            next = new Vec3(next.f_82479_ * scale, next.f_82480_, next.f_82481_ * scale);
        }
        // Climb limit shrinks with authority down to 28%, while the descent limit stays fixed at
        // -0.24.
        double ascent = MAX_ASCENT_SPEED * Mth.m_14008_(authority, 0.28, 1.0);
        return new Vec3(next.f_82479_, Mth.m_14008_(next.f_82480_, MAX_DESCENT_SPEED, ascent), next.f_82481_);
    }

    /**
     * Keeps the hover controller's steering but trims horizontal speed by 8% and forces a sink of
     * at least 0.045 per tick; at rotor authority 0.5 the sink is 0.145, capped at 0.18.
     */
    private static Vec3 applyEmergencyDescent(BabaYagaEntity drone, Vec3 velocity) {
        Vec3 held = applyHoverController(drone, velocity);
        double rotorAuthority = BabaYagaDamageSystem.averageLiftStationAuthority(drone)
            * physicalSystemsAuthority(drone);
        double forcedSink = -Mth.m_14008_(0.045 + (1.0 - rotorAuthority) * 0.20, 0.045, 0.18);
        return new Vec3(held.f_82479_ * 0.92, Math.min(held.f_82480_, forcedSink), held.f_82481_ * 0.92);
    }

    private static Vec3 applyUnpoweredDescent(BabaYagaEntity drone, Vec3 velocity) {
        // Spinning rotors soften the fall: spool 0 gives the full 0.046, spool 1 only 35% of it
        // (0.0161).
        double gravity = GRAVITY_PER_TICK * (0.35 + 0.65 * (1.0 - drone.getMotorSpool()));
        return velocity.m_82520_(0.0, -gravity, 0.0).m_82542_(0.985, 0.985, 0.985);
    }

    /**
     * Dividing watts by 72,000 gives watt-hours per tick at 20 ticks per second; hovering at
     * reference mass with no input and efficiency 1 draws 7,200 W, about 0.1 Wh per tick before
     * the balance multiplier.
     */
    private static void drainBattery(BabaYagaEntity drone) {
        double mass = BabaYagaLoadout.totalMassKilograms(drone.getFrameStack());
        double loadFactor = Mth.m_14008_(mass / REFERENCE_MASS_KG, 0.90, 1.35);
        // The 0.38 floor caps the damage penalty at roughly 2.6 times normal draw.
        double efficiency = Math.max(0.38, BabaYagaDamageSystem.averageLiftStationAuthority(drone)
            * physicalSystemsAuthority(drone)
            * BabaYagaDamageSystem.batteryFactor(drone));
        double horizontalSpeed = Math.sqrt(drone.m_20184_().f_82479_ * drone.m_20184_().f_82479_
            + drone.m_20184_().f_82481_ * drone.m_20184_().f_82481_);
        double cruiseFraction = Mth.m_14008_(horizontalSpeed / MAX_HORIZONTAL_SPEED, 0.0, 1.0);
        double aerodynamicLoad = 1.0 + cruiseFraction * cruiseFraction * 0.55;
        double powerWatts = (7_200.0 + drone.getControlMagnitude() * 4_600.0) * loadFactor * aerodynamicLoad / efficiency;
        double wattHoursPerTick = powerWatts / 72_000.0 * DroneBalance.batteryDrainMultiplier();
        drone.setBatteryWattHours(drone.getBatteryWattHours() - wattHoursPerTick);
    }

    /**
     * Tilts the model by velocity projected onto the yaw axes, 42 degrees per block per tick, plus
     * asymmetry and a roughness vibration whose phase differs per entity id; pitch is clamped to
     * ±18 and roll to ±22 degrees.
     */
    private static void updateVisualAttitude(BabaYagaEntity drone) {
        Vec3 velocity = drone.m_20184_();
        double yaw = Math.toRadians(drone.m_146908_());
        double forward = -Math.sin(yaw) * velocity.f_82479_ + Math.cos(yaw) * velocity.f_82481_;
        double right = -Math.cos(yaw) * velocity.f_82479_ - Math.sin(yaw) * velocity.f_82481_;
        Vec3 asymmetry = combinedAsymmetryBias(drone);
        double roughness = BabaYagaDamageSystem.rotorRoughness(drone);
        double vibration = Math.sin((drone.f_19797_ + drone.m_19879_() * 0.37) * 1.9) * roughness * 2.2;
        float pitch = (float) Mth.m_14008_(forward * 42.0 + asymmetry.f_82480_ * 8.0 + vibration * 0.45, -18.0, 18.0);
        float roll = (float) Mth.m_14008_(right * 42.0 + asymmetry.f_82479_ * 10.0 + vibration, -22.0, 22.0);
        drone.setVisualAttitude(pitch, roll);
    }

    /**
     * Mean of the six per-station authorities from the physical damage system.
     */
    public static double averagePhysicalRotorAuthority(BabaYagaEntity drone) {
        double sum = 0.0;
        for (int index = 0; index < ROTOR_ARMS.length; index++) {
            sum += DronePhysicalDamageSystem.rotorAuthority(
                    drone,
                    ROTOR_ARMS[index],
                    ROTOR_MOTORS[index],
                    ROTOR_PROPELLERS[index]);
        }
        return sum / ROTOR_ARMS.length;
    }

    /**
     * Sums each station's lift deficit weighted by its lever arm and a yaw sign (+1 for stations
     * 0, 4 and 5, -1 otherwise), then averages over six; x holds roll, y pitch, z yaw. Losing
     * station 0 fully gives roll -0.1775, pitch 0.082 and yaw 0.167.
     */
    private static Vec3 combinedAsymmetryBias(BabaYagaEntity drone) {
        double roll = 0.0;
        double pitch = 0.0;
        double yaw = 0.0;
        for (int index = 0; index < ROTOR_ARMS.length; index++) {
            double deficit = 1.0 - BabaYagaDamageSystem.liftStationAuthority(drone, index);
            roll += deficit * ROTOR_POINTS[index][0];
            pitch += deficit * ROTOR_POINTS[index][1];
            yaw += deficit * (index == 0 || index == 4 || index == 5 ? 1.0 : -1.0);
        }
        return new Vec3(Mth.m_14008_(roll / 6.0, -1.0, 1.0),
                Mth.m_14008_(pitch / 6.0, -1.0, 1.0),
                Mth.m_14008_(yaw / 6.0, -1.0, 1.0));
    }

    /**
     * Single factor combining battery and flight-controller condition, multiplied into lift,
     * control and efficiency elsewhere.
     */
    private static double physicalSystemsAuthority(BabaYagaEntity drone) {
        return DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.BATTERY,
                DronePhysicalPart.FLIGHT_CONTROLLER);
    }
}
