/*
 * Turns FP1 component damage into flight effects and particles on the server each tick. Each
 * authority multiplies a physical-part authority from DronePhysicalDamageSystem by a
 * condition-based authority from the V2 damage system, then clamps the product to 0..1. tick reads
 * four authorities. A released drone whose wing and structure values count as catastrophic is
 * crashed; otherwise its angular rates are nudged. Particles are then emitted when engine or
 * structure values are low.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FP1AdvancedDamageController {
    private FP1AdvancedDamageController() {}

    public static void tick(FP1Entity drone) {
        // Client levels and removed drones are skipped, so every state change and particle happens
        // server-side.
        if (drone.m_9236_().f_46443_ || drone.m_213877_()) {
            return;
        }

        double leftWing = leftWingAuthority(drone);
        double rightWing = rightWingAuthority(drone);
        double tail = tailAuthority(drone);
        double structure = structureAuthority(drone);

        // Grounded or already crashed drones get no instability, but they still reach the particle
        // step below.
        if (drone.isFlightReleased() && !drone.isCrashed()) {
            if (isCatastrophicDamageState(drone)) {
                // Crashing takes priority: no nudge is applied on the tick the drone crashes.
                drone.setCrashed(true);
            } else {
                applyBoundedInstability(drone, leftWing, rightWing, tail, structure);
            }
        }

        emitProgressiveDamageVisuals(drone, structure);
    }

    /**
     * Null returns false. The tail is not part of this check, so tail damage alone cannot trigger
     * a crash here.
     */
    public static boolean isCatastrophicDamageState(FP1Entity drone) {
        if (drone == null) {
            return false;
        }
        double leftWing = leftWingAuthority(drone);
        double rightWing = rightWingAuthority(drone);
        double structure = structureAuthority(drone);
        return FP1DamageResponseMath.catastrophicLoss(leftWing, rightWing, structure);
    }

    /**
     * Combines the structure and left-wing physical parts with the left lift surface condition.
     * For inputs in 0..1 the product stays in range, e.g. 0.8 × 0.5 = 0.4. The clamp bounds
     * anything else.
     */
    public static double leftWingAuthority(FP1Entity drone) {
        double physical = DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.LEFT_WING
        );
        double hulFrame = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(drone, DroneComponentV2.LEFT_LIFT_SURFACE),
                0.0
        );
        return Mth.m_14008_(physical * hulFrame, 0.0, 1.0);
    }

    /**
     * Same calculation as leftWingAuthority, using the right wing and the right lift surface.
     */
    public static double rightWingAuthority(FP1Entity drone) {
        double physical = DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.RIGHT_WING
        );
        double hulFrame = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(drone, DroneComponentV2.RIGHT_LIFT_SURFACE),
                0.0
        );
        return Mth.m_14008_(physical * hulFrame, 0.0, 1.0);
    }

    public static double tailAuthority(FP1Entity drone) {
        double physical = DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.TAIL
        );
        double hulFrame = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(drone, DroneComponentV2.TAIL),
                0.0
        );
        return Mth.m_14008_(physical * hulFrame, 0.0, 1.0);
    }

    /**
     * Uses the structure part alone. The surface authorities also pass STRUCTURE, so structure
     * damage lowers every authority.
     */
    public static double structureAuthority(FP1Entity drone) {
        double physical = DronePhysicalDamageSystem.authority(drone, DronePhysicalPart.STRUCTURE);
        double hulCore = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(drone, DroneComponentV2.STRUCTURE),
                0.0
        );
        return Mth.m_14008_(physical * hulCore, 0.0, 1.0);
    }

    public static double flightControlSurfaceFactor(FP1Entity drone) {
        return FP1DamageResponseMath.controlSurfaceFactor(
                leftWingAuthority(drone),
                rightWingAuthority(drone),
                tailAuthority(drone),
                structureAuthority(drone)
        );
    }

    private static void applyBoundedInstability(
            FP1Entity drone,
            double leftWing,
            double rightWing,
            double tail,
            double structure
    ) {
        // The 0.1 floor keeps the division defined when a profile reports a zero or tiny maximum
        // speed. For example, a speed of 0.6 against a maximum of 1.2 gives a fraction of 0.5.
        double maximumSpeed = Math.max(
                0.1,
                drone.getHeavyFlightProfile().maximumSpeedBlocksPerTick()
        );
        double speedFraction = Mth.m_14008_(drone.m_20184_().m_82553_() / maximumSpeed, 0.0, 1.0);

        // The phase advances 0.19 per tick. Adding the entity id times 17 shifts each drone's
        // phase, so separate drones do not oscillate in step.
        double phase = (drone.f_19797_ + drone.m_19879_() * 17L) * 0.19;
        double[] nudge = FP1DamageResponseMath.instabilityNudge(
                leftWing,
                rightWing,
                tail,
                structure,
                speedFraction,
                phase
        );

        // The nudge is added on top of the current pitch, yaw and roll rates each tick rather than
        // replacing them.
        drone.setAngularRates(
                drone.getAngularPitchRadiansPerSecond() + nudge[0],
                drone.getAngularYawRadiansPerSecond() + nudge[1],
                drone.getAngularRollRadiansPerSecond() + nudge[2]
        );
    }

    private static void emitProgressiveDamageVisuals(FP1Entity drone, double structure) {
        if (!(drone.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Engine health combines the engine and middle-left propeller parts with the left
        // propulsion condition.
        double engine = DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.ENGINE,
                DronePhysicalPart.PROPELLER_MIDDLE_LEFT
        );
        double engineHull = DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(drone, DroneComponentV2.PROPULSION_LEFT),
                0.0
        );
        engine *= engineHull;
        // Below 0.46, particles appear every fifth tick, staggered by entity id. Below 0.2, the
        // particle type switches and the count rises from 2 to 3.
        if (engine < 0.46 && (drone.f_19797_ + drone.m_19879_()) % 5 == 0) {
            Vec3 origin = engineOrigin(drone);
            level.m_8767_(
                    engine < 0.2 ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    engine < 0.2 ? 3 : 2,
                    0.10,
                    0.08,
                    0.10,
                    0.012
            );
        }

        // Structural particles use a lower 0.24 threshold, a nine-tick cadence and a wider spread,
        // centered at 40% of the entity height.
        if (structure < 0.24 && (drone.f_19797_ + drone.m_19879_()) % 9 == 0) {
            Vec3 origin = drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.40, 0.0);
            level.m_8767_(
                    ParticleTypes.f_123762_,
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    2,
                    0.22,
                    0.12,
                    0.22,
                    0.010
            );
        }
    }

    /**
     * Places the engine particle point 46% up the entity and behind it along the facing direction,
     * by 24% of its width but never less than 0.24. A near-zero facing vector falls back to +Z
     * before normalizing, so the offset stays defined.
     */
    private static Vec3 engineOrigin(FP1Entity drone) {
        Vec3 forward = Vec3.m_82498_(drone.m_146909_(), drone.m_146908_());
        if (forward.m_82556_() < 1.0E-8) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.m_82541_();
        }
        return drone.m_20182_()
                .m_82520_(0.0, drone.m_20206_() * 0.46, 0.0)
                .m_82546_(forward.m_82490_(Math.max(0.24, drone.m_20205_() * 0.24)));
    }
}
