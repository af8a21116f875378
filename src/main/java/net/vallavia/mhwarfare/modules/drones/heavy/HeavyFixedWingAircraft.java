/*
 * Contract for an entity flying as a heavy fixed-wing aircraft. It exposes its flight profile,
 * flight and engine state, control commands, angular rates and roll, and per-surface and overall
 * authority values, and it takes fuel consumption and impact notifications.
 */
package net.vallavia.mhwarfare.modules.drones.heavy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface HeavyFixedWingAircraft {
    Entity asEntity();

    HeavyFixedWingFlightProfile getHeavyFlightProfile();

    /**
     * Defaults to the profile's reference mass; an implementation may override it to report a
     * different mass.
     */
    default double getFlightMassKilograms() {
        return getHeavyFlightProfile().referenceMassKilograms();
    }

    boolean isFlightReleased();

    boolean isAirborne();

    void markAirborne();

    boolean isCrashed();

    boolean isEngineProducingThrust();

    float getEngineSpool();

    float getPowerCommand();

    float getPitchCommand();

    float getRollCommand();

    float getYawCommand();

    double getAngularPitchRadiansPerSecond();

    double getAngularYawRadiansPerSecond();

    double getAngularRollRadiansPerSecond();

    void setAngularRates(double pitchRadiansPerSecond, double yawRadiansPerSecond, double rollRadiansPerSecond);

    float getRollDegrees();

    void setRollDegrees(float rollDegrees);

    double getLeftWingAuthority();

    double getRightWingAuthority();

    double getTailAuthority();

    double getFlightControlAuthority();

    double getPropulsionAuthority();

    void consumeFuelForFlight(double amount);

    /**
     * Returns false for every entity unless an implementation overrides it.
     */
    default boolean isValidHeavyEntityImpactTarget(Entity entity) {
        return false;
    }

    void onHeavyFixedWingImpact(Vec3 impactPoint);
}
