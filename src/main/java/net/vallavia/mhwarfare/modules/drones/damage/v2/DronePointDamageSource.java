/*
 * Lets damage sources report a drone impact position and, optionally, a part name, which is null
 * by default.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import net.minecraft.world.phys.Vec3;

public interface DronePointDamageSource {
    Vec3 droneImpactPosition();

    default String droneImpactPart() {
        return null;
    }
}
