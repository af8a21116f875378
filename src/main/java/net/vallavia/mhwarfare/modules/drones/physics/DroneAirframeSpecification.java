/*
 * Immutable bundle of mass, aerodynamic coefficients, inertia and center-of-mass data describing
 * one winged airframe, with a predefined instance.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Mass, rotational inertia, and aerodynamic coefficients of a winged airframe.
 */
public record DroneAirframeSpecification(
    double dryMassKilograms,
    double wingAreaSquareMeters,
    double sideAreaSquareMeters,
    double wingSpanMeters,
    double meanAerodynamicChordMeters,
    double liftSlopePerRadian,
    double maximumLiftCoefficient,
    double zeroLiftAngleRadians,
    double stallAngleRadians,
    double parasiticDragCoefficient,
    double inducedDragFactor,
    double sideForceCoefficient,
    Vec3 momentOfInertiaKilogramMetersSquared,
    Vec3 nominalCenterOfMassBodyMeters,
    double maximumSafeSpeedMetersPerSecond
) {
    /**
     * Preset winged airframe: 8.5 kg dry, 2.2 m span, lift slope 4.6 per radian; zero-lift and
     * stall angles are given in degrees and converted to radians, inertia is listed per body axis,
     * and safe speed is 42 m/s.
     */
    public static final DroneAirframeSpecification SYCH_1 = new DroneAirframeSpecification(
        8.5,
        1.15,
        0.42,
        2.20,
        0.55,
        4.6,
        1.25,
        Math.toRadians(-2.0),
        Math.toRadians(16.0),
        0.040,
        0.075,
        0.90,
        new Vec3(4.2, 6.8, 3.0),
        new Vec3(0.0, -0.011, -0.045),
        42.0
    );
}
