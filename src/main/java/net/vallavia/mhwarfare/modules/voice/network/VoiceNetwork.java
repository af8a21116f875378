/*
 * Owns the single voice SimpleChannel, registers seven message types on it and provides send
 * helpers for both directions. Serverbound packets (voice, radio control, push-to-talk, proximity
 * mode) are handled on the main thread by server handlers, which also receive the sending
 * ServerPlayer. Clientbound packets go through the three bridge classes, so client-only handlers
 * are reached only on the client. The send helpers rely on register() having run first, because
 * the channel knows only the message classes added there.
 */
package net.vallavia.mhwarfare.modules.voice.network;

import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioEquipmentSyncPacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundRadioPttStatePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundProximityModePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioControlPacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioPttPacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.server.ProximityVoiceStateManager;
import net.vallavia.mhwarfare.modules.voice.server.RadioControlHandler;
import net.vallavia.mhwarfare.modules.voice.server.RadioPttHandler;
import net.vallavia.mhwarfare.modules.voice.server.VoiceServerRouter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class VoiceNetwork {
    /**
     * Each side offers this string and accepts the other side only if it is equal, via the two
     * ::equals predicates. If a packet layout or discriminator changes while this string stays the
     * same, peers with different layouts would still connect and misread each other's bytes.
     */
    private static final String PROTOCOL_VERSION = Integer.toString(11);
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("mhwarfare", "voice"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );
    /**
     * Prevents the message types from being added twice. It is read and written only inside the
     * synchronized register().
     */
    private static boolean registered;

    private VoiceNetwork() {
    }

    /**
     * A repeated call returns at once instead of re-adding discriminators 0 to 6. Synchronization
     * stops two threads from registering at the same time.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        // Discriminators 0 to 6 identify each packet on the wire, so both ends must register the
        // same class under the same number. getSender() is the player who sent the packet and is
        // passed on to the router.
        CHANNEL.messageBuilder(ServerboundVoicePacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ServerboundVoicePacket::encode)
            .decoder(ServerboundVoicePacket::decode)
            .consumerMainThread((packet, contextSupplier) ->
                VoiceServerRouter.handle(packet, contextSupplier.get().getSender()))
            .add();

        // Clientbound consumers ignore the context and delegate to a bridge. This keeps client
        // classes out of this shared registration code.
        CHANNEL.messageBuilder(ClientboundVoicePacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ClientboundVoicePacket::encode)
            .decoder(ClientboundVoicePacket::decode)
            .consumerMainThread((packet, contextSupplier) -> ClientPacketBridge.handle(packet))
            .add();

        CHANNEL.messageBuilder(ClientboundRadioEquipmentSyncPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundRadioEquipmentSyncPacket::encode)
                .decoder(ClientboundRadioEquipmentSyncPacket::decode)
                .consumerMainThread((packet, contextSupplier) -> ClientRadioPacketBridge.handle(packet))
                .add();

        CHANNEL.messageBuilder(ServerboundRadioControlPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ServerboundRadioControlPacket::encode)
            .decoder(ServerboundRadioControlPacket::decode)
            .consumerMainThread((packet, contextSupplier) ->
                RadioControlHandler.handle(packet, contextSupplier.get().getSender()))
            .add();

        CHANNEL.messageBuilder(ServerboundRadioPttPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ServerboundRadioPttPacket::encode)
            .decoder(ServerboundRadioPttPacket::decode)
            .consumerMainThread((packet, contextSupplier) ->
                RadioPttHandler.handle(packet, contextSupplier.get().getSender()))
            .add();

        CHANNEL.messageBuilder(ClientboundRadioPttStatePacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ClientboundRadioPttStatePacket::encode)
            .decoder(ClientboundRadioPttStatePacket::decode)
            .consumerMainThread((packet, contextSupplier) -> ClientRadioPttPacketBridge.handle(packet))
            .add();

        CHANNEL.messageBuilder(ServerboundProximityModePacket.class, 6, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ServerboundProximityModePacket::encode)
            .decoder(ServerboundProximityModePacket::decode)
            .consumerMainThread((packet, contextSupplier) ->
                ProximityVoiceStateManager.handle(packet, contextSupplier.get().getSender()))
            .add();

        // Set only after all seven adds have completed. An exception partway through leaves it
        // false, so a later call tries again.
        registered = true;
        MHVoice.LOGGER.info("MH Voice network channel registered, protocol {}", PROTOCOL_VERSION);
    }

    /**
     * The packet must be one of the PLAY_TO_SERVER classes registered above.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // PacketDistributor.PLAYER sends to exactly this one player, supplied by the lambda.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
