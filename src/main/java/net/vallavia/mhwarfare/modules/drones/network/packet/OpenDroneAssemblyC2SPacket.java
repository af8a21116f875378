/*
 * Lets the client ask the server to open DroneAssemblyMenu, using a packet with no fields. On the
 * server thread, handle accepts only a stack from m_21205_() whose item is a DroneFrameItem. It
 * then takes the slot number from the inventory's f_35977_ field and opens the screen through
 * NetworkHooks.openScreen. The SimpleMenuProvider builds the menu for that slot, and the extra
 * data carries the same slot.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.menu.DroneAssemblyMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Has no fields, so every instance means the same request.
 */
public class OpenDroneAssemblyC2SPacket {
    public static void encode(OpenDroneAssemblyC2SPacket msg, FriendlyByteBuf buf) {
        // no payload needed
    }

    /**
     * Reads nothing, mirroring the empty encode.
     */
    public static OpenDroneAssemblyC2SPacket decode(FriendlyByteBuf buf) {
        return new OpenDroneAssemblyC2SPacket();
    }

    public static void handle(OpenDroneAssemblyC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Deferred onto the server thread, so the inventory read and the screen opening happen
        // there.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender there is no player to open a screen for.
            if (player == null) return;

            // Check the held item is a DroneFrameItem
            ItemStack held = player.m_21205_();
            // Any other item ends the request with no screen and no reply.
            if (!(held.m_41720_() instanceof DroneFrameItem)) return;

            // Capture the selected inventory slot
            final int frameInvSlot = player.m_150109_().f_35977_;

            // The menu factory lambda only captures frameInvSlot (a plain int).
            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new DroneAssemblyMenu(id, inv, frameInvSlot),
                            Component.m_237115_("screen.mhwarfare.drone_assembly")
                    ),
                    // Writes the slot into the open-screen packet's extra data
                    (Consumer<FriendlyByteBuf>) buf -> buf.writeInt(frameInvSlot)
            );
        });
        // Set outside the queued task, so the packet counts as handled whether or not the screen
        // opens.
        context.setPacketHandled(true);
    }
}
