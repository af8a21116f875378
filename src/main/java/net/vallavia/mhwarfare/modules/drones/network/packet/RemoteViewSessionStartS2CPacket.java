/*
 * Opens a remote-view session on the client. It carries the session and view ids, the dimension, a
 * generation number, the chunk window as centre and radius, the camera position and velocity, and
 * yaw, pitch and roll. decode reads the sixteen fields in the order encode writes them. On the
 * client thread the handler builds a ChunkPos and two Vec3 values and calls
 * RemoteViewClientEngine.begin. Only if the engine then reports this session as active does it
 * reply to the server with RemoteViewClientReadyC2SPacket.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewSessionStartS2CPacket(UUID sessionId, UUID viewId, ResourceLocation dimension, int generation,
                                              int centerX, int centerZ, int radius, double x, double y, double z,
                                              double velocityX, double velocityY, double velocityZ,
                                              float yaw, float pitch, float roll) {
    public static void encode(RemoteViewSessionStartS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        buffer.m_130077_(packet.viewId);
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.generation);
        // The centre coordinates use writeInt, while generation and radius use a different write
        // call. decode mirrors each choice field by field, and any mismatch shifts every later
        // field.
        buffer.writeInt(packet.centerX);
        buffer.writeInt(packet.centerZ);
        buffer.m_130130_(packet.radius);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeDouble(packet.velocityX);
        buffer.writeDouble(packet.velocityY);
        buffer.writeDouble(packet.velocityZ);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
    }

    public static RemoteViewSessionStartS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewSessionStartS2CPacket(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.m_130242_(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(RemoteViewSessionStartS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            RemoteViewClientEngine.begin(
                    packet.sessionId,
                    packet.viewId,
                    packet.dimension,
                    packet.generation,
                    new ChunkPos(packet.centerX, packet.centerZ),
                    packet.radius,
                    new Vec3(packet.x, packet.y, packet.z),
                    new Vec3(packet.velocityX, packet.velocityY, packet.velocityZ),
                    packet.yaw,
                    packet.pitch,
                    packet.roll
            );
            // The ready reply depends on begin having made this session the active one. If it did
            // not, the server receives no ready signal for this session id.
            if (RemoteViewClientEngine.isActiveSession(packet.sessionId)) {
                ModNetworking.sendToServer(new RemoteViewClientReadyC2SPacket(packet.sessionId));
            }
        });
        context.setPacketHandled(true);
    }
}
