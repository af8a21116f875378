/*
 * Carries the radio, battery and antenna ItemStacks from server to client. The compact constructor
 * stores each one through safeCopy, and each accessor returns the stored stack's m_41777_() result
 * rather than the field itself. encode and decode handle the three stacks in the same fixed order.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public record ClientboundRadioEquipmentSyncPacket(
        ItemStack radioStack,
        ItemStack batteryStack,
        ItemStack antennaStack
) {
    public ClientboundRadioEquipmentSyncPacket {
        // A null argument is replaced by ItemStack.f_41583_, so the fields are never null when
        // encode reads them.
        radioStack = safeCopy(radioStack);
        batteryStack = safeCopy(batteryStack);
        antennaStack = safeCopy(antennaStack);
    }

    public ItemStack radioStack() {
        return radioStack.m_41777_();
    }

    public ItemStack batteryStack() {
        return batteryStack.m_41777_();
    }

    public ItemStack antennaStack() {
        return antennaStack.m_41777_();
    }

    public static void encode(ClientboundRadioEquipmentSyncPacket packet, FriendlyByteBuf buffer) {
        // The order radio, battery, antenna must match the order of the three m_130267_ reads in
        // decode.
        buffer.m_130055_(packet.radioStack);
        buffer.m_130055_(packet.batteryStack);
        buffer.m_130055_(packet.antennaStack);
    }

    public static ClientboundRadioEquipmentSyncPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundRadioEquipmentSyncPacket(
                buffer.m_130267_(),
                buffer.m_130267_(),
                buffer.m_130267_()
        );
    }

    private static ItemStack safeCopy(ItemStack stack) {
        return stack == null ? ItemStack.f_41583_ : stack.m_41777_();
    }
}
