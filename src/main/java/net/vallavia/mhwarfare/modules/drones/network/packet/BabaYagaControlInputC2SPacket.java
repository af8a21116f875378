/*
 * Carries one Baba Yaga control snapshot from client to server: vertical, forward, strafe, yaw and
 * a sequence number. As with the Alexa Spatium input, handle passes a closure and the context's
 * work submitter to DroneContinuousControlMailbox, and applyLatestSnapshot does the checks. Here
 * the gate is a signal percent above zero rather than an authoritative signal, and no
 * flight-release state is required. All four axes are clamped to -1..1 before being handed to the
 * drone.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BabaYagaControlInputC2SPacket(
        UUID droneUuid,
        float vertical,
        float forward,
        float strafe,
        float yaw,
        int sequence
) {

    /**
     * Field order is the wire format and must match decode exactly.
     */
    public static void encode(BabaYagaControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.vertical);
        buffer.writeFloat(packet.forward);
        buffer.writeFloat(packet.strafe);
        buffer.writeFloat(packet.yaw);
        buffer.m_130130_(packet.sequence);
    }

    public static BabaYagaControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new BabaYagaControlInputC2SPacket(
                buffer.m_130259_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.m_130242_()
        );
    }

    /**
     * A null sender queues nothing; the packet is marked handled either way.
     */
    public static void handle(
            BabaYagaControlInputC2SPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        ServerPlayer player = context.getSender();

        if (player != null) {
            DroneContinuousControlMailbox.enqueueLatest(
                    player,
                    packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet),
                    context::enqueueWork
            );
        }

        context.setPacketHandled(true);
    }

    /**
     * Each failed check returns silently without a reply to the client.
     */
    private static void applyLatestSnapshot(ServerPlayer player, BabaYagaControlInputC2SPacket packet) {
        if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) {
            return;
        }

        // The menu must be a Baba Yaga control menu bound to exactly this drone UUID.
        if (!(player.f_36096_ instanceof BabaYagaControlMenu menu)
                || !packet.droneUuid.equals(menu.getDroneUUID())) {
            return;
        }

        BabaYagaEntity drone = menu.getServerDrone();
        // Any signal percent of zero or below blocks input; 1 percent is already enough to steer.
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player) || menu.getSignalPercent() <= 0) {
            return;
        }

        // If jamming refuses this sequence, the snapshot is dropped and the critical failsafe is
        // applied with the current jamming value.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid)
            );
            return;
        }

        // Unlike the Alexa Spatium throttle, vertical may be negative, and the player is not
        // passed to the drone.
        drone.acceptControlInputs(
                safe(packet.vertical),
                safe(packet.forward),
                safe(packet.strafe),
                safe(packet.yaw),
                packet.sequence
        );
    }

    /**
     * Non-finite values become 0, finite ones are limited to -1..1, e.g. 2.5 becomes 1.0 and -0.3
     * stays -0.3.
     */
    private static float safe(float value) {
        return Float.isFinite(value) ? Math.max(-1.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
