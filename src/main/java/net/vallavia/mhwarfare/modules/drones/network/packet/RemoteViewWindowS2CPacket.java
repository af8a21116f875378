/*
 * Moves a client's chunk window for a remote-view session. The server sends the session id,
 * generation, chunk centre and radius. The handler queues the move through
 * RemoteViewClientEngine.enqueueWindowMove on the client thread, with the centre rebuilt as a
 * ChunkPos.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewWindowS2CPacket(UUID sessionId, int generation, int centerX, int centerZ, int radius) {
    public static void encode(RemoteViewWindowS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        // The generation is passed through unchanged alongside the window. decode reads
        // generation, centre x, centre z and radius in this same order.
        buffer.m_130130_(packet.generation);
        buffer.writeInt(packet.centerX);
        buffer.writeInt(packet.centerZ);
        buffer.m_130130_(packet.radius);
    }

    public static RemoteViewWindowS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewWindowS2CPacket(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.m_130242_()
        );
    }

    public static void handle(RemoteViewWindowS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> RemoteViewClientEngine.enqueueWindowMove(
                packet.sessionId,
                packet.generation,
                new ChunkPos(packet.centerX, packet.centerZ),
                packet.radius
        ));
        context.setPacketHandled(true);
    }
}
