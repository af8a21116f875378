/*
 * Hands a decoded push-to-talk state packet to ClientRadioPttNetworkHandler, but only on the
 * client distribution. Elsewhere handle has no effect.
 */
package net.vallavia.mhwarfare.modules.voice.network;

import net.vallavia.mhwarfare.modules.voice.client.network.ClientRadioPttNetworkHandler;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class ClientRadioPttPacketBridge {
    private ClientRadioPttPacketBridge() {
    }

    public static void handle(ClientboundRadioPttStatePacket packet) {
        // Same deferred-supplier pattern as the other bridges. ClientOnly.handle runs only after
        // DistExecutor has matched Dist.CLIENT.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet));
    }

    private static final class ClientOnly {
        private static void handle(ClientboundRadioPttStatePacket packet) {
            ClientRadioPttNetworkHandler.handle(packet);
        }
    }
}
