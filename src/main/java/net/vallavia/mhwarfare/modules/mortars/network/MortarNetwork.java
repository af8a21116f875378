/*
 * Sets up the mortar channel and registers the two GUI packet types, for the client-to-server
 * direction only. register must run before either sendToServer overload is used, and repeat calls
 * do nothing. Each send overload passes its packet straight to the channel.
 */
package net.vallavia.mhwarfare.modules.mortars.network;

import java.util.Optional;

import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarControlC2SPacket;
import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarSetElevationC2SPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network registration for the client-to-server packets of the mortar operator GUI.
 */
public final class MortarNetwork {

    /**
     * Each peer accepts the channel only when the other side's version string equals this value
     * exactly, so changing it separates old peers from new ones.
     */
    public static final String PROTOCOL = "4";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhwarfare", "mortars"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * Stops the packets being registered twice; it is read and set only inside the synchronized
     * register.
     */
    private static boolean registered;

    private MortarNetwork() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators 0 and 1 identify the packets on the wire, so each must keep its number on
        // both peers.
        CHANNEL.registerMessage(0, MortarControlC2SPacket.class,
                MortarControlC2SPacket::encode,
                MortarControlC2SPacket::decode,
                MortarControlC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, MortarSetElevationC2SPacket.class,
                MortarSetElevationC2SPacket::encode,
                MortarSetElevationC2SPacket::decode,
                MortarSetElevationC2SPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void sendToServer(MortarControlC2SPacket packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void sendToServer(MortarSetElevationC2SPacket packet) {
        CHANNEL.sendToServer(packet);
    }
}
