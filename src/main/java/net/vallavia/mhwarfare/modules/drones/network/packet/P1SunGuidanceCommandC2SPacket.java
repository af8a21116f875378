/*
 * Lets the controlling client switch P1-Sun guidance on or off, optionally naming a target at the
 * same time. The packet holds a drone UUID, an enable flag and a nullable target UUID sent after a
 * presence boolean. On the server thread the sender's f_36096_ must be a P1SunControlMenu for this
 * drone, and the drone must exist, be owned by the sender and have signal above zero. The handler
 * then either disables guidance, or selects the target and enables guidance if the targeting and
 * guidance systems allow.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunGuidanceSystem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunTargetingSystem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record P1SunGuidanceCommandC2SPacket(UUID droneUuid, boolean enable, UUID targetUuid) {
    public static void encode(P1SunGuidanceCommandC2SPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.droneUuid);
        buffer.writeBoolean(message.enable);
        // The flag lets a null target travel, and decode reads it to know whether a UUID follows.
        buffer.writeBoolean(message.targetUuid != null);
        if (message.targetUuid != null) {
            buffer.m_130077_(message.targetUuid);
        }
    }

    public static P1SunGuidanceCommandC2SPacket decode(FriendlyByteBuf buffer) {
        UUID droneUuid = buffer.m_130259_();
        boolean enable = buffer.readBoolean();
        UUID targetUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new P1SunGuidanceCommandC2SPacket(droneUuid, enable, targetUuid);
    }

    public static void handle(P1SunGuidanceCommandC2SPacket message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || !(player.f_36096_ instanceof P1SunControlMenu menu)) {
                return;
            }
            if (!message.droneUuid.equals(menu.getDroneUUID())) {
                return;
            }
            P1SunEntity drone = menu.getServerDrone();
            if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player) || menu.getSignalPercent() <= 0) {
                return;
            }
            // Disabling returns before any target lookup, so a target UUID sent with enable false
            // is ignored.
            if (!message.enable) {
                drone.setGuidanceActive(false);
                return;
            }
            if (message.targetUuid != null) {
                Level level = drone.m_9236_();
                if (level instanceof ServerLevel serverLevel) {
                    // For an unknown UUID, whatever m_8791_ returns is handed to canSelect, which
                    // decides whether it is usable.
                    Entity requestedTarget = serverLevel.m_8791_(message.targetUuid);
                    if (P1SunTargetingSystem.canSelect(player, drone, requestedTarget)) {
                        drone.selectTarget(requestedTarget);
                    }
                }
            }
            // This is checked whether or not a new target was accepted, so guidance can still
            // start after a rejected selection. If canEngage fails, the request changes nothing
            // further.
            if (P1SunGuidanceSystem.canEngage(drone)) {
                drone.setGuidanceActive(true);
            }
        });
        ctx.setPacketHandled(true);
    }
}
