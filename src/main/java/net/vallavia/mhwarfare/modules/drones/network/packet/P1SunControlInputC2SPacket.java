/*
 * Carries one frame of P1-Sun flight input from client to server: throttle, pitch, roll, yaw and a
 * sequence number. handle does not apply the input directly. It gives
 * DroneContinuousControlMailbox a task keyed by player and drone UUID, with ctx::enqueueWork as
 * the scheduler. That task, applyLatestSnapshot, runs permission, menu, ownership, signal and
 * jamming checks, then clamps each axis and feeds it to the drone.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneContinuousControlMailbox;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record P1SunControlInputC2SPacket(
        UUID droneUuid,
        float throttle,
        float pitch,
        float roll,
        float yaw,
        int sequence
) {
    public static void encode(P1SunControlInputC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.droneUuid);
        buf.writeFloat(msg.throttle);
        buf.writeFloat(msg.pitch);
        buf.writeFloat(msg.roll);
        buf.writeFloat(msg.yaw);
        buf.m_130130_(msg.sequence);
    }

    /**
     * Arguments are evaluated left to right, so this order must match encode exactly: UUID, four
     * floats, then the m_130242_ sequence.
     */
    public static P1SunControlInputC2SPacket decode(FriendlyByteBuf buf) {
        return new P1SunControlInputC2SPacket(
                buf.m_130259_(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.m_130242_()
        );
    }

    public static void handle(P1SunControlInputC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The sender is read here on the network thread, because the mailbox is keyed by player
        // before any work is queued.
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            DroneContinuousControlMailbox.enqueueLatest(
                    player,
                    msg.droneUuid,
                    () -> applyLatestSnapshot(player, msg),
                    ctx::enqueueWork
            );
        }
        ctx.setPacketHandled(true);
    }

    private static void applyLatestSnapshot(ServerPlayer player, P1SunControlInputC2SPacket msg) {
        // Any failing check in this chain drops the input silently, with no reply to the client.
        if (player == null || !DroneControlPacketGuard.allow(player, msg.droneUuid)) {
            return;
        }

        if (!(player.f_36096_ instanceof P1SunControlMenu menu)) {
            return;
        }

        // Ties the input to the menu the player has open, so a packet naming another drone UUID is
        // ignored.
        if (!msg.droneUuid.equals(menu.getDroneUUID())) {
            return;
        }

        P1SunEntity drone = menu.getServerDrone();
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player) || menu.getSignalPercent() <= 0) {
            return;
        }
        // When jamming blocks delivery, the input is discarded and the drone gets the critical
        // failsafe instead, using the value from controlJamming for this player and drone.
        if (!DroneJammingControl.shouldDeliver(
                player,
                msg.droneUuid,
                msg.sequence
        )) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone,
                    DroneJammingControl.controlJamming(player, msg.droneUuid));
            return;
        }

        // Throttle is clamped to 0..1 and the three attitude axes to -1..1, so a throttle of -0.2
        // arrives as 0.
        drone.acceptControlInputs(
                player,
                safeClamp(msg.throttle, 0.0F, 1.0F),
                safeClamp(msg.pitch, -1.0F, 1.0F),
                safeClamp(msg.roll, -1.0F, 1.0F),
                safeClamp(msg.yaw, -1.0F, 1.0F),
                msg.sequence
        );
    }

    /**
     * Non-finite input becomes 0 rather than a bound, and anything else is clamped. For example,
     * 1.7 gives 1.0, -3 gives -1.0 and NaN gives 0.
     */
    private static float safeClamp(float value, float min, float max) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(min, Math.min(max, value));
    }
}
