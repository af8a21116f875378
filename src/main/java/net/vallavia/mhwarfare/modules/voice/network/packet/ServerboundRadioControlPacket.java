/*
 * Client-to-server radio command with one Action per packet, written as a single byte from that
 * action's networkId. decode maps the byte back through fromNetworkId and throws on an unknown
 * value. An unrecognised command therefore fails decoding instead of reaching RadioControlHandler.
 */
package net.vallavia.mhwarfare.modules.voice.network.packet;

import net.minecraft.network.FriendlyByteBuf;

public record ServerboundRadioControlPacket(ServerboundRadioControlPacket.Action action) {
    public enum Action {
        OPEN_EQUIPMENT(0),
        PREVIOUS_CHANNEL(1),
        NEXT_CHANNEL(2),
        TOGGLE_POWER(3),
        SWAP_BATTERY(4),
        REPLACE_ANTENNA(5),
        CYCLE_NETWORK_MODE(6),
        NEXT_ENCRYPTION_KEY(7);

        private final int networkId;

        Action(int networkId) {
            this.networkId = networkId;
        }

        /**
         * Maps wire ids 0 to 7 back to their constants. A new action needs both its own networkId
         * and a matching case here, or it fails to decode.
         */
        private static Action fromNetworkId(int id) {
            return switch (id) {
                case 0 -> OPEN_EQUIPMENT;
                case 1 -> PREVIOUS_CHANNEL;
                case 2 -> NEXT_CHANNEL;
                case 3 -> TOGGLE_POWER;
                case 4 -> SWAP_BATTERY;
                case 5 -> REPLACE_ANTENNA;
                case 6 -> CYCLE_NETWORK_MODE;
                case 7 -> NEXT_ENCRYPTION_KEY;
                default -> throw new IllegalArgumentException("Unknown radio action id: " + id);
            };
        }
    }

    public ServerboundRadioControlPacket {
        // Null is rejected here because encode reads action.networkId without checking it.
        if (action == null) {
            throw new IllegalArgumentException("action cannot be null");
        }
    }

    public static void encode(ServerboundRadioControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.action.networkId);
    }

    public static ServerboundRadioControlPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRadioControlPacket(Action.fromNetworkId(buffer.readUnsignedByte()));
    }
}
