/*
 * Links a UJ25 entity to the pure damage rules. It reads physical authority for each part and
 * condition for each component of the aircraft, then multiplies them into surface, structure,
 * propulsion, control and payload authorities. These feed UJ25DamageResponseMath. tick sets the
 * crash flag on a flight-released aircraft once its wing or structure values meet the catastrophic
 * thresholds. After that, propulsion and control report zero, while payload authority ignores the
 * crash flag. adjustFlight perturbs velocity and angular rates from the same surface and structure
 * values.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class UJ25DamageController {
    private UJ25DamageController() {
    }

    public static void tick(UJ25Entity aircraft) {
        if (aircraft == null || aircraft.m_9236_().f_46443_ || aircraft.m_213877_()) {
            return;
        }
        // An aircraft that has already crashed is not checked again, and this method only ever
        // sets the flag to true.
        if (!aircraft.isFlightReleased() || aircraft.isCrashed()) {
            return;
        }
        if (isCatastrophicDamageState(aircraft)) {
            aircraft.setCrashed(true);
        }
    }

    public static boolean isCatastrophicDamageState(UJ25Entity aircraft) {
        return aircraft != null && UJ25DamageResponseMath.catastrophic(
                leftWingAuthority(aircraft),
                rightWingAuthority(aircraft),
                structureAuthority(aircraft)
        );
    }

    public static double propulsionAuthority(UJ25Entity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) {
            return 0.0;
        }
        // Physical authority is requested for STRUCTURE together with ENGINE.
        double physical = DronePhysicalDamageSystem.authority(
                aircraft,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.ENGINE
        );
        // Among the propulsion components only PROPULSION_LEFT is read; the weaker of it and
        // POWER_BUS scales the physical value.
        return UJ25DamageResponseMath.propulsionAuthority(
                physical,
                componentAuthority(aircraft, DroneComponentV2.PROPULSION_LEFT),
                componentAuthority(aircraft, DroneComponentV2.POWER_BUS)
        );
    }

    public static double controlAuthority(UJ25Entity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) {
            return 0.0;
        }
        double physicalControl = DronePhysicalDamageSystem.authority(
                aircraft,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.FLIGHT_CONTROLLER
        );
        // The electronic side is limited by the weaker of the flight controller and the control
        // link; 0.9 and 0.4 give 0.4.
        double electronicControl = Math.min(
                componentAuthority(aircraft, DroneComponentV2.FLIGHT_CONTROLLER),
                componentAuthority(aircraft, DroneComponentV2.CONTROL_LINK)
        );
        // The combined damage authority is scaled by the aircraft's control-surface balance factor.
        return aircraft.controlSurfaceBalanceFactor()
                * UJ25DamageResponseMath.controlAuthority(
                physicalControl,
                electronicControl,
                tailAuthority(aircraft),
                leftWingAuthority(aircraft),
                rightWingAuthority(aircraft)
        );
    }

    public static double payloadAuthority(UJ25Entity aircraft) {
        if (aircraft == null) {
            return 0.0;
        }
        double physical = DronePhysicalDamageSystem.authority(
                aircraft,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.PAYLOAD_MOUNT
        );
        double component = Math.min(
                componentAuthority(aircraft, DroneComponentV2.PAYLOAD_MOUNT),
                componentAuthority(aircraft, DroneComponentV2.WARHEAD)
        );
        // Unlike propulsion and control there is no crash check here. The result is physical times
        // the weaker of mount and warhead; for example 0.8 × min(1.0, 0.5) = 0.4.
        return Mth.m_14008_(physical * component, 0.0, 1.0);
    }

    public static double leftWingAuthority(UJ25Entity aircraft) {
        return surfaceAuthority(aircraft, DronePhysicalPart.LEFT_WING, DroneComponentV2.LEFT_LIFT_SURFACE);
    }

    public static double rightWingAuthority(UJ25Entity aircraft) {
        return surfaceAuthority(aircraft, DronePhysicalPart.RIGHT_WING, DroneComponentV2.RIGHT_LIFT_SURFACE);
    }

    public static double tailAuthority(UJ25Entity aircraft) {
        return surfaceAuthority(aircraft, DronePhysicalPart.TAIL, DroneComponentV2.TAIL);
    }

    public static double structureAuthority(UJ25Entity aircraft) {
        double physical = DronePhysicalDamageSystem.authority(aircraft, DronePhysicalPart.STRUCTURE);
        return Mth.m_14008_(physical * componentAuthority(aircraft, DroneComponentV2.STRUCTURE), 0.0, 1.0);
    }

    public static FlightAdjustment adjustFlight(UJ25Entity aircraft, Vec3 velocity, Vec3 angularRates) {
        Vec3 safeVelocity = finite(velocity);
        Vec3 safeRates = finite(angularRates);
        if (aircraft == null) {
            // Without an aircraft the inputs pass through unchanged, except that non-finite
            // vectors become Vec3.f_82478_.
            return new FlightAdjustment(safeVelocity, safeRates);
        }
        // The phase moves 0.17 per unit of f_19797_ and is offset by m_19879_ times 13, so
        // separate aircraft do not wobble in step; it drives the sine terms in
        // UJ25DamageResponseMath.adjustFlight.
        double phase = (aircraft.f_19797_ + aircraft.m_19879_() * 13L) * 0.17;
        UJ25DamageResponseMath.Adjustment adjusted = UJ25DamageResponseMath.adjustFlight(
                safeVelocity,
                safeRates,
                leftWingAuthority(aircraft),
                rightWingAuthority(aircraft),
                tailAuthority(aircraft),
                structureAuthority(aircraft),
                phase
        );
        return new FlightAdjustment(adjusted.velocity(), adjusted.angularRates());
    }

    private static double surfaceAuthority(UJ25Entity aircraft, DronePhysicalPart part, DroneComponentV2 component) {
        double physical = DronePhysicalDamageSystem.authority(
                aircraft,
                DronePhysicalPart.STRUCTURE,
                part
        );
        // Each surface authority is the structure-plus-part physical authority times the matching
        // component's authority; 0.7 × 0.5 gives 0.35.
        return Mth.m_14008_(physical * componentAuthority(aircraft, component), 0.0, 1.0);
    }

    private static double componentAuthority(UJ25Entity aircraft, DroneComponentV2 component) {
        // The component's condition is turned into an authority by DroneDamageMathV2.authority;
        // callers clamp the products they build from it.
        return DroneDamageMathV2.authority(DroneDamageSystemV2.condition(aircraft, component), 0.0);
    }

    private static Vec3 finite(Vec3 value) {
        // A null vector, or one with any non-finite component, is replaced whole by Vec3.f_82478_
        // rather than fixed component by component.
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    public record FlightAdjustment(Vec3 velocity, Vec3 angularRates) {
    }
}
