/*
 * Carries a client's acknowledgement back to the server that it has applied remote-view payloads
 * up to a given sequence for one session. The session id is written before the sequence and read
 * back in that order. The handler then runs on the server thread and passes both values, with the
 * sending player, to DroneViewSessionManager.acknowledgeRemotePayload.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewPayloadAckC2SPacket(UUID sessionId, long appliedPayloadSequence) {
    public static void encode(RemoteViewPayloadAckC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        buffer.m_130103_(packet.appliedPayloadSequence);
    }

    public static RemoteViewPayloadAckC2SPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewPayloadAckC2SPacket(buffer.m_130259_(), buffer.m_130258_());
    }

    public static void handle(RemoteViewPayloadAckC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no session owner to credit, so the acknowledgement
            // is dropped.
            if (player != null) {
                DroneViewSessionManager.acknowledgeRemotePayload(player, packet.sessionId, packet.appliedPayloadSequence);
            }
        });
        context.setPacketHandled(true);
    }
}
