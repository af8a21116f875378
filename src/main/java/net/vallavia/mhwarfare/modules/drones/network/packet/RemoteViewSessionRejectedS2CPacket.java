/*
 * Informs the client that a remote-view request was refused, carrying the view id and a
 * RemoteViewRejectReason constant. The handler routes both to
 * ClientDroneFpvManager.onRemoteSessionRejected on the client thread, not to the remote-view
 * engine.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewSessionRejectedS2CPacket(UUID viewId, RemoteViewRejectReason reason) {
    public static void encode(RemoteViewSessionRejectedS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.viewId);
        // decode reads a RemoteViewRejectReason back at this position, so sender and receiver must
        // share the same enum definition.
        buffer.m_130068_(packet.reason);
    }

    public static RemoteViewSessionRejectedS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewSessionRejectedS2CPacket(
                buffer.m_130259_(),
                buffer.m_130066_(RemoteViewRejectReason.class)
        );
    }

    public static void handle(RemoteViewSessionRejectedS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientDroneFpvManager.onRemoteSessionRejected(packet.viewId, packet.reason));
        context.setPacketHandled(true);
    }
}
