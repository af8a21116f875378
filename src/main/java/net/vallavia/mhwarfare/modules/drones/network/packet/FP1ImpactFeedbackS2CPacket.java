/*
 * Sends a heavy FP1 impact's position and feedback strength from server to client. On the client
 * main thread it passes them to the client impact feedback manager. encode and decode must keep
 * the same field order: three doubles for x, y and z, then one float for strength.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.effects.FP1ImpactFeedbackManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Heavy FP1 impact near the player: origin and feedback strength.
 */
public final class FP1ImpactFeedbackS2CPacket {
    private final double x;
    private final double y;
    private final double z;
    private final float strength;

    public FP1ImpactFeedbackS2CPacket(double x, double y, double z, float strength) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.strength = strength;
    }

    /**
     * Writes 28 bytes: three 8-byte doubles and then a 4-byte float. Any change here must be made
     * in decode as well.
     */
    public static void encode(FP1ImpactFeedbackS2CPacket packet, FriendlyByteBuf buffer) { buffer.writeDouble(packet.x); buffer.writeDouble(packet.y); buffer.writeDouble(packet.z); buffer.writeFloat(packet.strength); }
    public static FP1ImpactFeedbackS2CPacket decode(FriendlyByteBuf buffer) { return new FP1ImpactFeedbackS2CPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat()); }
    public static void handle(FP1ImpactFeedbackS2CPacket packet, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> FP1ImpactFeedbackManager.accept(new Vec3(packet.x, packet.y, packet.z), packet.strength)); context.setPacketHandled(true); }
}
