/*
 * Hands a decoded radio equipment sync packet to ClientRadioNetworkHandler when running on the
 * client. On other distributions the handle call returns without doing anything.
 */
package net.vallavia.mhwarfare.modules.voice.network;

import net.vallavia.mhwarfare.modules.voice.client.network.ClientRadioNetworkHandler;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioEquipmentSyncPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class ClientRadioPacketBridge {
    private ClientRadioPacketBridge() {
    }

    public static void handle(ClientboundRadioEquipmentSyncPacket packet) {
        // The double lambda delays evaluation until DistExecutor has confirmed Dist.CLIENT. Only
        // then is the ClientOnly holder, with its client-only handler reference, touched.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet));
    }

    private static final class ClientOnly {
        private static void handle(ClientboundRadioEquipmentSyncPacket packet) {
            ClientRadioNetworkHandler.handle(packet);
        }
    }
}
