/*
 * Lets a player holding a remote controller item bind or unbind it by attacking a controllable
 * drone, once the check on the attacking player passes. The attack is cancelled, so the drone
 * takes no hit. The server then rejects drones that need a heavy ground station, claims unowned
 * drones for the attacker and rejects drones owned by someone else. It then toggles the binding:
 * attacking the drone already bound clears it, and any other drone is restored in the level's
 * drone registry and bound. Results reach the player as translated messages, and the bound message
 * carries the drone UUID as copyable text.
 */
package net.vallavia.mhwarfare.modules.drones.event;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "mhwarfare",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class DroneInteractionEvents {

    private DroneInteractionEvents() {
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!player.m_6144_()) {
            return;
        }
        ItemStack controller = player.m_21205_();
        if (!(controller.m_41720_() instanceof RemoteControllerItem)) {
            return;
        }
        Entity drone = event.getTarget();
        if (!DroneEntityResolver.isControllableDrone(drone)) {
            return;
        }

        // Cancelling comes before the side check, so the hit is suppressed on both sides while
        // only the server goes on to bind, unbind or send messages.
        event.setCanceled(true);
        if (player.m_9236_().f_46443_) {
            return;
        }

        if (!RemoteControllerItem.isHandheldControllerSupported(drone)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only")
                            .m_130940_(ChatFormatting.YELLOW),
                    true
            );
            return;
        }

        // Claiming runs before the ownership test, so an unowned drone becomes this player's and
        // passes, while a drone owned by another player fails with the not-owner message.
        DroneEntityResolver.claimIfUnowned(drone, player);
        if (!DroneEntityResolver.isOwnedBy(drone, player)) {
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.remote.not_owner")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return;
        }

        // Attacking the drone the controller already points at clears the binding instead of
        // binding it again.
        if (RemoteControllerItem.isBoundTo(controller, drone)) {
            RemoteControllerItem.unbind(controller);
            player.m_5661_(
                    Component.m_237115_("message.mhwarfare.remote.unbound")
                            .m_130940_(ChatFormatting.YELLOW),
                    true
            );
            return;
        }

        DroneRegistrySavedData.get((ServerLevel) player.m_9236_()).restore(drone);
        RemoteControllerItem.bindToDrone(controller, drone);
        // Unlike the other replies, this one passes false, so it goes to the chat rather than the
        // action bar, where the embedded UUID can be clicked.
        player.m_5661_(
                Component.m_237110_("message.mhwarfare.remote.bound", createCopyableUuidComponent(drone.m_20148_()))
                        .m_130940_(ChatFormatting.GREEN),
                false
        );
    }

    /**
     * Shows the UUID string as styled literal text; clicking it copies that same string to the
     * clipboard, and hovering shows a translated hint.
     */
    private static Component createCopyableUuidComponent(UUID uuid) {
        String value = uuid.toString();
        return Component.m_237113_(value).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237115_("message.mhwarfare.copy_uuid")
                                .m_130940_(ChatFormatting.YELLOW)
                )));
    }
}
