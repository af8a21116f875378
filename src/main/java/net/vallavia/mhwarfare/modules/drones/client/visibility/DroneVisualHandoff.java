/*
 * Contract for taking over a visual pose: forward direction, body yaw and animation ticks.
 */
package net.vallavia.mhwarfare.modules.drones.client.visibility;

import net.minecraft.world.phys.Vec3;

public interface DroneVisualHandoff {
    void mhwarfare$adoptVisualPose(Vec3 forwardDirection, float bodyYawDegrees, float animationTicks);
}
