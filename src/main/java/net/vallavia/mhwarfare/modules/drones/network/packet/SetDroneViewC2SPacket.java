/*
 * Asks the server to start or stop drone view for the sending player. A true flag starts a session
 * for the given drone UUID through DroneViewSessionManager.start. A false flag calls stop with
 * only the player, so the UUID is sent but not used.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SetDroneViewC2SPacket {
    private final UUID droneUUID;
    private final boolean active;

    public SetDroneViewC2SPacket(UUID droneUUID, boolean active) {
        this.droneUUID = droneUUID;
        this.active = active;
    }

    public static void encode(SetDroneViewC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.droneUUID);
        buf.writeBoolean(msg.active);
    }

    public static SetDroneViewC2SPacket decode(FriendlyByteBuf buf) {
        return new SetDroneViewC2SPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(SetDroneViewC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Both start and stop need the player, so a packet without a sender is ignored.
            if (player == null) {
                return;
            }

            if (msg.active) {
                DroneViewSessionManager.start(player, msg.droneUUID);
            } else {
                DroneViewSessionManager.stop(player);
            }
        });
        context.setPacketHandled(true);
    }
}
