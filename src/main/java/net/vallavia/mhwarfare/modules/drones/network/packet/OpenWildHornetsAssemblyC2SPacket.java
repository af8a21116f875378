/*
 * Lets a client ask the server to open the Wild Hornets assembly menu, and the packet itself is
 * empty. On the server thread the handler checks that a sender exists and that the item from
 * m_21205_ is a WildHornetsFrameItem. It then opens WildHornetsAssemblyMenu for the slot index
 * taken from f_35977_ and writes the same index as an int into the open data, so both sides see
 * one slot.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public class OpenWildHornetsAssemblyC2SPacket {

    public static void encode(OpenWildHornetsAssemblyC2SPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenWildHornetsAssemblyC2SPacket decode(FriendlyByteBuf buf) {
        return new OpenWildHornetsAssemblyC2SPacket();
    }

    public static void handle(OpenWildHornetsAssemblyC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();

        // Player and inventory are read inside the queued task, on the server thread, rather than
        // on the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            ItemStack held = player.m_21205_();
            if (!(held.m_41720_() instanceof WildHornetsFrameItem)) {
                return;
            }

            // Kept as a local so the factory lambda and the buffer writer both use this one value.
            int invSlot = player.m_150109_().f_35977_;

            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new WildHornetsAssemblyMenu(id, inv, invSlot),
                            Component.m_237115_("screen.mhwarfare.wild_hornets.assembly")
                    ),
                    buffer -> buffer.writeInt(invSlot)
            );
        });

        ctx.setPacketHandled(true);
    }
}
