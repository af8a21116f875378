/*
 * Tells the client that the server is ready for the drone view to be restored. The packet has no
 * payload, and its handler queues ClientDroneFpvManager.onServerRestoreReady on the client's work
 * queue.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class DroneViewRestoreReadyS2CPacket {

    /**
     * Nothing is written or read; the arrival of this packet type is the whole message.
     */
    public static void encode(DroneViewRestoreReadyS2CPacket packet, FriendlyByteBuf buffer) {
    }


    public static DroneViewRestoreReadyS2CPacket decode(FriendlyByteBuf buffer) {
        return new DroneViewRestoreReadyS2CPacket();
    }

    public static void handle(DroneViewRestoreReadyS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(ClientDroneFpvManager::onServerRestoreReady);

        context.setPacketHandled(true);
    }
}
