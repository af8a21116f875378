/*
 * Reports to the server that the client lacks a chunk it needs for a remote-view camera session.
 * The packet holds the session UUID and the chunk coordinates as plain ints. On the server thread
 * the handler passes them, with the sender, to DroneViewSessionManager.reportMissingCameraChunk.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewCameraChunkMissingC2SPacket(UUID sessionId, int chunkX, int chunkZ) {
    public static void encode(RemoteViewCameraChunkMissingC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        // Fixed 4-byte ints, read back in the same x-then-z order by decode.
        buf.writeInt(msg.chunkX);
        buf.writeInt(msg.chunkZ);
    }

    public static RemoteViewCameraChunkMissingC2SPacket decode(FriendlyByteBuf buf) {
        return new RemoteViewCameraChunkMissingC2SPacket(buf.m_130259_(), buf.readInt(), buf.readInt());
    }

    public static void handle(RemoteViewCameraChunkMissingC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A missing sender drops the report, but the packet is still marked handled below.
            if (player != null) {
                DroneViewSessionManager.reportMissingCameraChunk(player, msg.sessionId, msg.chunkX, msg.chunkZ);
            }
        });
        ctx.setPacketHandled(true);
    }
}
