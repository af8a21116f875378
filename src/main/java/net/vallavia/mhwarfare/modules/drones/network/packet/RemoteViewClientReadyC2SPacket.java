/*
 * Client-to-server acknowledgement naming one remote-view session id, after which the server marks
 * the sending player as ready for that session. Its single field is written and read as a UUID.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client reply to a session start, sent once the engine has taken the session.
 */
public record RemoteViewClientReadyC2SPacket(UUID sessionId) {
    public static void encode(RemoteViewClientReadyC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
    }

    public static RemoteViewClientReadyC2SPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewClientReadyC2SPacket(buffer.m_130259_());
    }

    public static void handle(RemoteViewClientReadyC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The player comes from the network context, not the packet, so the session id is
            // paired with whoever actually sent it. A null sender skips the call.
            ServerPlayer player = context.getSender();
            if (player != null) {
                DroneViewSessionManager.markRemoteClientReady(player, packet.sessionId);
            }
        });
        context.setPacketHandled(true);
    }
}
