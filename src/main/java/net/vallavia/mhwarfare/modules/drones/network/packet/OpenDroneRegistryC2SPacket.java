/*
 * Client-to-server request with an empty payload, which opens the drone registry for whoever sent
 * it. The handler does the opening on the server thread through enqueueWork.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Request with no fields to open the drone registry for the sender.
 */
public final class OpenDroneRegistryC2SPacket {
    /**
     * Nothing is written, so decode reads nothing and builds a fresh instance.
     */
    public static void encode(OpenDroneRegistryC2SPacket packet, FriendlyByteBuf buffer) {}
    public static OpenDroneRegistryC2SPacket decode(FriendlyByteBuf buffer) { return new OpenDroneRegistryC2SPacket(); }
    public static void handle(OpenDroneRegistryC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // The sender is read inside the queued task, and when it is null nothing is opened.
            ServerPlayer player = context.getSender();
            if (player != null) {
                DroneRegistryService.open(player);
            }
        });
        context.setPacketHandled(true);
    }
}
