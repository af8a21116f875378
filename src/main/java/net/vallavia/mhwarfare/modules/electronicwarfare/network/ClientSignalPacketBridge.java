/*
 * Hands a received signal-link snapshot to ClientSignalLinkState, running that step only on the
 * client distribution.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.ClientSignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.SignalLinkSnapshotS2CPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class ClientSignalPacketBridge {

    private ClientSignalPacketBridge() {
    }

    public static void handle(SignalLinkSnapshotS2CPacket packet) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet));
    }

    /**
     * Keeps the ClientSignalLinkState reference in its own class so it is loaded only when
     * DistExecutor runs the client branch, never on a dedicated server.
     */
    private static final class ClientOnly {
        private static void handle(SignalLinkSnapshotS2CPacket packet) {
            ClientSignalLinkState.accept(packet);
        }
    }
}
