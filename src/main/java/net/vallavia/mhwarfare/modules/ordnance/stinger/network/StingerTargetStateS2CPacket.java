/*
 * Sends the server's view of a player's Stinger lock to the client. The state, target entity id
 * and progress are written and read in the same order, then handed to the client-side state holder
 * on the main thread.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.network;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.ordnance.stinger.client.StingerTargetClientState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StingerTargetStateS2CPacket(StingerTargetState state, int targetEntityId, float progress) {
    public static void encode(StingerTargetStateS2CPacket packet, FriendlyByteBuf buffer) {
        // A null state is sent as IDLE, so the client always decodes a valid enum.
        buffer.m_130068_(packet.state == null ? StingerTargetState.IDLE : packet.state);
        // The entity id is written as a variable-length int, matching the varint read in decode.
        buffer.m_130130_(packet.targetEntityId);
        buffer.writeFloat(packet.progress);
    }

    public static StingerTargetStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new StingerTargetStateS2CPacket(
                buffer.m_130066_(StingerTargetState.class), buffer.m_130242_(), buffer.readFloat());
    }

    public static void handle(StingerTargetStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The values go to the client state holder from the client main thread, not the network
        // thread.
        context.enqueueWork(() -> StingerTargetClientState.accept(
                packet.state, packet.targetEntityId, packet.progress));
        context.setPacketHandled(true);
    }
}
