/*
 * Carries a console command from client to server and applies it to an EwControlConsoleBlockEntity
 * on the server thread. The handler acts only when the sender still has that console's
 * EwControlConsoleMenu open, stands near it, and the block entity at that position is a console;
 * otherwise the packet is ignored. Each action maps to one console method, and the power buttons
 * step by ten.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.EwControlConsoleMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public record EwStationCommandC2SPacket(BlockPos consolePos, Action action) {

    public enum Action {
        TOGGLE_ENABLED,
        CYCLE_MODE,
        POWER_DOWN,
        POWER_UP,
        TOGGLE_SHOW_RANGE
    }

    /**
     * The position is written before the action, and decode reads them back in that order.
     */
    public static void encode(EwStationCommandC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.consolePos);
        buffer.m_130068_(packet.action);
    }

    public static EwStationCommandC2SPacket decode(FriendlyByteBuf buffer) {
        return new EwStationCommandC2SPacket(buffer.m_130135_(), buffer.m_130066_(Action.class));
    }

    public static void handle(EwStationCommandC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            // Drops the command if no sending player is attached to the context.
            if (player == null) {
                return;
            }
            AbstractContainerMenu containerMenu = player.f_36096_;
            // Only accept commands for the console whose menu is open and within 8 blocks (squared distance 64)
            if (!(containerMenu instanceof EwControlConsoleMenu menu)
                    || !menu.getConsolePos().equals(packet.consolePos)
                    || player.m_20275_(packet.consolePos.m_123341_() + 0.5D, packet.consolePos.m_123342_() + 0.5D, packet.consolePos.m_123343_() + 0.5D) > 64.0D) {
                return;
            }

            // The block entity is looked up afresh from the player's level, so a console removed
            // while its menu was open yields no action.
            BlockEntity blockEntity = player.m_9236_().m_7702_(packet.consolePos);
            if (!(blockEntity instanceof EwControlConsoleBlockEntity console)) {
                return;
            }

            switch (packet.action) {
                case TOGGLE_ENABLED -> console.toggleEnabled();
                case CYCLE_MODE -> console.cycleMode();
                // The two power actions differ only in the sign of the step handed to adjustPower.
                case POWER_DOWN -> console.adjustPower(-10);
                case POWER_UP -> console.adjustPower(10);
                case TOGGLE_SHOW_RANGE -> console.toggleShowRange();
            }
        });
        context.setPacketHandled(true);
    }
}
