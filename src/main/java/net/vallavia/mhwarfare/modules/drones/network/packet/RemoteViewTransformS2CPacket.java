/*
 * Server-to-client transform update for a remote-view session. It carries a session id, a sequence
 * number, position, velocity, three rotation angles and their per-tick rates. encode and decode
 * must walk the fields in the same order: UUID, sequence int, six doubles, six floats. The handler
 * does not queue each packet itself. It passes the packet and the context's enqueueWork to the
 * mailbox, which decides when a drain is queued.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewTransformMailbox;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Authoritative viewer transform for a remote-view session: position, velocity per tick, rotation
 * and rotation rates in degrees per tick, ordered by sequence.
 */
public record RemoteViewTransformS2CPacket(UUID sessionId, int sequence, double x, double y, double z,
                                           double velocityX, double velocityY, double velocityZ,
                                           float yaw, float pitch, float roll,
                                           float yawRateDegreesPerTick, float pitchRateDegreesPerTick,
                                           float rollRateDegreesPerTick) {
    public static void encode(RemoteViewTransformS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        // The sequence uses its own write method, matched by its own read in decode. The two must
        // stay paired or every field after it shifts.
        buffer.m_130130_(packet.sequence);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeDouble(packet.velocityX);
        buffer.writeDouble(packet.velocityY);
        buffer.writeDouble(packet.velocityZ);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yawRateDegreesPerTick);
        buffer.writeFloat(packet.pitchRateDegreesPerTick);
        buffer.writeFloat(packet.rollRateDegreesPerTick);
    }

    public static RemoteViewTransformS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewTransformS2CPacket(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(RemoteViewTransformS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The mailbox keeps only the newest transform per session; the first drain goes through
        // enqueueWork.
        RemoteViewTransformMailbox.enqueueLatest(packet, context::enqueueWork);
        // The packet is marked handled at once, even though the mailbox may apply the transform
        // later through the queued drain.
        context.setPacketHandled(true);
    }
}
