/*
 * Turns a Geran-3 aircraft's per-part physical damage and per-component condition into 0..1
 * authority factors and hands them to UJ25DamageResponseMath. The wing, structure and payload
 * factors multiply a physical authority from DronePhysicalDamageSystem by component authorities
 * taken from DroneDamageSystemV2 condition. Propulsion and control pass their physical and
 * component terms to the response math instead. The wing and structure factors feed both the
 * catastrophic test, which tick uses to set the crashed flag, and the flight adjustment that
 * perturbs velocity and angular rates.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25DamageResponseMath;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Geran3DamageController {
    private Geran3DamageController() {}

    /**
     * Returns early for a null aircraft, when either of the first two entity checks holds, before
     * flight release, or once crashed, so tick sets the crashed flag at most once.
     */
    public static void tick(Geran3Entity aircraft) {
        if (aircraft == null || aircraft.m_9236_().f_46443_
                || aircraft.m_213877_() || !aircraft.isFlightReleased()
                || aircraft.isCrashed()) {
            return;
        }
        if (isCatastrophicDamageState(aircraft)) aircraft.setCrashed(true);
    }

    public static boolean isCatastrophicDamageState(Geran3Entity aircraft) {
        return aircraft != null && UJ25DamageResponseMath.catastrophic(
                leftWingAuthority(aircraft), rightWingAuthority(aircraft),
                structureAuthority(aircraft));
    }

    /**
     * A crashed aircraft gets 0. Otherwise the PROPULSION_LEFT and POWER_BUS component authorities
     * are combined with the STRUCTURE-plus-ENGINE physical authority by the response math.
     */
    public static double propulsionAuthority(Geran3Entity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) return 0.0;
        double physical = DronePhysicalDamageSystem.authority(aircraft,
                DronePhysicalPart.STRUCTURE, DronePhysicalPart.ENGINE);
        return UJ25DamageResponseMath.propulsionAuthority(physical,
                componentAuthority(aircraft, DroneComponentV2.PROPULSION_LEFT),
                componentAuthority(aircraft, DroneComponentV2.POWER_BUS));
    }

    /**
     * The weaker of flight controller and control link sets the electronic term. The response
     * result is then scaled by controlSurfaceBalanceFactor, and 1.0 is passed in the slot between
     * the electronic term and the wing authorities.
     */
    public static double controlAuthority(Geran3Entity aircraft) {
        if (aircraft == null || aircraft.isCrashed()) return 0.0;
        double physicalControl = DronePhysicalDamageSystem.authority(aircraft,
                DronePhysicalPart.STRUCTURE, DronePhysicalPart.FLIGHT_CONTROLLER);
        double electronicControl = Math.min(
                componentAuthority(aircraft, DroneComponentV2.FLIGHT_CONTROLLER),
                componentAuthority(aircraft, DroneComponentV2.CONTROL_LINK));
        return aircraft.controlSurfaceBalanceFactor() * UJ25DamageResponseMath.controlAuthority(physicalControl,
                electronicControl, 1.0, leftWingAuthority(aircraft),
                rightWingAuthority(aircraft));
    }

    /**
     * Unlike propulsion and control, this factor is not zeroed for a crashed aircraft. Example:
     * physical 0.8 with mount 0.9 and warhead 0.5 gives 0.8 × 0.5 = 0.4, passed through
     * Mth.m_14008_ with bounds 0 and 1.
     */
    public static double payloadAuthority(Geran3Entity aircraft) {
        if (aircraft == null) return 0.0;
        double physical = DronePhysicalDamageSystem.authority(aircraft,
                DronePhysicalPart.STRUCTURE, DronePhysicalPart.PAYLOAD_MOUNT);
        double component = Math.min(
                componentAuthority(aircraft, DroneComponentV2.PAYLOAD_MOUNT),
                componentAuthority(aircraft, DroneComponentV2.WARHEAD));
        return Mth.m_14008_(physical * component, 0.0, 1.0);
    }

    public static double leftWingAuthority(Geran3Entity aircraft) {
        return surfaceAuthority(aircraft, DronePhysicalPart.LEFT_WING,
                DroneComponentV2.LEFT_LIFT_SURFACE);
    }

    public static double rightWingAuthority(Geran3Entity aircraft) {
        return surfaceAuthority(aircraft, DronePhysicalPart.RIGHT_WING,
                DroneComponentV2.RIGHT_LIFT_SURFACE);
    }

    /**
     * Uses the STRUCTURE part alone, whereas the wing and payload factors pair STRUCTURE with a
     * second part.
     */
    public static double structureAuthority(Geran3Entity aircraft) {
        double physical = DronePhysicalDamageSystem.authority(aircraft,
                DronePhysicalPart.STRUCTURE);
        return Mth.m_14008_(physical * componentAuthority(aircraft,
                DroneComponentV2.STRUCTURE), 0.0, 1.0);
    }

    public static FlightAdjustment adjustFlight(Geran3Entity aircraft, Vec3 velocity,
                                                Vec3 angularRates) {
        // Null or non-finite vectors are replaced by Vec3.f_82478_ before use, and are returned as
        // they are when the aircraft is null.
        Vec3 safeVelocity = finite(velocity);
        Vec3 safeRates = finite(angularRates);
        if (aircraft == null) return new FlightAdjustment(safeVelocity, safeRates);
        // phase adds f_19797_ to 17 times m_19879_() and scales the sum by 0.15. It reaches the
        // response math together with the wing and structure factors and a constant 1.0.
        double phase = (aircraft.f_19797_ + aircraft.m_19879_() * 17L) * 0.15;
        UJ25DamageResponseMath.Adjustment adjusted = UJ25DamageResponseMath.adjustFlight(
                safeVelocity, safeRates, leftWingAuthority(aircraft),
                rightWingAuthority(aircraft), 1.0, structureAuthority(aircraft), phase);
        return new FlightAdjustment(adjusted.velocity(), adjusted.angularRates());
    }

    private static double surfaceAuthority(Geran3Entity aircraft, DronePhysicalPart part,
                                           DroneComponentV2 component) {
        double physical = DronePhysicalDamageSystem.authority(aircraft,
                DronePhysicalPart.STRUCTURE, part);
        return Mth.m_14008_(physical * componentAuthority(aircraft, component), 0.0, 1.0);
    }

    /**
     * The component's condition from DroneDamageSystemV2 is mapped through
     * DroneDamageMathV2.authority with a second argument of 0.0.
     */
    private static double componentAuthority(Geran3Entity aircraft, DroneComponentV2 component) {
        return DroneDamageMathV2.authority(
                DroneDamageSystemV2.condition(aircraft, component), 0.0);
    }

    private static Vec3 finite(Vec3 value) {
        return value == null || !Double.isFinite(value.f_82479_)
                || !Double.isFinite(value.f_82480_)
                || !Double.isFinite(value.f_82481_) ? Vec3.f_82478_ : value;
    }

    /**
     * Carries the velocity and angular rates from UJ25DamageResponseMath.Adjustment in this
     * package's own type.
     */
    public record FlightAdjustment(Vec3 velocity, Vec3 angularRates) {}
}
