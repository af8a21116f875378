/*
 * Answers a client's push-to-talk packet with a ClientboundRadioPttStatePacket sent back to the
 * same player. STOP releases the player's transmission and reports RELEASED with the channel that
 * release returns. Every other action asks RadioChannelManager to start a transmission and passes
 * on GRANTED, BUSY or INVALID with the returned channel. A null player is ignored.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioPttPacket;
import net.minecraft.server.level.ServerPlayer;

public final class RadioPttHandler {
    private RadioPttHandler() {
    }

    public static void handle(ServerboundRadioPttPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Any action other than STOP counts as a request to start transmitting.
        if (packet.action() == ServerboundRadioPttPacket.Action.STOP) {
            int channel = RadioChannelManager.releaseTransmission(player);
            VoiceNetwork.sendToPlayer(
                    player,
                    new ClientboundRadioPttStatePacket(ClientboundRadioPttStatePacket.State.RELEASED, channel)
            );
            return;
        }

        RadioChannelManager.RequestResult result = RadioChannelManager.requestStart(player);
        // The switch covers every status, so adding a status without a reply state stops
        // compilation.
        ClientboundRadioPttStatePacket.State resultState = switch (result.status()) {
            case GRANTED -> ClientboundRadioPttStatePacket.State.GRANTED;
            case BUSY -> ClientboundRadioPttStatePacket.State.BUSY;
            case INVALID -> ClientboundRadioPttStatePacket.State.INVALID;
        };

        VoiceNetwork.sendToPlayer(player, new ClientboundRadioPttStatePacket(resultState, result.channel()));
    }
}
