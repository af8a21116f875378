/*
 * Sends a server snapshot of one player's entity state to a client's remote view, so the client
 * can spawn a copy of that player or correct an existing one. The fields go out in this order:
 * session id, entity id, player UUID, name with a bound of 64, position, velocity, then yaw, pitch
 * and head yaw. decode reads them back in exactly that order. The handler passes every field
 * unchanged to RemoteViewClientEngine.spawnOrCorrectRemotePlayer on the client thread.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewPlayerSnapshotS2CPacket(UUID sessionId, int entityId, UUID playerUuid, String playerName,
                                                Vec3 position, Vec3 velocity, float yaw, float pitch, float headYaw) {
    public static void encode(RemoteViewPlayerSnapshotS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.playerUuid);
        // decode gives the same 64 bound at this position. Changing one without the other breaks
        // reading of the name.
        buffer.m_130072_(packet.playerName, 64);
        // Position and then velocity are written as x, y, z doubles, six values in all, to match
        // the two Vec3 constructions in decode.
        buffer.writeDouble(packet.position.f_82479_);
        buffer.writeDouble(packet.position.f_82480_);
        buffer.writeDouble(packet.position.f_82481_);
        buffer.writeDouble(packet.velocity.f_82479_);
        buffer.writeDouble(packet.velocity.f_82480_);
        buffer.writeDouble(packet.velocity.f_82481_);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.headYaw);
    }

    public static RemoteViewPlayerSnapshotS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewPlayerSnapshotS2CPacket(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130136_(64),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(RemoteViewPlayerSnapshotS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> RemoteViewClientEngine.spawnOrCorrectRemotePlayer(
                packet.sessionId,
                packet.entityId,
                packet.playerUuid,
                packet.playerName,
                packet.position,
                packet.velocity,
                packet.yaw,
                packet.pitch,
                packet.headYaw
        ));
        context.setPacketHandled(true);
    }
}
