/*
 * Hands a decoded ClientboundVoicePacket to ClientVoiceNetworkHandler, but only when the running
 * distribution is the client. On any other distribution the call does nothing.
 */
package net.vallavia.mhwarfare.modules.voice.network;

import net.vallavia.mhwarfare.modules.voice.client.network.ClientVoiceNetworkHandler;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class ClientPacketBridge {
    private ClientPacketBridge() {
    }

    public static void handle(ClientboundVoicePacket packet) {
        // The outer supplier is evaluated only on Dist.CLIENT. Because of that, the nested
        // ClientOnly class and the client handler it names are reached only there.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet));
    }

    private static final class ClientOnly {
        private static void handle(ClientboundVoicePacket packet) {
            ClientVoiceNetworkHandler.handle(packet);
        }
    }
}
