/*
 * Opens one shared FP1AssemblyMenu, from an empty client request, for four frame item classes:
 * FP1, Geran2, Geran3 and UJ25. handle runs on the server thread and accepts the stack from
 * m_21205_() only if its item is one of those four classes. It opens the screen with the slot from
 * f_35977_, giving it to both the menu and the extra data. Only the screen title differs by frame
 * class.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.fp1.FP1FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FrameItem;
import net.vallavia.mhwarfare.modules.drones.menu.FP1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25FrameItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public final class OpenFP1AssemblyC2SPacket {
    /**
     * No payload is written, and decode reads none back.
     */
    public static void encode(OpenFP1AssemblyC2SPacket packet, FriendlyByteBuf buffer) {}
    public static OpenFP1AssemblyC2SPacket decode(FriendlyByteBuf buffer) { return new OpenFP1AssemblyC2SPacket(); }
    public static void handle(OpenFP1AssemblyC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued so that the inventory checks and the screen opening run on the server thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ItemStack held = player.m_21205_();
            // The request is dropped only when all four instanceof tests fail, so a stack of any
            // one of the four classes passes.
            if (!(held.m_41720_() instanceof FP1FrameItem) && !(held.m_41720_() instanceof Geran2FrameItem) && !(held.m_41720_() instanceof Geran3FrameItem) && !(held.m_41720_() instanceof UJ25FrameItem)) return;
            // The slot is read once, so the menu built on the server and the int sent to the
            // client carry the same number.
            int slot = player.m_150109_().f_35977_;
            // Title keys are tried in the order UJ25, Geran3, Geran2, with FP1 as the fallback.
            // For example, a Geran2FrameItem fails the first two tests and gets
            // screen.mhwarfare.geran_2.assembly. A class accepted above but not named here would
            // get the FP1 title.
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, p) -> new FP1AssemblyMenu(id, inventory, slot), Component.m_237115_(held.m_41720_() instanceof UJ25FrameItem ? "screen.mhwarfare.uj_25.assembly" : held.m_41720_() instanceof Geran3FrameItem ? "screen.mhwarfare.geran_3.assembly" : held.m_41720_() instanceof Geran2FrameItem ? "screen.mhwarfare.geran_2.assembly" : "screen.mhwarfare.fp_1.assembly")), (Consumer<FriendlyByteBuf>) buf -> buf.writeInt(slot));
        });
        // Marked handled at once, even when the queued task opens nothing.
        context.setPacketHandled(true);
    }
}
