/*
 * Carries a drone UUID from client to server and, on the server thread, asks the matching
 * Molniya-1 drone to detonate. handle checks the sender with DroneControlPacketGuard, then checks
 * the open Molniya1ControlMenu, the drone's state and ownership, and the menu's control signal
 * before it calls requestRemoteDetonation.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Molniya1DetonateC2SPacket(UUID droneUuid) {
    public static void encode(Molniya1DetonateC2SPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.droneUuid);
    }

    public static Molniya1DetonateC2SPacket decode(FriendlyByteBuf buf) {
        return new Molniya1DetonateC2SPacket(buf.m_130259_());
    }

    public static void handle(Molniya1DetonateC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The whole check-and-detonate sequence is queued, so it runs on the main server thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The packet UUID must match the drone the open Molniya1ControlMenu is bound to; a
            // request naming any other drone does nothing.
            if (player != null && DroneControlPacketGuard.allow(player, packet.droneUuid)
                    && player.f_36096_ instanceof Molniya1ControlMenu menu
                    && packet.droneUuid.equals(menu.getDroneUUID())) {
                Molniya1Entity drone = menu.getServerDrone();
                // The drone must exist on the server, have m_213877_() false, be owned by this
                // player and have a control signal the menu accepts; any failure drops the request
                // silently.
                if (drone != null && !drone.m_213877_() && drone.isOwnedBy(player)
                        && menu.hasAuthoritativeControlSignal(player)) {
                    drone.requestRemoteDetonation(player);
                }
            }
        });
        // Set whether or not the queued work later detonates anything.
        context.setPacketHandled(true);
    }
}
