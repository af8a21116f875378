/*
 * Sends a batch of drone render entries for one dimension from server to client. The compact
 * constructor copies and trims the list. encode writes the dimension, the count and then each
 * entry field by field. decode reads the fields back in the same order and refuses any count
 * outside 0 to 24. handle then gives the rebuilt packet to LongRangeDroneVisibilityClient.accept
 * on the client's main thread.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-authored render state for drones: position, velocity, rotation and an optional NBT snapshot,
 * at most 24 entries per packet.
 */
public record LongRangeDroneVisibilityS2CPacket(ResourceLocation dimension,
                                                List<Entry> entries) {

    public LongRangeDroneVisibilityS2CPacket {
        // A null list becomes empty. List.copyOf makes an unmodifiable copy, so later edits to the
        // caller's list never reach the packet; it also throws if any element is null.
        entries = entries == null ? List.of() : List.copyOf(entries);
        // Entries past the 24th are dropped, not rejected: a batch of 30 is sent as its first 24.
        // This keeps encode within the count that decode accepts.
        if (entries.size() > 24) {
            entries = entries.subList(0, 24);
        }
    }

    public static void encode(LongRangeDroneVisibilityS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        // The count is written before the entries so that decode knows how many to read.
        buffer.m_130130_(packet.entries.size());

        for (Entry entry : packet.entries) {
            buffer.m_130085_(entry.entityTypeId);
            buffer.m_130130_(entry.entityId);
            buffer.m_130077_(entry.entityUuid);
            buffer.writeDouble(entry.position.f_82479_);
            buffer.writeDouble(entry.position.f_82480_);
            buffer.writeDouble(entry.position.f_82481_);
            buffer.writeDouble(entry.velocity.f_82479_);
            buffer.writeDouble(entry.velocity.f_82480_);
            buffer.writeDouble(entry.velocity.f_82481_);
            buffer.writeFloat(entry.yaw);
            buffer.writeFloat(entry.pitch);
            buffer.writeFloat(entry.roll);
            // A null snapshot, or one whose m_128456_() is true, is sent as a false flag with no
            // tag data after it, and decode then gives null for it.
            boolean hasSnapshot = entry.snapshot != null && !entry.snapshot.m_128456_();
            buffer.writeBoolean(hasSnapshot);
            if (hasSnapshot) {
                buffer.m_130079_(entry.snapshot);
            }
        }
    }

    public static LongRangeDroneVisibilityS2CPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        int count = buffer.m_130242_();
        // A negative count or one above 24 is refused before anything is allocated, so a bad
        // length can neither size the ArrayList nor drive the read loop.
        if (count < 0 || count > 24) {
            throw new IllegalArgumentException("Invalid long-range drone proxy count: " + count);
        }

        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation entityTypeId = buffer.m_130281_();
            int entityId = buffer.m_130242_();
            UUID entityUuid = buffer.m_130259_();
            // Java evaluates arguments left to right, so x, y and z are read in the order encode
            // wrote them.
            Vec3 position = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            Vec3 velocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float yaw = buffer.readFloat();
            float pitch = buffer.readFloat();
            float roll = buffer.readFloat();
            // The flag tells whether a tag follows; false leaves snapshot null, and the entry then
            // carries null.
            CompoundTag snapshot = buffer.readBoolean() ? buffer.m_130260_() : null;
            entries.add(new Entry(entityTypeId, entityId, entityUuid, position, velocity, yaw, pitch, roll,
                    snapshot == null ? null : snapshot.m_6426_()));
        }

        // Building through the canonical constructor applies the same copy and the same 24-entry
        // limit again.
        return new LongRangeDroneVisibilityS2CPacket(dimension, entries);
    }

    public static void handle(LongRangeDroneVisibilityS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so that the client-side update runs on the client's main thread, not the network
        // thread.
        context.enqueueWork(() -> LongRangeDroneVisibilityClient.accept(packet));
        context.setPacketHandled(true);
    }

    /**
     * Holds one drone's state; snapshot is null when none was sent.
     */
    public record Entry(ResourceLocation entityTypeId, int entityId, UUID entityUuid, Vec3 position, Vec3 velocity,
                        float yaw, float pitch, float roll, CompoundTag snapshot) {
    }
}
