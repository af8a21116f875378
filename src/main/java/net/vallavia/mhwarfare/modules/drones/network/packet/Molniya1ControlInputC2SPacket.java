/*
 * Moves Molniya-1 control input (throttle, pitch, roll, yaw and a sequence number) from client to
 * server. handle passes a task to DroneContinuousControlMailbox, keyed by player and drone UUID,
 * with context::enqueueWork as its scheduler. applyLatestSnapshot later checks the guard, the open
 * menu, the drone and the signal, and consults jamming. It then passes the player and the clamped
 * axes to Molniya1Entity.acceptControlInputs.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Molniya1ControlInputC2SPacket(UUID droneUuid, float throttle, float pitch, float roll, float yaw,
                                             int sequence) {
    public static void encode(Molniya1ControlInputC2SPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.droneUuid);
        buf.writeFloat(packet.throttle);
        buf.writeFloat(packet.pitch);
        buf.writeFloat(packet.roll);
        buf.writeFloat(packet.yaw);
        buf.m_130130_(packet.sequence);
    }

    public static Molniya1ControlInputC2SPacket decode(FriendlyByteBuf buf) {
        return new Molniya1ControlInputC2SPacket(buf.m_130259_(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.m_130242_());
    }

    public static void handle(Molniya1ControlInputC2SPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // A null sender ends here before anything is queued, and the packet is still marked
            // handled.
            DroneContinuousControlMailbox.enqueueLatest(player, packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet), context::enqueueWork);
        }
        context.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(ServerPlayer player, Molniya1ControlInputC2SPacket packet) {
        if (player == null
                || !DroneControlPacketGuard.allow(player, packet.droneUuid)
                || !(player.f_36096_ instanceof Molniya1ControlMenu menu)
                || !packet.droneUuid.equals(menu.getDroneUUID())) return;

        Molniya1Entity drone = menu.getServerDrone();
        // Signal is judged by the menu's hasAuthoritativeControlSignal for this player, not by a
        // signal percentage as in the Mavic input handler.
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)
                || !menu.hasAuthoritativeControlSignal(player)) return;
        // A sequence number that jamming control refuses drops the inputs and triggers the
        // critical failsafe on the drone, with whatever controlJamming reports.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid));
            return;
        }

        // Throttle is clamped to 0..1, so a client value of -0.5 becomes 0. Pitch, roll and yaw
        // are clamped to -1..1.
        drone.acceptControlInputs(player, clamp(packet.throttle, 0.0F, 1.0F), clamp(packet.pitch, -1.0F, 1.0F),
                clamp(packet.roll, -1.0F, 1.0F), clamp(packet.yaw, -1.0F, 1.0F), packet.sequence);
    }

    /**
     * Non-finite input gives 0, which lies inside both ranges used above; any other value is held
     * between min and max, so clamp(2.5, 0, 1) gives 1.
     */
    private static float clamp(float value, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : 0.0F;
    }
}
