/*
 * Tells the client to end the remote-view session with the given id; only the session UUID
 * travels.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewSessionEndS2CPacket(UUID sessionId) {
    public static void encode(RemoteViewSessionEndS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
    }

    public static RemoteViewSessionEndS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewSessionEndS2CPacket(buffer.m_130259_());
    }

    public static void handle(RemoteViewSessionEndS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The call is queued instead of run inline, so RemoteViewClientEngine.end runs on the main
        // client thread rather than the network thread.
        context.enqueueWork(() -> RemoteViewClientEngine.end(packet.sessionId));
        context.setPacketHandled(true);
    }
}
