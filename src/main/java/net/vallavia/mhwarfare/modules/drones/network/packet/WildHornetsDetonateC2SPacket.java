/*
 * Carries a one-off remote detonation request for a Wild Hornets drone, holding only the drone
 * UUID. The handler does all its checks inside context.enqueueWork. It needs an open
 * WildHornetsControlMenu for that same UUID, a server drone for which m_213877_() is false, and a
 * signal percent above zero. Only then does it call requestRemoteDetonation with the sender.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WildHornetsDetonateC2SPacket(UUID droneUuid) {

    public static void encode(WildHornetsDetonateC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
    }

    public static WildHornetsDetonateC2SPacket decode(FriendlyByteBuf buffer) {
        return new WildHornetsDetonateC2SPacket(buffer.m_130259_());
    }

    public static void handle(WildHornetsDetonateC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read inside the queued task. A null sender, or a player whose open menu
        // has changed by then, ends the task without effect.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (!(player.f_36096_ instanceof WildHornetsControlMenu menu)) {
                return;
            }
            if (!packet.droneUuid.equals(menu.getDroneUUID())) {
                return;
            }

            WildHornetsEntity drone = menu.getServerDrone();
            if (drone == null || drone.m_213877_() || menu.getSignalPercent() <= 0) {
                return;
            }

            drone.requestRemoteDetonation(player);
        });
        context.setPacketHandled(true);
    }
}
