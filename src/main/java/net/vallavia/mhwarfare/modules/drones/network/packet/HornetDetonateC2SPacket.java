/*
 * Asks the server to detonate the Hornet the player is controlling. All checks run on the queued
 * server task: the packet guard, an open HornetControlMenu whose drone id matches, a drone that
 * passes the m_213877_ check and is owned by the player, and an authoritative control signal. Only
 * then is requestRemoteDetonation called.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Remote detonation request for a Hornet drone. */
public record HornetDetonateC2SPacket(UUID droneUuid) {
    public static void encode(HornetDetonateC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
    }

    public static HornetDetonateC2SPacket decode(FriendlyByteBuf buffer) {
        return new HornetDetonateC2SPacket(buffer.m_130259_());
    }

    public static void handle(HornetDetonateC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Unlike control input, detonation goes through neither the mailbox nor the jamming
            // check, so each request is handled on its own.
            if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) return;
            if (!(player.f_36096_ instanceof HornetControlMenu menu)) return;
            if (!packet.droneUuid.equals(menu.getDroneUUID())) return;
            HornetEntity drone = menu.getServerDrone();
            if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)
                    || !menu.hasAuthoritativeControlSignal(player)) return;
            drone.requestRemoteDetonation(player);
        });
        context.setPacketHandled(true);
    }
}
