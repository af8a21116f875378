/*
 * Server-to-client explosion visual: a stream id, dimension, centre, radius and seed travel
 * together. They are handed to the client explosion visual manager on the main thread. encode and
 * decode must agree on the order: UUID, resource location, three doubles, a float and a long. The
 * seed reaches the manager unchanged, so the client receives the same value the server wrote.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.effects.RemoteExplosionVisualManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Explosion visual for a client. A zero stream id means the normal world; any other id is a
 * remote-view session.
 */
public record RemoteExplosionVisualS2CPacket(UUID streamId, ResourceLocation dimension, double x, double y, double z,
                                             float radius, long seed) {
    public static void encode(RemoteExplosionVisualS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.streamId);
        buffer.m_130085_(packet.dimension);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.radius);
        buffer.writeLong(packet.seed);
    }

    /**
     * Reads the fields in the exact order encode wrote them. The positional constructor arguments
     * line up with the record components, so reordering the components without changing both
     * methods would mix up values.
     */
    public static RemoteExplosionVisualS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteExplosionVisualS2CPacket(buffer.m_130259_(), buffer.m_130281_(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readLong());
    }

    public static void handle(RemoteExplosionVisualS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> RemoteExplosionVisualManager.accept(packet.streamId, packet.dimension,
                new Vec3(packet.x, packet.y, packet.z), packet.radius, packet.seed));
        context.setPacketHandled(true);
    }
}
