/*
 * Client-to-server message saying whether the player is holding to cut a fiber cable, and if so
 * which cable and which segment. Cable and segment are written only while holding, so a release
 * decodes as (false, null, -1). On the server the packet is handed to FiberCableEvents.hold on the
 * main thread.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FiberCableCutC2SPacket(boolean holding, UUID cable, int segment) {
    public static void encode(FiberCableCutC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.holding);
        if (packet.holding) {
            buffer.m_130077_(packet.cable);
            buffer.m_130130_(packet.segment);
        }
    }

    public static FiberCableCutC2SPacket decode(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return new FiberCableCutC2SPacket(false, null, -1);
        UUID cable = buffer.m_130259_();
        int segment = buffer.m_130242_();
        // A segment outside 0..23998 makes decoding throw, so such indices never reach the
        // handler.
        if (segment < 0 || segment >= 23999) {
            throw new IllegalArgumentException("Fiber cut segment");
        }
        return new FiberCableCutC2SPacket(true, cable, segment);
    }

    public static void handle(FiberCableCutC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work runs on the server thread; a null sender is ignored, and the packet is marked
        // handled either way.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) FiberCableEvents.hold(player, packet);
        });
        context.setPacketHandled(true);
    }
}
