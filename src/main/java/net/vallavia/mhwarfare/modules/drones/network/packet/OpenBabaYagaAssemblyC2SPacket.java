/*
 * Turns an empty client request into opening the Baba Yaga assembly menu on the server. handle
 * accepts the request only when the stack from player.m_21205_() holds a BabaYagaFrameItem. It
 * takes the slot number from the inventory's f_35977_ field and opens the screen with
 * NetworkHooks.openScreen, giving that slot both to BabaYagaAssemblyMenu and to the extra data.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaFrameItem;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaAssemblyMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/** Client-to-server request to open the held Baba Yaga frame's assembly screen. */
public final class OpenBabaYagaAssemblyC2SPacket {
    /**
     * Nothing is written, so the packet's arrival is the whole message; decode just creates a new
     * instance.
     */
    public static void encode(OpenBabaYagaAssemblyC2SPacket packet, FriendlyByteBuf buffer) {}

    public static OpenBabaYagaAssemblyC2SPacket decode(FriendlyByteBuf buffer) {
        return new OpenBabaYagaAssemblyC2SPacket();
    }

    public static void handle(OpenBabaYagaAssemblyC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Runs on the server thread, so the inventory is read and the screen is opened there.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            ItemStack held = player.m_21205_();
            // Any other item ends the request quietly, with no screen opened.
            if (!(held.m_41720_() instanceof BabaYagaFrameItem)) return;

            // The slot is read once into an int, so the server-side menu and the extra data carry
            // the same number.
            int slot = player.m_150109_().f_35977_;
            NetworkHooks.openScreen(
                    player,
                    new SimpleMenuProvider(
                            (id, inventory, menuPlayer) -> new BabaYagaAssemblyMenu(id, inventory, slot),
                            Component.m_237115_("screen.mhwarfare.baba_yaga.assembly")
                    ),
                    (Consumer<FriendlyByteBuf>) buffer -> buffer.writeInt(slot)
            );
        });
        context.setPacketHandled(true);
    }
}
