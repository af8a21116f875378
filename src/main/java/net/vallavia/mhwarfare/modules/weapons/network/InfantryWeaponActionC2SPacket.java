/*
 * Sends a weapon action for one hand from the client to the server, which applies it to the
 * sender's held item. A missing hand falls back to the main hand and a missing action to FIRE,
 * both when encoding and on the server. On the server, INSPECT goes straight to
 * WeaponHandling.inspect. Any other action reaches the held item only when that item is a
 * WeaponActionItem that reports support for the action.
 */
package net.vallavia.mhwarfare.modules.weapons.network;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record InfantryWeaponActionC2SPacket(
        InteractionHand hand,
        WeaponAction action) {

    public static void encode(
            InfantryWeaponActionC2SPacket packet,
            FriendlyByteBuf buffer) {
        // Writing a default instead of null means the buffer always holds two enum values, which
        // decode reads back unconditionally.
        buffer.m_130068_(packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand);
        buffer.m_130068_(packet.action == null ? WeaponAction.FIRE : packet.action);
    }

    public static InfantryWeaponActionC2SPacket decode(FriendlyByteBuf buffer) {
        return new InfantryWeaponActionC2SPacket(
                buffer.m_130066_(InteractionHand.class),
                buffer.m_130066_(WeaponAction.class));
    }

    public static void handle(
            InfantryWeaponActionC2SPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // getSender is read inside the queued task, and handleServer returns early when it is
        // null.
        context.enqueueWork(() -> handleServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleServer(
            InfantryWeaponActionC2SPacket packet,
            ServerPlayer player) {
        // No action is taken for a missing sender or for a player that fails either of these two
        // state checks.
        if (player == null || player.m_213877_() || !player.m_6084_())
            return;

        InteractionHand hand = packet.hand == null ? InteractionHand.MAIN_HAND : packet.hand;
        WeaponAction action = packet.action == null ? WeaponAction.FIRE : packet.action;
        // INSPECT skips the WeaponActionItem check, because WeaponHandling.inspect applies its own
        // item checks.
        if (action == WeaponAction.INSPECT) {
            WeaponHandling.inspect(player, hand);
            return;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof WeaponActionItem actionItem)
                || !actionItem.supportsWeaponAction(action))
            return;

        actionItem.handleWeaponAction(player, hand, stack, action);
    }
}
