/*
 * Sets up the electronic-warfare SimpleChannel and registers its four packet types, each bound to
 * its encode, decode and handle methods: two server-to-client snapshots and two client-to-server
 * commands. register must run before any send helper is used. It assigns discriminators in call
 * order, so client and server must register identically to agree on ids. The send helpers wrap the
 * channel and silently drop a null packet or player instead of throwing.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network;

import java.util.Optional;

import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaDetectorCommandC2SPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaScanSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.EwStationCommandC2SPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.SignalLinkSnapshotS2CPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ElectronicWarfareNetwork {

    /**
     * Both connection predicates accept only this exact string, so a peer reporting any other
     * version, or none, is refused.
     */
    private static final String PROTOCOL_VERSION = "5";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhwarfare", "electronic_warfare"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Next discriminator, incremented once per registerMessage call, so the four packets get ids
     * 0, 1, 2 and 3 in the order they are registered.
     */
    private static int packetId;
    /**
     * Set before the registrations and checked under the class lock, so only the first call to
     * register does any work.
     */
    private static boolean registered;

    private ElectronicWarfareNetwork() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Order here fixes the wire ids: reordering or inserting a registration changes which
        // class each id decodes to on both sides.
        CHANNEL.registerMessage(
                packetId++,
                SignalLinkSnapshotS2CPacket.class,
                SignalLinkSnapshotS2CPacket::encode,
                SignalLinkSnapshotS2CPacket::decode,
                SignalLinkSnapshotS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                packetId++,
                EwStationCommandC2SPacket.class,
                EwStationCommandC2SPacket::encode,
                EwStationCommandC2SPacket::decode,
                EwStationCommandC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                packetId++,
                ChuykaScanSnapshotS2CPacket.class,
                ChuykaScanSnapshotS2CPacket::encode,
                ChuykaScanSnapshotS2CPacket::decode,
                ChuykaScanSnapshotS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                packetId++,
                ChuykaDetectorCommandC2SPacket.class,
                ChuykaDetectorCommandC2SPacket::encode,
                ChuykaDetectorCommandC2SPacket::decode,
                ChuykaDetectorCommandC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
    }

    public static void sendToServer(EwStationCommandC2SPacket packet) {
        if (packet != null) {
            CHANNEL.sendToServer(packet);
        }
    }

    public static void sendToServer(ChuykaDetectorCommandC2SPacket packet) {
        if (packet != null) {
            CHANNEL.sendToServer(packet);
        }
    }

    public static void sendToPlayer(ServerPlayer player, SignalLinkSnapshotS2CPacket packet) {
        if (player == null || packet == null) {
            return;
        }
        // PacketDistributor.PLAYER targets just this one connection; the supplier hands back the
        // player already checked above.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(ServerPlayer player, ChuykaScanSnapshotS2CPacket packet) {
        if (player == null || packet == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
