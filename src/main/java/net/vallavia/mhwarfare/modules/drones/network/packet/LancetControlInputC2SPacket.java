/*
 * Sends the Lancet pilot's throttle, pitch, roll and yaw with a sequence number from client to
 * server. Packets are not queued one by one: handle gives DroneContinuousControlMailbox a task
 * keyed by player and drone id along with context::enqueueWork, so a newer input can take the
 * place of an older one. applyLatestSnapshot checks the packet guard, the open LancetControlMenu,
 * the drone id, ownership, the control signal and jamming, and then clamps the axes into
 * acceptControlInputs.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Continuous latest-only control input for Lancet suicide drone. */
public record LancetControlInputC2SPacket(UUID droneUuid, float throttle, float pitch, float roll, float yaw,
                                          int sequence) {
    public static void encode(LancetControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.throttle);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yaw);
        buffer.m_130130_(packet.sequence);
    }

    public static LancetControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new LancetControlInputC2SPacket(buffer.m_130259_(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_());
    }

    public static void handle(LancetControlInputC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read before queuing because the mailbox key includes the player; a packet
        // without a sender is still marked handled.
        ServerPlayer player = context.getSender();
        if (player != null) {
            DroneContinuousControlMailbox.enqueueLatest(player, packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet), context::enqueueWork);
        }
        context.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(ServerPlayer player, LancetControlInputC2SPacket packet) {
        // Checks are made when the latest snapshot runs, not on arrival, so they reflect the menu
        // and drone state at that moment.
        if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) return;
        if (!(player.f_36096_ instanceof LancetControlMenu menu)) return;
        if (!packet.droneUuid.equals(menu.getDroneUUID())) return;
        LancetEntity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)
                || !menu.hasAuthoritativeControlSignal(player)) return;
        // If the jamming check refuses this sequence, the drone's critical failsafe is applied
        // with the player's jamming state and no input is delivered.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone, DroneJammingControl.controlJamming(player, packet.droneUuid));
            return;
        }
        // Throttle is limited to 0..1 and pitch, roll and yaw to -1..1; the sequence is forwarded
        // unchanged.
        drone.acceptControlInputs(player,
                clamp(packet.throttle, 0.0F, 1.0F),
                clamp(packet.pitch, -1.0F, 1.0F),
                clamp(packet.roll, -1.0F, 1.0F),
                clamp(packet.yaw, -1.0F, 1.0F),
                packet.sequence);
    }

    /**
     * NaN or infinite values map to 0 instead of to a bound; for example, a roll of -3 becomes -1
     * and an infinite yaw becomes 0.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0.0F;
    }
}
