/*
 * Client-to-server voice data: a route, the first sequence number, one to three audio frames, an
 * audio level and a discontinuity flag. There is no speaker id or position field. The constructor
 * and decode apply the same frame-count and payload-length rules as ClientboundVoicePacket, and
 * decode validates the lengths before allocating.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import java.util.Arrays;

import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.minecraft.network.FriendlyByteBuf;

public record ServerboundVoicePacket(
        VoiceRoute route,
        int firstSequence,
        int frameCount,
        int audioLevelPermille,
        boolean discontinuity,
        byte[] audioBytes
) {
    public ServerboundVoicePacket {
        if (route == null) {
            throw new IllegalArgumentException("route cannot be null");
        }

        if (frameCount < 1 || frameCount > 3) {
            throw new IllegalArgumentException("Invalid voice frame count: " + frameCount);
        }

        // The level is clamped rather than rejected, so 1500 becomes 1000 and fits the unsigned
        // short that encode writes.
        audioLevelPermille = Math.max(0, Math.min(1000, audioLevelPermille));
        if (audioBytes == null || audioBytes.length != frameCount * 480) {
            throw new IllegalArgumentException("Invalid voice payload length");
        }
    }

    /**
     * Returns a copy. audioBytesView returns the shared backing array itself, so callers of that
     * method must not change it.
     */
    public byte[] audioBytes() {
        return Arrays.copyOf(audioBytes, audioBytes.length);
    }

    public byte[] audioBytesView() {
        return audioBytes;
    }

    public static void encode(ServerboundVoicePacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.route.networkId());
        buffer.m_130130_(packet.firstSequence);
        buffer.writeByte(packet.frameCount);
        buffer.writeShort(packet.audioLevelPermille);
        buffer.writeBoolean(packet.discontinuity);
        buffer.m_130130_(packet.audioBytes.length);
        buffer.writeBytes(packet.audioBytes);
    }

    public static ServerboundVoicePacket decode(FriendlyByteBuf buffer) {
        VoiceRoute route = VoiceRoute.fromNetworkId(buffer.readUnsignedByte());
        int firstSequence = buffer.m_130242_();
        int frameCount = buffer.readUnsignedByte();
        // The frame count is checked before the length because the expected payload size is
        // derived from it. For example, 3 frames give 1440 bytes, the largest payload accepted.
        if (frameCount < 1 || frameCount > 3) {
            throw new IllegalArgumentException("Invalid voice frame count: " + frameCount);
        }

        int audioLevelPermille = buffer.readUnsignedShort();
        boolean discontinuity = buffer.readBoolean();
        int payloadLength = frameCount * 480;
        int readLength = buffer.m_130242_();
        // Both checks happen before new byte[readLength], so a mismatched header never leads to an
        // allocation larger than 1440 bytes.
        if (readLength != payloadLength || readLength > 1440) {
            throw new IllegalArgumentException("Invalid voice payload length: " + readLength);
        }
        byte[] audioBytes = new byte[readLength];
        buffer.readBytes(audioBytes);
        return new ServerboundVoicePacket(route, firstSequence, frameCount, audioLevelPermille, discontinuity, audioBytes);
    }
}
