/*
 * Passes each incoming radio push-to-talk state packet to the single voice client controller
 * instance, which does all the handling; this class keeps no state of its own.
 */
package net.vallavia.mhwarfare.modules.voice.client.network;

import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;

public final class ClientRadioPttNetworkHandler {
    private ClientRadioPttNetworkHandler() {
    }

    public static void handle(ClientboundRadioPttStatePacket packet) {
        VoiceClientController.getInstance().handleRadioPttState(packet);
    }
}
