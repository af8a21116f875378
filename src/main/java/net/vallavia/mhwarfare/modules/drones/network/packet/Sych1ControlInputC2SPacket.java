/*
 * Carries a pilot's pitch, roll, yaw and throttle for one Sych1 drone to the server. The network
 * handler does not apply the input itself; it passes a closure to DroneContinuousControlMailbox.
 * applyLatestSnapshot then runs a chain of checks: packet guard, open menu, owned drone, control
 * state, signal and jamming. Only after these does it clamp the axes and write them to
 * Sych1FlightPhysics.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Sych1ControlInputC2SPacket(UUID droneUuid, float pitch, float roll, float yaw, float throttle) {
    public static void encode(Sych1ControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.throttle);
    }

    public static Sych1ControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new Sych1ControlInputC2SPacket(
                buffer.m_130259_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(
            Sych1ControlInputC2SPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();

        if (player != null) {
            // Scheduling goes through the mailbox, keyed by player and drone UUID, with
            // enqueueWork as its executor, instead of queuing work directly.
            DroneContinuousControlMailbox.enqueueLatest(
                    player,
                    packet.droneUuid,
                    () -> applyLatestSnapshot(player, packet),
                    context::enqueueWork
            );
        }

        context.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(
            ServerPlayer player,
            Sych1ControlInputC2SPacket packet
    ) {
        if (player == null || !DroneControlPacketGuard.allow(player, packet.droneUuid)) {
            return;
        }

        // The packet's drone UUID must match the drone of the player's open DroneControlMenu, so
        // input cannot steer any other drone.
        if (!(player.f_36096_ instanceof DroneControlMenu menu)
                || !packet.droneUuid.equals(menu.getDroneUUID())) {
            return;
        }

        Sych1Entity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)) {
            return;
        }

        // Input is dropped when the drone state forbids direct control, when the menu signal is
        // zero or below, or when direct control is off.
        if (!drone.getDroneState().supportsDirectControl()
                || menu.getSignalStrength() <= 0
                || !Sych1FlightPhysics.isDirectControlEnabled(drone)) {
            return;
        }
        // Under jamming the input is discarded and the critical failsafe is triggered instead. The
        // game time is cast to int for the delivery check.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, (int) player.m_9236_().m_46467_())) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid)
            );
            return;
        }

        float pitch = safeClamp(packet.pitch);
        float roll = safeClamp(packet.roll);
        float yaw = safeClamp(packet.yaw);
        float throttle = safeClamp(packet.throttle);

        // An axis counts as manual input when its magnitude after clamping exceeds 0.01. For
        // example, a throttle of 0.005 alone leaves the autopilot engaged but is still written
        // below.
        boolean hasManualInput =
                Math.abs(pitch) > 0.01f
                        || Math.abs(roll) > 0.01f
                        || Math.abs(yaw) > 0.01f
                        || Math.abs(throttle) > 0.01f;

        if (hasManualInput) {
            // Human input aborts autonomous route following.
            Sych1RouteAutopilot.disengage(drone);
            Sych1FlightPhysics.setDirectControlEnabled(drone, true);
        }

        Sych1FlightPhysics.setControlInputs(drone, pitch, roll, yaw, throttle);
    }

    /**
     * NaN and infinities become 0. Other values are clamped to [-1, 1], so 1.7 becomes 1.0 and -3
     * becomes -1.0.
     */
    private static float safeClamp(float value) {
        if (!Float.isFinite(value)) return 0.0f;
        return Math.max(-1.0f, Math.min(1.0f, value));
    }
}
