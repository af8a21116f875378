/*
 * Carries out each radio control action from a client packet by editing the player's equipped
 * radio, spare battery or spare antenna, then syncing the equipment to the player and sending a
 * translated status message. Each editing action first releases any transmission lease the player
 * holds, so a change made mid-transmission ends that transmission. Radio-only actions read the
 * stack from getEquippedRadio. Part swaps work on equipment slots 0 to 2 and write both edited
 * stacks back before syncing. Players for whom m_6084_ is false are ignored.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioControlPacket;
import net.vallavia.mhwarfare.modules.voice.radio.PortableRadioItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioAntennaItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioEncryptionKey;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioNetworkMode;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Applies radio control actions requested by the client to the player's equipped
 * radio and spare parts, checking compatibility on the server.
 */
public final class RadioControlHandler {

    private RadioControlHandler() {
    }

    /**
     * Actions without a case fall to the empty default and change nothing.
     */
    public static void handle(ServerboundRadioControlPacket packet, ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return;
        }
        switch (packet.action()) {
            case OPEN_EQUIPMENT -> PortableRadioItem.openEquipmentMenu(player);
            case PREVIOUS_CHANNEL -> changeChannel(player, -1);
            case NEXT_CHANNEL -> changeChannel(player, 1);
            case TOGGLE_POWER -> togglePower(player);
            case SWAP_BATTERY -> swapBattery(player);
            case REPLACE_ANTENNA -> replaceAntenna(player);
            case CYCLE_NETWORK_MODE -> cycleNetworkMode(player);
            case NEXT_ENCRYPTION_KEY -> nextEncryptionKey(player);
            default -> {
            }
        }
    }

    private static void changeChannel(ServerPlayer player, int delta) {
        // Releasing first matters: a lease on the old channel would otherwise stay until it timed
        // out or until ownsTransmission noticed the channel mismatch.
        RadioChannelManager.releaseTransmission(player);
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_()) {
            noRadio(player);
            return;
        }
        // The message shows the channel value that RadioItemData.changeChannel returns, so any
        // wrapping or limiting of delta is decided there.
        int channel = RadioItemData.changeChannel(radio, delta);
        RadioEquipmentApi.syncTo(player);
        player.m_5661_(Component.m_237110_("message.mhwarfare.radio_channel_changed", channel)
                .m_130940_(ChatFormatting.AQUA), true);
    }

    private static void togglePower(ServerPlayer player) {
        RadioChannelManager.releaseTransmission(player);
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_()) {
            noRadio(player);
            return;
        }
        // A radio with no charge is forced off instead of toggled, so this action never switches
        // it on at zero charge.
        if (RadioItemData.getBatteryPermille(radio) <= 0) {
            RadioItemData.setPowered(radio, false);
            RadioEquipmentApi.syncTo(player);
            player.m_5661_(Component.m_237115_("message.mhwarfare.radio_battery_empty")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        boolean powered = RadioItemData.togglePowered(radio);
        RadioEquipmentApi.syncTo(player);
        player.m_5661_(Component.m_237115_(powered ? "message.mhwarfare.radio_powered_on" : "message.mhwarfare.radio_powered_off")
                .m_130940_(powered ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    /**
     * Exchanges charge values rather than item stacks: the radio takes the spare's charge, the
     * spare takes the radio's old charge, and the radio is left switched off.
     */
    private static void swapBattery(ServerPlayer player) {
        RadioChannelManager.releaseTransmission(player);
        RadioEquipmentApi.get(player).ifPresent(equipment -> {
            // Slot 0 holds the radio, slot 1 the spare battery.
            ItemStack radio = equipment.getStackInSlot(0);
            ItemStack spareBattery = equipment.getStackInSlot(1);
            if (radio.m_41619_()) {
                noRadio(player);
                return;
            }
            if (spareBattery.m_41619_()) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.radio_no_spare_battery")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            Item item = spareBattery.m_41720_();
            // This branch covers both an item that is not a RadioBatteryItem and a battery that is
            // not compatible with the radio, and the message names the radio's model.
            if (!(item instanceof RadioBatteryItem batteryItem) || !batteryItem.isCompatibleWith(radio)) {
                player.m_5661_(Component.m_237110_("message.mhwarfare.radio_incompatible_battery",
                        Component.m_237115_(RadioItemData.getModel(radio).translationKey()))
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Example: a radio at 120 permille and a spare at 950 end with the radio at 950 and
            // the spare at 120. The message shows 95 and 12, because dividing by 10 truncates to
            // whole percent.
            int oldRadioCharge = RadioItemData.getBatteryPermille(radio);
            int replacementCharge = RadioBatteryItemData.getChargePermille(spareBattery);
            RadioItemData.setPowered(radio, false);
            RadioItemData.setBatteryPermille(radio, replacementCharge);
            RadioBatteryItemData.setChargePermille(spareBattery, oldRadioCharge);
            equipment.setStackInSlot(0, radio);
            equipment.setStackInSlot(1, spareBattery);
            RadioEquipmentApi.syncTo(player);
            player.m_5661_(Component.m_237110_("message.mhwarfare.radio_battery_swapped", replacementCharge / 10, oldRadioCharge / 10)
                    .m_130940_(ChatFormatting.GREEN), true);
        });
    }

    private static void replaceAntenna(ServerPlayer player) {
        RadioChannelManager.releaseTransmission(player);
        RadioEquipmentApi.get(player).ifPresent(equipment -> {
            // Slot 0 holds the radio, slot 2 the spare antenna.
            ItemStack radio = equipment.getStackInSlot(0);
            ItemStack replacement = equipment.getStackInSlot(2);
            if (radio.m_41619_()) {
                noRadio(player);
                return;
            }
            if (replacement.m_41619_()) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.radio_no_spare_antenna")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            Item item = replacement.m_41720_();
            if (!(item instanceof RadioAntennaItem antennaItem) || !antennaItem.isCompatibleWith(radio)) {
                player.m_5661_(Component.m_237110_("message.mhwarfare.radio_incompatible_antenna",
                        Component.m_237115_(RadioItemData.getModel(radio).translationKey()))
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // An antenna already at 1000 permille stops here, so no spare is spent on a radio that
            // needs none.
            if (RadioItemData.getAntennaHealthPermille(radio) >= 1000) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.radio_antenna_already_intact")
                        .m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            // A repair always restores full health whatever the damage, so both 300 and 990 become
            // 1000 for one spare.
            RadioItemData.setAntennaHealthPermille(radio, 1000);
            // The spare is consumed only when f_35937_ of m_150110_ is false; otherwise it stays
            // in slot 2 unchanged.
            if (!player.m_150110_().f_35937_) {
                replacement.m_41774_(1);
            }
            equipment.setStackInSlot(0, radio);
            equipment.setStackInSlot(2, replacement);
            RadioEquipmentApi.syncTo(player);
            player.m_5661_(Component.m_237115_("message.mhwarfare.radio_antenna_replaced")
                    .m_130940_(ChatFormatting.GREEN), true);
        });
    }

    private static void cycleNetworkMode(ServerPlayer player) {
        RadioChannelManager.releaseTransmission(player);
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_()) {
            noRadio(player);
            return;
        }

        RadioNetworkMode mode = RadioItemData.cycleNetworkMode(radio);
        RadioEquipmentApi.syncTo(player);
        player.m_5661_(Component.m_237110_("message.mhwarfare.radio_network_mode_changed",
                Component.m_237115_(mode.translationKey()))
                .m_130940_(ChatFormatting.AQUA), true);
        // The new mode is kept even when m_5647_ returns null; that case only adds a second
        // warning, sent with false instead of true as the last argument.
        if (mode == RadioNetworkMode.TEAM && player.m_5647_() == null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.radio_team_required")
                    .m_130940_(ChatFormatting.RED), false);
        }
    }

    private static void nextEncryptionKey(ServerPlayer player) {
        RadioChannelManager.releaseTransmission(player);
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(player);
        if (radio.m_41619_()) {
            noRadio(player);
            return;
        }

        // The message shows the key that cycleEncryptionKey returns after the change.
        RadioEncryptionKey key = RadioItemData.cycleEncryptionKey(radio);
        RadioEquipmentApi.syncTo(player);
        player.m_5661_(Component.m_237110_("message.mhwarfare.radio_encryption_key_changed",
                Component.m_237115_(key.translationKey()))
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Shared by every action whose radio stack, or slot 0, reports m_41619_.
     */
    private static void noRadio(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.mhwarfare.radio_not_equipped")
                .m_130940_(ChatFormatting.RED), true);
    }
}
