/*
 * Server-to-client push-to-talk result made of a State and a channel number. The constructor
 * normalises the channel, and encode writes each field as one byte.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import net.vallavia.mhwarfare.modules.voice.radio.RadioConstants;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server reply to a player's radio push-to-talk request.
 *
 * `channel` is the radio channel involved, or 0 if none applies.
 */
public record ClientboundRadioPttStatePacket(ClientboundRadioPttStatePacket.State state, int channel) {
    /**
     * Each constant's networkId is its wire byte. fromNetworkId must map the same numbers back,
     * and an unknown byte throws, so decode fails instead of guessing a state.
     */
    public enum State {
        GRANTED(0),
        BUSY(1),
        RELEASED(2),
        INVALID(3);

        private final int networkId;

        State(int networkId) {
            this.networkId = networkId;
        }

        private static State fromNetworkId(int id) {
            return switch (id) {
                case 0 -> GRANTED;
                case 1 -> BUSY;
                case 2 -> RELEASED;
                case 3 -> INVALID;
                default -> throw new IllegalArgumentException("Unknown radio PTT state id: " + id);
            };
        }
    }

    public ClientboundRadioPttStatePacket {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        // For example, -5 is stored as 0, while any positive value is passed through
        // RadioConstants.clampChannel.
        if (channel <= 0) {
            channel = 0;
        } else {
            channel = RadioConstants.clampChannel(channel);
        }
    }

    public static void encode(ClientboundRadioPttStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.state.networkId);
        // writeByte keeps only the low eight bits, and decode reads the value back unsigned. The
        // channel therefore arrives as 0 to 255 and is normalised again by the constructor.
        buffer.writeByte(packet.channel);
    }

    public static ClientboundRadioPttStatePacket decode(FriendlyByteBuf buffer) {
        State state = State.fromNetworkId(buffer.readUnsignedByte());
        int channel = buffer.readUnsignedByte();
        return new ClientboundRadioPttStatePacket(state, channel);
    }
}
