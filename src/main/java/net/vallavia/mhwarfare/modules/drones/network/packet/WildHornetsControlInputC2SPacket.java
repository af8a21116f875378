/*
 * Carries one frame of continuous stick input (throttle, pitch, roll, yaw plus a sequence number)
 * from the client to the server for a Wild Hornets drone. encode and decode write and read the
 * same six values in the same fixed order. handle does not apply the input straight away. It hands
 * DroneContinuousControlMailbox a closure keyed by player and drone UUID, with
 * context::enqueueWork as the scheduler. When that closure runs, applyLatestSnapshot checks the
 * guard, the open menu, ownership, signal and jamming before clamping the values into the drone.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WildHornetsControlInputC2SPacket(UUID droneUuid,
                                               float throttle,
                                               float pitch,
                                               float roll,
                                               float yaw,
                                               int sequence) {

    /**
     * The write order here must match the read order in decode exactly; adding or reordering a
     * field means changing both methods together.
     */
    public static void encode(WildHornetsControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.throttle);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yaw);
        // The sequence uses the buffer's own int writer, so decode must read it with the matching
        // m_130242_ rather than a plain readInt.
        buffer.m_130130_(packet.sequence);
    }

    public static WildHornetsControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new WildHornetsControlInputC2SPacket(
                buffer.m_130259_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.m_130242_());
    }

    /**
     * The packet is marked handled even when there is no sender, so a packet without a player is
     * consumed silently instead of being left unhandled.
     */
    public static void handle(WildHornetsControlInputC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            DroneContinuousControlMailbox.enqueueLatest(
                    player,
                    packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet),
                    context::enqueueWork);
        }
        context.setPacketHandled(true);
    }

    /**
     * Each check returns silently, so a stale, foreign or out-of-range packet is simply dropped.
     * The UUID must still match the drone of the menu the player has open, so a packet for a drone
     * the player stopped controlling has no effect.
     */
    private static void applyLatestSnapshot(ServerPlayer player, WildHornetsControlInputC2SPacket packet) {
        if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) {
            return;
        }
        if (!(player.f_36096_ instanceof WildHornetsControlMenu menu)) {
            return;
        }
        if (!packet.droneUuid.equals(menu.getDroneUUID())) {
            return;
        }
        WildHornetsEntity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player) || menu.getSignalPercent() <= 0) {
            return;
        }
        // When jamming blocks delivery, the received inputs are discarded and the critical
        // failsafe is applied to the drone instead, using the jamming level for this player and
        // drone.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid));
            return;
        }
        drone.acceptControlInputs(
                safeClamp(packet.throttle, 0.0F, 1.0F),
                safeClamp(packet.pitch, -1.0F, 1.0F),
                safeClamp(packet.roll, -1.0F, 1.0F),
                safeClamp(packet.yaw, -1.0F, 1.0F),
                packet.sequence);
    }

    /**
     * Non-finite input is turned into 0 before clamping because Math.max and Math.min would pass a
     * NaN straight through. For example, throttle 1.7 becomes 1.0, pitch -3 becomes -1, and an
     * infinite yaw becomes 0.
     */
    private static float safeClamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
