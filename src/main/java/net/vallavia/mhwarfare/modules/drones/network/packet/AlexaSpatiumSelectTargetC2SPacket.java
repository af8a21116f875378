/*
 * Asks the server to make a chosen entity the Alexa Spatium drone's target. The handler queues
 * server-thread work that re-reads the sender and requires the open control menu to match the
 * drone and report an authoritative control signal. The drone must belong to the player, and the
 * target UUID is resolved through the drone's ServerLevel. AlexaSpatiumTargetingSystem.canSelect
 * has the final say before selectTarget runs. Unlike the control input packets, no mailbox is
 * used, so each selection is queued on its own.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumTargetingSystem;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record AlexaSpatiumSelectTargetC2SPacket(UUID droneUuid, UUID targetUuid) {

    /**
     * The drone UUID goes first and the target second; decode reads them in the same order, and
     * swapping them would make the server look up the drone as the target.
     */
    public static void encode(AlexaSpatiumSelectTargetC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        buffer.m_130077_(packet.targetUuid);
    }

    public static AlexaSpatiumSelectTargetC2SPacket decode(FriendlyByteBuf buffer) {
        return new AlexaSpatiumSelectTargetC2SPacket(buffer.m_130259_(), buffer.m_130259_());
    }

    public static void handle(AlexaSpatiumSelectTargetC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            if (player == null) {
                return;
            }

            AbstractContainerMenu containerMenu = player.f_36096_;
            if (!(containerMenu instanceof AlexaSpatiumControlMenu menu)) {
                return;
            }

            // Both the menu's drone match and its authoritative signal are required before the
            // entity is even looked up.
            if (!packet.droneUuid.equals(menu.getDroneUUID()) || !menu.hasAuthoritativeControlSignal(player)) {
                return;
            }

            AlexaSpatiumEntity drone = menu.getServerDrone();
            if (drone == null || !drone.isOwnedBy(player)) {
                return;
            }

            // The lookup uses the Level obtained from the drone; anything that is not a
            // ServerLevel drops the request.
            Level level = drone.m_9236_();
            if (!(level instanceof ServerLevel serverLevel)) {
                return;
            }

            // The looked-up target goes to canSelect without a null check here, so whether a
            // missing entity is rejected is decided in canSelect.
            Entity target = serverLevel.m_8791_(packet.targetUuid);
            if (!AlexaSpatiumTargetingSystem.canSelect(player, drone, target)) {
                return;
            }

            drone.selectTarget(target);
        });

        context.setPacketHandled(true);
    }
}
