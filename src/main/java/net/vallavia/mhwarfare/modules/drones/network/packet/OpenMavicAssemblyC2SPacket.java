/*
 * Turns an empty client request into opening MavicAssemblyMenu on the server. Inside the queued
 * task, handle accepts only a stack from m_21205_() holding a MavicFrameItem. It then opens the
 * screen through NetworkHooks.openScreen, with the slot from f_35977_ given to both the menu and
 * the open-screen extra data.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.mavic.MavicFrameItem;
import net.vallavia.mhwarfare.modules.drones.menu.MavicAssemblyMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/** Client-to-server request to open the held Mavic frame's assembly screen. */
public final class OpenMavicAssemblyC2SPacket {
    /**
     * Nothing is written, matching a decode that reads nothing.
     */
    public static void encode(OpenMavicAssemblyC2SPacket packet, FriendlyByteBuf buffer) {}

    public static OpenMavicAssemblyC2SPacket decode(FriendlyByteBuf buffer) {
        return new OpenMavicAssemblyC2SPacket();
    }

    public static void handle(OpenMavicAssemblyC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so that the inventory is read and the screen is opened on the server thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            ItemStack held = player.m_21205_();
            // Any other item, including an empty hand, ends the request with no screen opened.
            if (!(held.m_41720_() instanceof MavicFrameItem)) return;

            int slot = player.m_150109_().f_35977_;
            // The slot captured above is passed to the menu factory and written as an int into the
            // extra data, so both sides get the same number.
            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inventory, menuPlayer) -> new MavicAssemblyMenu(id, inventory, slot),
                            Component.m_237115_("screen.mhwarfare.mavic.assembly")
                    ),
                    (Consumer<FriendlyByteBuf>) buffer -> buffer.writeInt(slot)
            );
        });
        context.setPacketHandled(true);
    }
}
