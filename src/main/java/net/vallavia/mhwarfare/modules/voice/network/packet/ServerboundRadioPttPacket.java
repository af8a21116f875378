/*
 * Encodes the Action as one byte taken from its networkId. decode maps that byte back and throws
 * on any other value.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client → server PTT press/release. The packet carries no channel id.
 */
public record ServerboundRadioPttPacket(ServerboundRadioPttPacket.Action action) {
    public enum Action {
        START(0),
        STOP(1);

        private final int networkId;

        Action(int networkId) {
            this.networkId = networkId;
        }

        /**
         * Any byte other than 0 or 1 throws, which fails decoding of the whole packet.
         */
        private static Action fromNetworkId(int id) {
            return switch (id) {
                case 0 -> START;
                case 1 -> STOP;
                default -> throw new IllegalArgumentException("Unknown radio PTT action id: " + id);
            };
        }
    }

    public ServerboundRadioPttPacket {
        // Rejecting null here lets encode read action.networkId unchecked.
        if (action == null) {
            throw new IllegalArgumentException("action cannot be null");
        }
    }

    public static void encode(ServerboundRadioPttPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.action.networkId);
    }

    public static ServerboundRadioPttPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRadioPttPacket(Action.fromNetworkId(buffer.readUnsignedByte()));
    }
}
