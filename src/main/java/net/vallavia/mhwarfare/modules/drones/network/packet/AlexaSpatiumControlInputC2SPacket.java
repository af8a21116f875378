/*
 * Carries one Alexa Spatium control snapshot from client to server: throttle, pitch, roll, yaw and
 * a sequence number. handle does not apply the snapshot itself. It gives
 * DroneContinuousControlMailbox a closure together with the context's work submitter, so the
 * mailbox schedules applyLatestSnapshot. That method checks the packet guard, the open control
 * menu, the drone's ownership, control signal and flight state, then asks the jamming control
 * whether to deliver. Delivered axes are clamped before they reach the drone, and encode and
 * decode must keep the same field order.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AlexaSpatiumControlInputC2SPacket(
        UUID droneUuid,
        float throttle,
        float pitch,
        float roll,
        float yaw,
        int sequence
) {

    /**
     * These six values in this order are the wire format; decode reads them back in the same
     * sequence, so reordering only one side shifts every later field.
     */
    public static void encode(AlexaSpatiumControlInputC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.writeFloat(packet.throttle);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeFloat(packet.yaw);
        buffer.m_130130_(packet.sequence);
    }

    public static AlexaSpatiumControlInputC2SPacket decode(FriendlyByteBuf buffer) {
        return new AlexaSpatiumControlInputC2SPacket(
                buffer.m_130259_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.m_130242_()
        );
    }

    /**
     * The sender is read here on the receiving thread and captured by the closure, so the check at
     * 63 sees the same player object when the work runs.
     */
    public static void handle(AlexaSpatiumControlInputC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        ServerPlayer player = context.getSender();

        // With no sender nothing is queued, but the packet is still marked handled below.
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
     * Every failed check returns silently and sends no reply, so a rejected snapshot simply has no
     * effect.
     */
    private static void applyLatestSnapshot(ServerPlayer player, AlexaSpatiumControlInputC2SPacket packet) {
        if (player == null || player.m_213877_() || !DroneControlPacketGuard.allow(player, packet.droneUuid)) {
            return;
        }

        // Only the drone bound to the menu the player has open can be steered; a UUID for any
        // other drone is ignored even if the player owns it.
        if (!(player.f_36096_ instanceof AlexaSpatiumControlMenu menu)) {
            return;
        }

        if (!packet.droneUuid.equals(menu.getDroneUUID())) {
            return;
        }

        AlexaSpatiumEntity drone = menu.getServerDrone();

        // Input passes only when the drone exists, belongs to the player, the menu reports an
        // authoritative control signal, and the drone is either flight-released or locked on the
        // jet catapult; with neither flag the sticks are ignored.
        if (
                drone == null
                        || drone.m_213877_()
                        || !drone.isOwnedBy(player)
                        || !menu.hasAuthoritativeControlSignal(player)
                        || !(drone.isFlightReleased() || drone.isJetCatapultLocked())
        ) {
            return;
        }

        // When jamming refuses delivery for this sequence, the snapshot is dropped and the
        // critical failsafe is applied instead, using the current jamming value for this player
        // and drone.
        if (!DroneJammingControl.shouldDeliver(player, packet.droneUuid, packet.sequence)) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone,
                    DroneJammingControl.controlJamming(player, packet.droneUuid)
            );
            return;
        }

        // Throttle is limited to 0..1 and the other axes to -1..1, so throttle 1.4 arrives as 1.0
        // and pitch -3 as -1.0.
        drone.acceptControlInputs(
                player,
                clamp(packet.throttle, 0.0F, 1.0F),
                clamp(packet.pitch, -1.0F, 1.0F),
                clamp(packet.roll, -1.0F, 1.0F),
                clamp(packet.yaw, -1.0F, 1.0F),
                packet.sequence
        );
    }

    /**
     * NaN and infinities become 0 rather than a bound, so a non-finite throttle means zero
     * throttle; finite values are clamped, e.g. clamp(-0.2, 0, 1) gives 0.
     */
    private static float clamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }

        return Math.max(minimum, Math.min(maximum, value));
    }
}
