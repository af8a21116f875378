/*
 * Asks the server to point a P1-Sun drone at a given entity, and both UUIDs are always sent. On
 * the server thread the sender's f_36096_ must be a P1SunControlMenu for the same drone. The drone
 * must exist, be owned by the sender, have signal above zero and sit in a ServerLevel. The handler
 * then resolves the target by UUID and selects it only if P1SunTargetingSystem.canSelect agrees.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunTargetingSystem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record P1SunSelectTargetC2SPacket(UUID droneUuid, UUID targetUuid) {

    public static void encode(P1SunSelectTargetC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.droneUuid);
        buf.m_130077_(msg.targetUuid);
    }

    public static P1SunSelectTargetC2SPacket decode(FriendlyByteBuf buf) {
        return new P1SunSelectTargetC2SPacket(
                buf.m_130259_(),
                buf.m_130259_()
        );
    }

    public static void handle(P1SunSelectTargetC2SPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();

        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            if (!(player.f_36096_ instanceof P1SunControlMenu menu)) {
                return;
            }

            // A packet naming a drone other than the one in the open menu is dropped.
            if (!msg.droneUuid.equals(menu.getDroneUUID())) {
                return;
            }

            P1SunEntity drone = menu.getServerDrone();
            if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player) || menu.getSignalPercent() <= 0) {
                return;
            }

            Level level = drone.m_9236_();
            if (!(level instanceof ServerLevel serverLevel)) {
                return;
            }

            // The entity is looked up in the drone's level, and the result may be absent, which
            // canSelect then judges.
            Entity target = serverLevel.m_8791_(msg.targetUuid);
            if (P1SunTargetingSystem.canSelect(player, drone, target)) {
                drone.selectTarget(target);
            }
        });

        ctx.setPacketHandled(true);
    }
}
