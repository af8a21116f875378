/*
 * Describes what the network needs from any participant: a stable ID, a type, a dimension and
 * position, a link profile, and whether the node currently takes part.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A single participant in the signal network.
 */
public interface SignalNode {
    UUID getSignalNodeId();

    SignalNodeType getSignalNodeType();

    ResourceKey<Level> getSignalDimension();

    Vec3 getSignalPosition();

    SignalProfile getSignalProfile();

    boolean isSignalNodeActive();

    /**
     * Implementations may override this default; for example, the SYCH-1 relay replaces the
     * type-and-UUID form with its own prefix.
     */
    default String getSignalDebugName() {
        return getSignalNodeType() + ":" + getSignalNodeId();
    }
}
