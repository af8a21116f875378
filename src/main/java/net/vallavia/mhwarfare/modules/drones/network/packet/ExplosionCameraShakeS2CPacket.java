/*
 * Sends an explosion position and a shake profile id from server to client. The handler builds a
 * Vec3 from the three coordinates and passes it with the profile id to
 * ExplosionCameraShakeManager.accept on the client work queue.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.effects.ExplosionCameraShakeManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record ExplosionCameraShakeS2CPacket(double x, double y, double z, int profileId) {
    /**
     * Three coordinates as doubles, then the profile id; decode reads back in the same order.
     */
    public static void encode(ExplosionCameraShakeS2CPacket packet, FriendlyByteBuf buffer) { buffer.writeDouble(packet.x); buffer.writeDouble(packet.y); buffer.writeDouble(packet.z); buffer.m_130130_(packet.profileId); }
    public static ExplosionCameraShakeS2CPacket decode(FriendlyByteBuf buffer) { return new ExplosionCameraShakeS2CPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.m_130242_()); }
    /**
     * The profile id is passed through unchecked, so its meaning and range are handled by the
     * manager.
     */
    public static void handle(ExplosionCameraShakeS2CPacket packet, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> ExplosionCameraShakeManager.accept(new Vec3(packet.x, packet.y, packet.z), packet.profileId)); context.setPacketHandled(true); }
}
