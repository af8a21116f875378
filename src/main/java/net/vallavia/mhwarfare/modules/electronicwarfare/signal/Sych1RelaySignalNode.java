/*
 * Exposes a SYCH-1 carrier as a RELAY node. Its ID is derived from the carrier, its owner and
 * position come from the carrier, and its range comes from the installed relay module limited by
 * the server config. Antenna health comes from the antenna subsystem condition. The node is active
 * only while the carrier reports its relay as operational.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Signal-network node backed by a SYCH-1 relay carrier. Range is read from the installed relay
 * module; antenna condition is read from the drone entity.
 */
public final class Sych1RelaySignalNode implements OwnedSignalNode {
    private static final double BASE_LATENCY_MS = 8.0D;
    private static final int LEGACY_DEFAULT_MAX_RANGE_BLOCKS = 6_400;
    private static final int CURRENT_DEFAULT_MAX_RANGE_BLOCKS = 33_000;

    private final Sych1Entity carrier;
    private final UUID nodeId;

    public Sych1RelaySignalNode(Sych1Entity carrier) {
        this.carrier = Objects.requireNonNull(carrier, "carrier");
        // A name-based UUID of a fixed prefix plus carrier.m_20149_() is deterministic, so two
        // wrappers around the same carrier share one node ID.
        this.nodeId = UUID.nameUUIDFromBytes(
                ("mhwarfare:sych_relay:" + carrier.m_20149_()).getBytes(StandardCharsets.UTF_8));
    }

    public Sych1Entity getCarrier() {
        return carrier;
    }

    @Override
    public UUID getSignalNodeId() {
        return nodeId;
    }

    @Override
    public UUID getSignalOwnerId() {
        return carrier.getOwnerUUID();
    }

    @Override
    public SignalNodeType getSignalNodeType() {
        return SignalNodeType.RELAY;
    }

    @Override
    public ResourceKey<Level> getSignalDimension() {
        return carrier.m_9236_().m_46472_();
    }

    @Override
    public Vec3 getSignalPosition() {
        return carrier.m_20182_();
    }

    @Override
    public SignalProfile getSignalProfile() {
        // The profile is rebuilt on every call, so module swaps, damage and config edits show up
        // on the next read.
        ItemStack stack = DroneData.getComponent(carrier.getFrameStack(), DroneComponentType.RELAY_MODULE);
        DroneComponentSpecification specification = stack.m_41720_() instanceof DroneComponentItem item
                ? item.getSpecification()
                : DroneComponentSpecification.empty();
        // A missing or non-component module falls back to the empty specification. The range is
        // floored at 1 and capped by config: a spec of 0 gives 1, and 50,000 with the default cap
        // gives 33,000.
        double range = Math.min(Math.max(1.0D, specification.signalRangeBlocks()), configuredMaximumRangeBlocks());
        double antennaHealth = DroneDamageSystem.getCondition(carrier, DroneSubsystem.ANTENNA);
        // Transmit and receive range are the same value, and 1.08 power and quality fall inside
        // SignalProfile's 0 to 2 clamp.
        return new SignalProfile(range, range, 1.08D, 1.08D, antennaHealth, BASE_LATENCY_MS);
    }

    /**
     * Returns the configured relay link cap. The obsolete 6,400-block default is migrated to the
     * current cap; all other server-config values are preserved.
     */
    public static int configuredMaximumRangeBlocks() {
        // The value is read on each call. Only exactly 6,400 is remapped to 33,000, so 6,401 or
        // 5,000 stay unchanged.
        int configuredMaximum = MHWarfareConfig.SERVER.relayMaxRangeBlocks.get();
        return configuredMaximum == LEGACY_DEFAULT_MAX_RANGE_BLOCKS
                ? CURRENT_DEFAULT_MAX_RANGE_BLOCKS
                : configuredMaximum;
    }

    @Override
    public boolean isSignalNodeActive() {
        return carrier.isRelayOperational();
    }

    @Override
    public String getSignalDebugName() {
        // Overrides the default type-and-UUID name with a prefix and the carrier's m_20149_()
        // value.
        return "relay:sych_1:" + carrier.m_20149_();
    }
}
