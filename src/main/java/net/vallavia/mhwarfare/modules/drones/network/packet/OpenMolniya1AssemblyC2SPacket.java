/*
 * Opens the Molniya-1 assembly menu on the server when a client asks, but only if the player holds
 * a Molniya1FrameItem. The packet carries no data, so encode and decode only create an instance.
 * handle does its work on the server thread. It checks the stack from m_21205_, captures the slot
 * index from f_35977_, and passes that index to the server-side menu and to the client as extra
 * open data.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.Molniya1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1FrameItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public final class OpenMolniya1AssemblyC2SPacket {

    /**
     * Nothing is written because the packet has no fields, and decode reads nothing back to match.
     */
    public static void encode(OpenMolniya1AssemblyC2SPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenMolniya1AssemblyC2SPacket decode(FriendlyByteBuf buf) {
        return new OpenMolniya1AssemblyC2SPacket();
    }

    public static void handle(OpenMolniya1AssemblyC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();

        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            ItemStack held = player.m_21205_();
            if (!(held.m_41720_() instanceof Molniya1FrameItem)) {
                return;
            }

            // Read once and captured by both lambdas, so the server menu and the extra data agree
            // on one slot.
            int invSlot = player.m_150109_().f_35977_;

            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new Molniya1AssemblyMenu(id, inv, invSlot),
                            Component.m_237115_("screen.mhwarfare.molniya_1.assembly")
                    ),
                    buf -> buf.writeInt(invSlot)
            );
        });

        // Marked handled at once, even if the queued work later returns early.
        ctx.setPacketHandled(true);
    }
}
