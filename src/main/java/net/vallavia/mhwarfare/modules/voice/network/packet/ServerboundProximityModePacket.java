/*
 * Client-to-server choice of proximity voice mode, sent as one unsigned byte taken from the mode's
 * networkId. A null mode becomes NORMAL, so encode never has to handle null.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.minecraft.network.FriendlyByteBuf;

public record ServerboundProximityModePacket(ProximityVoiceMode mode) {
    public ServerboundProximityModePacket {
        mode = mode == null ? ProximityVoiceMode.NORMAL : mode;
    }

    public static void encode(ServerboundProximityModePacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.mode.networkId());
    }

    public static ServerboundProximityModePacket decode(FriendlyByteBuf buffer) {
        return new ServerboundProximityModePacket(ProximityVoiceMode.fromNetworkId(buffer.readUnsignedByte()));
    }
}
