/*
 * Sends the Hornet pilot's throttle, pitch, roll and yaw with a sequence number from client to
 * server. handle does not queue every packet: it gives DroneContinuousControlMailbox a task keyed
 * by player and drone id together with context::enqueueWork, so only the latest input is meant to
 * reach the server thread. applyLatestSnapshot then checks the packet guard, the open
 * HornetControlMenu, the drone id, ownership, the control signal and jamming before it clamps the
 * axes into acceptControlInputs.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Latest-only continuous control input for the Hornet drone.
 */
public record HornetControlInputC2SPacket(UUID droneUuid, float throttle, float pitch, float roll, float yaw,
                                          int sequence) {
    public static void encode(HornetControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.throttle);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yaw);
        buffer.m_130130_(packet.sequence);
    }

    public static HornetControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new HornetControlInputC2SPacket(buffer.m_130259_(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_());
    }

    public static void handle(HornetControlInputC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read on the receiving thread here, before any work is queued, because the
        // mailbox needs it as part of the key.
        ServerPlayer player = context.getSender();
        if (player != null) {
            DroneContinuousControlMailbox.enqueueLatest(player, packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet), context::enqueueWork);
        }
        context.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(ServerPlayer player, HornetControlInputC2SPacket packet) {
        // Every check is repeated when the snapshot runs, since the menu, ownership or signal may
        // have changed after the packet arrived.
        if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) return;
        if (!(player.f_36096_ instanceof HornetControlMenu menu)) return;
        if (!packet.droneUuid.equals(menu.getDroneUUID())) return;
        HornetEntity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)
                || !menu.hasAuthoritativeControlSignal(player)) return;
        // If the jamming check refuses this sequence, the critical failsafe runs instead of the
        // input being applied.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone, DroneJammingControl.controlJamming(player, packet.droneUuid));
            return;
        }

        // Throttle is held to 0..1 and the other axes to -1..1; the sequence is passed on
        // unchanged.
        drone.acceptControlInputs(player,
                clamp(packet.throttle, 0.0F, 1.0F),
                clamp(packet.pitch, -1.0F, 1.0F),
                clamp(packet.roll, -1.0F, 1.0F),
                clamp(packet.yaw, -1.0F, 1.0F),
                packet.sequence);
    }

    /**
     * Non-finite input becomes 0 rather than a bound: a NaN throttle gives 0, while a pitch of 2.5
     * gives 1.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0.0F;
    }
}
