/*
 * Applies a radio equipment sync packet from the server to the local player's radio equipment
 * capability by copying the packet's radio, battery and antenna stacks into the capability's
 * slots. When the client has no player, or the player has no such capability, the packet changes
 * nothing.
 */
package net.vallavia.mhwarfare.modules.voice.client.network;

import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioEquipmentSyncPacket;
import net.vallavia.mhwarfare.modules.voice.radio.capability.IRadioEquipment;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.client.Minecraft;

public final class ClientRadioNetworkHandler {
    private ClientRadioNetworkHandler() {
    }

    public static void handle(ClientboundRadioEquipmentSyncPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null) {
            return;
        }

        RadioEquipmentApi.get(minecraft.f_91074_).ifPresent(capability -> {
            IRadioEquipment equipment = capability;
            // Slots: 0 = radio, 1 = battery, 2 = antenna
            equipment.setStackInSlot(0, packet.radioStack());
            equipment.setStackInSlot(1, packet.batteryStack());
            equipment.setStackInSlot(2, packet.antennaStack());
        });
    }
}
