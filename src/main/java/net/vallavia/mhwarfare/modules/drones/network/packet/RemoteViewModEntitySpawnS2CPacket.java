/*
 * Tells the client to spawn, or correct, a mod entity inside a remote-view session. The packet
 * carries the session, entity type id, network id, UUID, position, velocity, yaw, pitch and an NBT
 * snapshot. handle forwards all of them unchanged to
 * RemoteViewClientEngine.spawnOrCorrectModEntity on the client thread.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record RemoteViewModEntitySpawnS2CPacket(
        UUID sessionId,
        ResourceLocation entityTypeId,
        int entityId,
        UUID entityUuid,
        Vec3 position,
        Vec3 velocity,
        float yaw,
        float pitch,
        CompoundTag snapshot
) {
    public static void encode(RemoteViewModEntitySpawnS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.m_130085_(msg.entityTypeId);
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.entityUuid);
        // Each vector is written as its three components f_82479_, f_82480_ and f_82481_, in that
        // order.
        buf.writeDouble(msg.position.f_82479_);
        buf.writeDouble(msg.position.f_82480_);
        buf.writeDouble(msg.position.f_82481_);
        buf.writeDouble(msg.velocity.f_82479_);
        buf.writeDouble(msg.velocity.f_82480_);
        buf.writeDouble(msg.velocity.f_82481_);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
        buf.m_130079_(msg.snapshot);
    }

    /**
     * Fields are read in exactly the order encode writes them, so any change to one side must be
     * made to the other.
     */
    public static RemoteViewModEntitySpawnS2CPacket decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        ResourceLocation entityTypeId = buf.m_130281_();
        int entityId = buf.m_130242_();
        UUID entityUuid = buf.m_130259_();
        // Constructor arguments are evaluated left to right, so the three readDouble calls fill
        // the components in the order they were written.
        Vec3 position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 velocity = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        CompoundTag snapshot = buf.m_130260_();
        // A null tag from m_130260_ is replaced by an empty CompoundTag, so the client engine
        // never receives a null snapshot.
        return new RemoteViewModEntitySpawnS2CPacket(sessionId, entityTypeId, entityId, entityUuid, position, velocity, yaw, pitch, snapshot == null ? new CompoundTag() : snapshot);
    }

    public static void handle(RemoteViewModEntitySpawnS2CPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> RemoteViewClientEngine.spawnOrCorrectModEntity(
                msg.sessionId,
                msg.entityTypeId,
                msg.entityId,
                msg.entityUuid,
                msg.position,
                msg.velocity,
                msg.yaw,
                msg.pitch,
                msg.snapshot
        ));
        ctx.setPacketHandled(true);
    }
}
