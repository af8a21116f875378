/*
 * Carries a drone UUID from client to server and, on the server thread, asks the matching Lancet
 * drone to detonate. encode and decode move only that UUID. handle checks the sender with
 * DroneControlPacketGuard, then checks the open LancetControlMenu, the drone's state and
 * ownership, and the menu's control signal before it calls requestRemoteDetonation.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record LancetDetonateC2SPacket(UUID droneUuid) {
    public static void encode(LancetDetonateC2SPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.droneUuid);
    }

    public static LancetDetonateC2SPacket decode(FriendlyByteBuf buf) {
        return new LancetDetonateC2SPacket(buf.m_130259_());
    }

    public static void handle(LancetDetonateC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // All checks and the detonation run inside enqueueWork, so the player, menu and drone are
        // touched on the main server thread, not the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The packet's UUID must equal the one the player's open LancetControlMenu is bound
            // to, so a request naming any other drone does nothing.
            if (player != null && DroneControlPacketGuard.allow(player, packet.droneUuid)
                    && player.f_36096_ instanceof LancetControlMenu menu
                    && packet.droneUuid.equals(menu.getDroneUUID())) {
                LancetEntity drone = menu.getServerDrone();
                // The drone must exist on the server, have m_213877_() false, belong to this
                // player and have a control signal the menu accepts; any failed check drops the
                // request silently.
                if (drone != null && !drone.m_213877_() && drone.isOwnedBy(player)
                        && menu.hasAuthoritativeControlSignal(player)) {
                    drone.requestRemoteDetonation(player);
                }
            }
        });
        // Marked handled at once, even when the queued work later rejects the request.
        context.setPacketHandled(true);
    }
}
