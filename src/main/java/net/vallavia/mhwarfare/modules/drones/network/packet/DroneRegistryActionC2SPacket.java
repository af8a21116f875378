/*
 * Sends a connect or forget request for a drone from the drone registry screen. The server handler
 * runs only while the player has a DroneRegistryMenu open and forwards the UUID to
 * DroneRegistryService.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.DroneRegistryMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DroneRegistryActionC2SPacket(UUID droneUuid, Action action) {
    public enum Action { CONNECT, FORGET }

    /**
     * UUID first, then the action; decode reads them in that same order.
     */
    public static void encode(DroneRegistryActionC2SPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.droneUuid); buffer.m_130068_(packet.action); }
    public static DroneRegistryActionC2SPacket decode(FriendlyByteBuf buffer) { return new DroneRegistryActionC2SPacket(buffer.m_130259_(), buffer.m_130066_(Action.class)); }

    public static void handle(DroneRegistryActionC2SPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !(player.f_36096_ instanceof DroneRegistryMenu)) return;
            // Any action other than FORGET goes to connect, which with only two constants means
            // CONNECT.
            if (packet.action == Action.FORGET) DroneRegistryService.forget(player, packet.droneUuid);
            else DroneRegistryService.connect(player, packet.droneUuid);
        });
        context.setPacketHandled(true);
    }
}
