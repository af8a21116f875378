/*
 * Wraps one vanilla packet as raw bytes so it can be streamed to a client inside a remote-view
 * session. fromVanilla serialises the packet into a temporary buffer and copies the bytes out.
 * encode and decode carry the session id, sequence, kind and byte array. On the client, handle
 * rebuilds a packet with the kind's decoder and queues it in RemoteViewClientEngine with the
 * sequence and the byte length. The same byte limit bounds both the sending side and the decoder.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemotePacketKind;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public record RemoteViewPayloadS2CPacket(UUID sessionId, long sequence, RemotePacketKind kind, byte[] payload) {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. A payload of exactly this size passes; one byte more is
     * rejected here, and decode uses the same bound.
     */
    public static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;

    public static RemoteViewPayloadS2CPacket fromVanilla(UUID sessionId, long sequence, RemotePacketKind kind, Packet<?> vanillaPacket) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            vanillaPacket.m_5779_(buffer);
            byte[] payload = new byte[buffer.readableBytes()];
            // getBytes reads from readerIndex without moving it, so the whole serialised packet is
            // copied.
            buffer.getBytes(buffer.readerIndex(), payload);
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Remote View payload is too large: " + payload.length);
            }
            return new RemoteViewPayloadS2CPacket(sessionId, sequence, kind, payload);
        } finally {
            // Released in finally, so the temporary buffer is freed when serialising throws or the
            // size check fails, as well as on success.
            buffer.release();
        }
    }

    public static void encode(RemoteViewPayloadS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.sessionId);
        buffer.m_130103_(packet.sequence);
        buffer.m_130068_(packet.kind);
        buffer.m_130087_(packet.payload);
    }

    public static RemoteViewPayloadS2CPacket decode(FriendlyByteBuf buffer) {
        return new RemoteViewPayloadS2CPacket(
                buffer.m_130259_(),
                buffer.m_130258_(),
                buffer.m_130066_(RemotePacketKind.class),
                buffer.m_130101_(MAX_PAYLOAD_BYTES)
        );
    }

    public static void handle(RemoteViewPayloadS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        Packet<?> decoded = null;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(packet.payload));
        try {
            decoded = packet.kind.decode(buffer);
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to decode Remote View payload {} for session {}", packet.kind, packet.sessionId, exception);
        } finally {
            buffer.release();
        }
        Packet<?> finalDecoded = decoded;
        // Decoding happens on the network thread; only the hand-off to the engine is queued for
        // the client thread.
        context.enqueueWork(() -> RemoteViewClientEngine.enqueuePayload(
                packet.sessionId,
                packet.sequence,
                packet.kind,
                finalDecoded,
                packet.payload.length
        ));
        context.setPacketHandled(true);
    }
}
