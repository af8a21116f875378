/*
 * Binds the remote controller in a player's hand to a drone given by UUID, or unbinds it. The wire
 * form varies: an unbind flag first, the drone UUID only when binding, then the hand. On the
 * server the player must have a remote link menu for that same hand, a drone control menu or a
 * Wild Hornets control menu open, and must hold a RemoteControllerItem in that hand. Binding then
 * requires the drone to be found, owned by the player and supported by handheld controllers. After
 * that the drone is restored in the registry, bound, confirmed in chat and opened for control.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.RemoteControllerLinkMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record BindRemoteControllerByUuidC2SPacket(
        UUID droneUuid,
        InteractionHand hand,
        boolean unbind
) {
    /**
     * The flag is written first because decode needs it to know whether a UUID follows.
     */
    public static void encode(BindRemoteControllerByUuidC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.unbind);

        if (!packet.unbind) {
            buffer.m_130077_(packet.droneUuid);
        }

        buffer.m_130068_(packet.hand);
    }

    /**
     * The reads mirror encode: the flag, the UUID only when binding, then the hand.
     */
    public static BindRemoteControllerByUuidC2SPacket decode(FriendlyByteBuf buffer) {
        boolean unbind = buffer.readBoolean();

        // No UUID is on the wire for an unbind; handle's unbind branch returns before droneUuid is
        // used.
        UUID droneUuid = unbind
                ? new UUID(0L, 0L)
                : buffer.m_130259_();

        InteractionHand hand = buffer.m_130066_(InteractionHand.class);

        return new BindRemoteControllerByUuidC2SPacket(droneUuid, hand, unbind);
    }

    public static void handle(
            BindRemoteControllerByUuidC2SPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            if (player == null) {
                return;
            }

            AbstractContainerMenu containerMenu = player.f_36096_;

            // The hand is checked only for the link menu; from a drone control or Wild Hornets
            // menu any hand is accepted.
            if (containerMenu instanceof RemoteControllerLinkMenu remoteMenu) {
                if (remoteMenu.getHand() != packet.hand) {
                    return;
                }
            } else if (
                    !(player.f_36096_ instanceof DroneControlMenu)
                            && !(player.f_36096_ instanceof WildHornetsControlMenu)
            ) {
                return;
            }

            // The stack in the named hand must be a remote controller, otherwise nothing happens
            // and no message is sent.
            ItemStack controller = player.m_21120_(packet.hand);

            if (!(controller.m_41720_() instanceof RemoteControllerItem)) {
                return;
            }

            // Unbinding needs no drone lookup, so it succeeds even when the previously bound drone
            // no longer exists.
            if (packet.unbind) {
                RemoteControllerItem.unbind(controller);

                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.remote.unbound")
                                .m_130940_(ChatFormatting.YELLOW),
                        true
                );

                return;
            }

            MinecraftServer server = player.m_20194_();

            // The checks run in order: found, then owned, then handheld support, and each failure
            // sends its own message and stops.
            Entity targetDrone = DroneEntityResolver.find(server, packet.droneUuid);

            if (targetDrone == null) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.remote.uuid_not_found")
                                .m_130940_(ChatFormatting.RED),
                        true
                );

                return;
            }

            if (!DroneEntityResolver.isOwnedBy(targetDrone, player)) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.remote.not_owner")
                                .m_130940_(ChatFormatting.RED),
                        true
                );

                return;
            }

            if (!RemoteControllerItem.isHandheldControllerSupported(targetDrone)) {
                player.m_5661_(
                        Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only")
                                .m_130940_(ChatFormatting.YELLOW),
                        true
                );
                return;
            }

            // The drone is restored in the saved registry before the controller is bound and the
            // control screen is opened, so the bound drone has a registry entry when control
            // access starts.
            DroneRegistrySavedData data = DroneRegistrySavedData.get(server);
            data.restore(targetDrone);

            RemoteControllerItem.bindToDrone(controller, targetDrone);

            player.m_5661_(
                    Component.m_237110_(
                                    "message.mhwarfare.remote.bound_uuid",
                                    packet.droneUuid.toString()
                            )
                            .m_130940_(ChatFormatting.GREEN),
                    true
            );

            // Control is opened for the drone right after binding, so a successful bind takes the
            // player straight to the drone.
            DroneControlAccess.open(player, targetDrone);
        });

        context.setPacketHandled(true);
    }
}
