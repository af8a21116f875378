/*
 * Wraps a supported drone entity as an OwnedSignalNode. Each getter reads the entity at call time,
 * and DroneSignalProfiles supplies the profile, owner and debug name, so results follow the
 * drone's current state without any caching.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DroneSignalNode implements OwnedSignalNode {
    private final Entity drone;

    public DroneSignalNode(Entity drone) {
        // Entity types that DroneSignalProfiles.supports does not list are rejected here, at
        // construction, rather than failing later at query time.
        if (!DroneSignalProfiles.supports(drone)) {
            throw new IllegalArgumentException("Unsupported drone entity: " + drone.getClass().getName());
        }
        this.drone = Objects.requireNonNull(drone, "drone");
    }

    @Override
    public UUID getSignalNodeId() {
        return drone.m_20148_();
    }

    @Override
    public SignalNodeType getSignalNodeType() {
        return SignalNodeType.DRONE;
    }

    @Override
    public ResourceKey<Level> getSignalDimension() {
        return drone.m_9236_().m_46472_();
    }

    @Override
    public Vec3 getSignalPosition() {
        return drone.m_20182_();
    }

    /**
     * Rebuilt on every call, so a change in antenna or subsystem condition shows up on the next
     * query.
     */
    @Override
    public SignalProfile getSignalProfile() {
        return DroneSignalProfiles.profileFor(drone);
    }

    @Override
    public boolean isSignalNodeActive() {
        // The node counts as active while the entity's boolean flag is false; the flag's value is
        // negated.
        return !drone.m_213877_();
    }

    @Override
    @Nullable
    public UUID getSignalOwnerId() {
        return DroneSignalProfiles.ownerId(drone);
    }

    public Entity getDroneEntity() {
        return drone;
    }

    @Override
    public String getSignalDebugName() {
        return DroneSignalProfiles.debugName(drone) + ":" + drone.m_20149_();
    }
}
