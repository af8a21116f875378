package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.server.level.ServerLevel;

/**
 * Movement model for a drone, ticked with the authority level, its target and the drone loadout.
 *
 * @param <T> source object supplied by the family-specific tick caller
 */
@FunctionalInterface
public interface FlightDynamicsModel<T> {
    /**
     * Advances target by one step; taking a ServerLevel ties every call to a server level.
     */
    void tick(ServerLevel authorityLevel,
              T target,
              DroneLoadoutSpecification loadout);
}
