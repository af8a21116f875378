/*
 * Carries one frame of Mavic control input (vertical, forward, strafe and yaw axes plus a sequence
 * number) from client to server. handle does not queue the work itself. It hands
 * DroneContinuousControlMailbox a task keyed by player and drone UUID, together with
 * context::enqueueWork as the way to schedule it. When applyLatestSnapshot runs, it checks the
 * guard, the open menu, the drone, the signal and jamming, and then passes clamped axes to
 * MavicEntity.acceptControlInputs.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record MavicControlInputC2SPacket(UUID droneUuid, float vertical, float forward, float strafe, float yaw,
                                          int sequence) {

    public static void encode(MavicControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.vertical);
        buffer.writeFloat(packet.forward);
        buffer.writeFloat(packet.strafe);
        buffer.writeFloat(packet.yaw);
        buffer.m_130130_(packet.sequence);
    }

    public static MavicControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new MavicControlInputC2SPacket(buffer.m_130259_(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.m_130242_());
    }

    public static void handle(MavicControlInputC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is read on the network thread, so a packet with no sender is dropped before
        // anything is queued.
        ServerPlayer player = context.getSender();
        if (player != null) {
            // applyLatestSnapshot runs only when the mailbox schedules it through the
            // context::enqueueWork callback it is given.
            DroneContinuousControlMailbox.enqueueLatest(player, packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet), context::enqueueWork);
        }
        context.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(ServerPlayer player, MavicControlInputC2SPacket packet) {
        // player is checked for null again because it arrives as a parameter; each failed check
        // returns with no effect.
        if (player == null
                || !DroneControlPacketGuard.allow(player, packet.droneUuid)
                || !(player.f_36096_ instanceof MavicControlMenu menu)
                || !packet.droneUuid.equals(menu.getDroneUUID())) return;

        MavicEntity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)) return;
        // Inputs are dropped while there is no signal.
        if (menu.getSignalPercent() <= 0) return;
        // If DroneJammingControl refuses this sequence number, the inputs are thrown away. The
        // drone instead gets the critical failsafe, with whatever controlJamming reports for this
        // player and drone.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid));
            return;
        }

        // Each axis passes through safe, while the sequence number goes through unchanged.
        drone.acceptControlInputs(safe(packet.vertical), safe(packet.forward), safe(packet.strafe), safe(packet.yaw),
                packet.sequence);
    }

    /**
     * NaN and the infinities become 0, so bad input gives no movement. Finite values are clamped
     * to -1..1: for example, 1.7 becomes 1.0 and -0.3 stays -0.3.
     */
    private static float safe(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(-1.0F, Math.min(1.0F, value));
    }
}
