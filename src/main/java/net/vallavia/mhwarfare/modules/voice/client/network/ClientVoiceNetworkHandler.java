/*
 * Passes each incoming remote voice packet to the single voice client controller instance for
 * processing; this class is only a stateless static entry point.
 */
package net.vallavia.mhwarfare.modules.voice.client.network;

import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;

public final class ClientVoiceNetworkHandler {
    private ClientVoiceNetworkHandler() {
    }

    public static void handle(ClientboundVoicePacket packet) {
        VoiceClientController.getInstance().receiveRemoteVoice(packet);
    }
}
