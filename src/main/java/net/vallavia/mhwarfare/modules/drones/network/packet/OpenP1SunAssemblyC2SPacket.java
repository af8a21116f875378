/*
 * Server-side handler for a field-less request to open the P1-Sun assembly menu. handle queues its
 * work onto the server thread. There it drops the request unless the sender exists and the stack
 * from m_21205_ has a P1SunFrameItem. It then opens a P1SunAssemblyMenu bound to the slot index
 * read from f_35977_ and sends that same index to the client as an int.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.P1SunAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunFrameItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public final class OpenP1SunAssemblyC2SPacket {

    public static void encode(OpenP1SunAssemblyC2SPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenP1SunAssemblyC2SPacket decode(FriendlyByteBuf buf) {
        return new OpenP1SunAssemblyC2SPacket();
    }

    public static void handle(OpenP1SunAssemblyC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();

        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            ItemStack held = player.m_21205_();
            // Any other held item ends the request with no reply, so a request sent while holding
            // something else opens nothing.
            if (!(held.m_41720_() instanceof P1SunFrameItem)) {
                return;
            }

            int invSlot = player.m_150109_().f_35977_;

            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new P1SunAssemblyMenu(id, inv, invSlot),
                            Component.m_237115_("screen.mhwarfare.p1_sun.assembly")
                    ),
                    buf -> buf.writeInt(invSlot)
            );
        });

        ctx.setPacketHandled(true);
    }
}
