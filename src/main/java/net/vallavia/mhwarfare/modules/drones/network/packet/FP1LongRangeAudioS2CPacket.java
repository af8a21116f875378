/*
 * Sends the client one long-range audio snapshot for an FP1 drone: its UUID, dimension, server
 * game time, position, velocity, spool and condition. The handler forwards every field unchanged
 * to FP1LongRangeAudioClient.accept on the client work queue, so this record only carries the
 * data.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.sound.FP1LongRangeAudioClient;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record FP1LongRangeAudioS2CPacket(
        UUID uuid,
        ResourceLocation dimension,
        long serverGameTime,
        double x,
        double y,
        double z,
        float velocityX,
        float velocityY,
        float velocityZ,
        float spool,
        float condition
) {
    /**
     * Position is written as doubles but velocity, spool and condition as floats; decode must use
     * the same types in the same order or every later value is misread.
     */
    public static void encode(FP1LongRangeAudioS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.uuid);
        buffer.m_130085_(packet.dimension);
        buffer.writeLong(packet.serverGameTime);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.velocityX);
        buffer.writeFloat(packet.velocityY);
        buffer.writeFloat(packet.velocityZ);
        buffer.writeFloat(packet.spool);
        buffer.writeFloat(packet.condition);
    }

    /**
     * The reads follow encode exactly: UUID, dimension, game time, three doubles, then five
     * floats.
     */
    public static FP1LongRangeAudioS2CPacket decode(FriendlyByteBuf buffer) {
        return new FP1LongRangeAudioS2CPacket(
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

    /**
     * No filtering happens here, so ordering snapshots by serverGameTime or matching them by
     * dimension is left to the client audio code.
     */
    public static void handle(FP1LongRangeAudioS2CPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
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
                packet.condition
        ));
        context.setPacketHandled(true);
    }
}
