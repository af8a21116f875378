/*
 * Server-to-client voice data: the speaker, the route, the source position, radio signal details,
 * and one to three audio frames. The compact constructor requires a speaker and a route, enforces
 * the channel and payload-length rules and clamps the permille fields. As a result, packets built
 * on the server and packets produced by decode obey the same invariants. encode and decode must
 * keep an identical field order, and decode checks the frame count and payload length before it
 * allocates the audio array.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import java.util.Arrays;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.minecraft.network.FriendlyByteBuf;

public record ClientboundVoicePacket(
        UUID speakerId,
        VoiceRoute route,
        ProximityVoiceMode proximityMode,
        float sourceX,
        float sourceY,
        float sourceZ,
        int radioChannel,
        int signalPermille,
        boolean relayed,
        int occlusionPermille,
        int firstSequence,
        int frameCount,
        int audioLevelPermille,
        boolean discontinuity,
        byte[] audioBytes
) {
    public ClientboundVoicePacket {
        if (speakerId == null || route == null) {
            throw new IllegalArgumentException("speakerId and route are required");
        }

        // A missing mode falls back to NORMAL, so encode can always call
        // proximityMode.networkId().
        proximityMode = proximityMode == null ? ProximityVoiceMode.NORMAL : proximityMode;

        // Only routes that use radio processing must carry a channel from 1 to 16. For other
        // routes, radioChannel is kept as given.
        if (route.usesRadioProcessing() && (radioChannel < 1 || radioChannel > 16)) {
            throw new IllegalArgumentException("Invalid radio channel: " + radioChannel);
        }

        // relayed is forced to false for non-radio routes, so it can be true only on
        // radio-processed traffic.
        if (!route.usesRadioProcessing()) {
            relayed = false;
        }

        // Each value is clamped into 0..1000, so 1200 becomes 1000 and -3 becomes 0. The result
        // always fits the unsigned short that encode writes.
        signalPermille = clampPermille(signalPermille);
        occlusionPermille = clampPermille(occlusionPermille);
        audioLevelPermille = clampPermille(audioLevelPermille);

        if (frameCount < 1 || frameCount > 3) {
            throw new IllegalArgumentException("Invalid voice frame count: " + frameCount);
        }

        // The length must equal frameCount * 480 exactly, so 2 frames need 960 bytes. The given
        // array becomes the field without being copied.
        if (audioBytes == null || audioBytes.length != frameCount * 480) {
            throw new IllegalArgumentException("Invalid voice payload length");
        }
    }

    /**
     * Returns a copy so callers cannot change the packet's payload. audioBytesView returns the
     * backing array itself, so its callers must not modify it.
     */
    public byte[] audioBytes() {
        return Arrays.copyOf(audioBytes, audioBytes.length);
    }

    public byte[] audioBytesView() {
        return audioBytes;
    }

    public static void encode(ClientboundVoicePacket packet, FriendlyByteBuf buffer) {
        // Every write here pairs with one read in decode, in the same position. A reordered write
        // shifts every field after it.
        buffer.m_130077_(packet.speakerId);
        buffer.writeByte(packet.route.networkId());
        buffer.writeByte(packet.proximityMode.networkId());
        buffer.writeFloat(packet.sourceX);
        buffer.writeFloat(packet.sourceY);
        buffer.writeFloat(packet.sourceZ);
        buffer.writeByte(packet.radioChannel);
        buffer.writeShort(packet.signalPermille);
        buffer.writeBoolean(packet.relayed);
        buffer.writeShort(packet.occlusionPermille);
        buffer.m_130130_(packet.firstSequence);
        buffer.writeByte(packet.frameCount);
        buffer.writeShort(packet.audioLevelPermille);
        buffer.writeBoolean(packet.discontinuity);
        // The length is sent even though frameCount implies it. This lets decode reject a
        // mismatched header before it reads the audio bytes.
        buffer.m_130130_(packet.audioBytes.length);
        buffer.writeBytes(packet.audioBytes);
    }

    public static ClientboundVoicePacket decode(FriendlyByteBuf buffer) {
        UUID speakerId = buffer.m_130259_();
        VoiceRoute route = VoiceRoute.fromNetworkId(buffer.readUnsignedByte());
        ProximityVoiceMode proximityMode = ProximityVoiceMode.fromNetworkId(buffer.readUnsignedByte());
        float sourceX = buffer.readFloat();
        float sourceY = buffer.readFloat();
        float sourceZ = buffer.readFloat();
        int radioChannel = buffer.readUnsignedByte();
        int signalPermille = buffer.readUnsignedShort();
        boolean relayed = buffer.readBoolean();
        int occlusionPermille = buffer.readUnsignedShort();
        int firstSequence = buffer.m_130242_();
        int frameCount = buffer.readUnsignedByte();
        // Throws on a frame count outside 1 to 3 before the rest of the header is read.
        int payloadLength = expectedPayloadLength(frameCount);
        int audioLevelPermille = buffer.readUnsignedShort();
        boolean discontinuity = buffer.readBoolean();
        int readLength = buffer.m_130242_();
        // Any declared length that differs from frameCount * 480, or is above 1440, is rejected
        // before allocation. A bad header therefore cannot make decode allocate more than 1440
        // bytes.
        if (readLength != payloadLength || readLength > 1440) {
            throw new IllegalArgumentException("Invalid voice payload length: " + readLength);
        }
        byte[] audioBytes = new byte[readLength];
        buffer.readBytes(audioBytes);
        // The constructor runs its checks again, including the 1 to 16 channel range for radio
        // routes and the permille clamping.
        return new ClientboundVoicePacket(
                speakerId,
                route,
                proximityMode,
                sourceX,
                sourceY,
                sourceZ,
                radioChannel,
                signalPermille,
                relayed,
                occlusionPermille,
                firstSequence,
                frameCount,
                audioLevelPermille,
                discontinuity,
                audioBytes
        );
    }

    private static int expectedPayloadLength(int frameCount) {
        if (frameCount < 1 || frameCount > 3) {
            throw new IllegalArgumentException("Invalid voice frame count: " + frameCount);
        }
        return frameCount * 480;
    }

    private static int clampPermille(int permille) {
        return Math.max(0, Math.min(1000, permille));
    }
}
