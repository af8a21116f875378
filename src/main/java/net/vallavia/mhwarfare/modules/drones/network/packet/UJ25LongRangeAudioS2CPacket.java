/*
 * Sends a long-range audio update for one UJ25 source to the client: its id, dimension, server
 * game time, position, velocity, spool and condition. decode mirrors the order used by encode. The
 * handler passes every field to FP1LongRangeAudioClient.accept on the client thread.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.sound.FP1LongRangeAudioClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record UJ25LongRangeAudioS2CPacket(UUID uuid, ResourceLocation dimension, long serverGameTime,
                                          double x, double y, double z, float velocityX, float velocityY,
                                          float velocityZ, float spool, float condition) {
    public static void encode(UJ25LongRangeAudioS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.uuid);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.serverGameTime);
        // Position is written as doubles and velocity as floats. decode must read three doubles
        // and then five floats in this order.
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.velocityX);
        buffer.writeFloat(packet.velocityY);
        buffer.writeFloat(packet.velocityZ);
        buffer.writeFloat(packet.spool);
        buffer.writeFloat(packet.condition);
    }

    public static UJ25LongRangeAudioS2CPacket decode(FriendlyByteBuf buffer) {
        return new UJ25LongRangeAudioS2CPacket(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.readLong(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(UJ25LongRangeAudioS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The profile is not sent over the wire. It is fixed here to UJ25_JET, so every packet of
        // this type is played with that profile.
        context.enqueueWork(() -> FP1LongRangeAudioClient.accept(
                packet.uuid,
                packet.dimension,
                packet.serverGameTime,
                packet.x,
                packet.y,
                packet.z,
                packet.velocityX,
                packet.velocityY,
                packet.velocityZ,
                packet.spool,
                packet.condition,
                FP1LongRangeAudioClient.Profile.UJ25_JET
        ));
        context.setPacketHandled(true);
    }
}
