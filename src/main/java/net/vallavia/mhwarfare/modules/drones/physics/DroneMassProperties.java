package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Mass properties of an assembled drone: total mass, centre of mass in the body frame and the
 * diagonal moment of inertia about that centre.
 */
public record DroneMassProperties(
        double totalMassKilograms,
        Vec3 centerOfMassBodyMeters,
        Vec3 momentOfInertiaKilogramMetersSquared
) {
}
