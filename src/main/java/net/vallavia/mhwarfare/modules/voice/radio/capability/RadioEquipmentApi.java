/*
 * Static helpers over the player's radio-equipment capability. They resolve the capability, read
 * the radio in slot 0 and whether it is powered, and send all three slots to the client in one
 * sync packet. The slot constants must match the three slots of RadioEquipmentHandler and the slot
 * wiring of RadioEquipmentMenu.
 */
package net.vallavia.mhwarfare.modules.voice.radio.capability;

import java.util.Optional;

import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioEquipmentSyncPacket;
import net.vallavia.mhwarfare.modules.voice.radio.PortableRadioItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

public final class RadioEquipmentApi {
    public static final int RADIO_SLOT = 0;
    public static final int BATTERY_SLOT = 1;
    public static final int ANTENNA_SLOT = 2;

    private RadioEquipmentApi() {
    }

    public static LazyOptional<IRadioEquipment> get(Player player) {
        return player.getCapability(RadioEquipmentCapabilities.RADIO_EQUIPMENT);
    }

    public static IRadioEquipment getOrTemporary(Player player) {
        // When the capability is absent, this returns a new handler that is not attached to the
        // player, so anything written to it is lost; syncTo then sends the new handler's three
        // empty slots.
        return get(player).resolve().orElseGet(RadioEquipmentHandler::new);
    }

    public static ItemStack getEquippedRadio(Player player) {
        Optional<IRadioEquipment> equipment = get(player).resolve();
        if (equipment.isEmpty()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = equipment.get().getStackInSlot(RADIO_SLOT);
        // Any item in slot 0 that is not a PortableRadioItem is reported as ItemStack.f_41583_,
        // the same result as a missing capability.
        return stack.m_41720_() instanceof PortableRadioItem ? stack : ItemStack.f_41583_;
    }

    public static boolean hasPoweredRadio(Player player) {
        ItemStack stack = getEquippedRadio(player);
        // The m_41619_ check runs first, so RadioItemData.isPowered only sees stacks that passed
        // getEquippedRadio's filter.
        return !stack.m_41619_() && RadioItemData.isPowered(stack);
    }

    public static void syncTo(ServerPlayer player) {
        IRadioEquipment equipment = getOrTemporary(player);
        VoiceNetwork.sendToPlayer(player, new ClientboundRadioEquipmentSyncPacket(
                equipment.getStackInSlot(RADIO_SLOT),
                equipment.getStackInSlot(BATTERY_SLOT),
                equipment.getStackInSlot(ANTENNA_SLOT)
        ));
    }
}
