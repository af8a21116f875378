/*
 * Asks the server to switch a drone's video sensor mode. The mode goes through
 * DroneVideoSensorState.clamp on both encode and decode, so it is normalised before it is sent and
 * again when it is read. On the server thread, apply finds the drone anywhere on the server,
 * checks that it exists and is owned by the player, then dispatches on its type. For each of the
 * two supported types, the matching control menu for that UUID must be open and the mode must be
 * allowed for the drone's frame stack. Drones of any other type are left unchanged.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.camera.DroneVideoSensorState;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record DroneVideoSensorModeC2SPacket(UUID droneUuid, int mode) {
    public static void encode(DroneVideoSensorModeC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneUuid);
        // Clamping here and again on decode means the server never relies on the client having
        // clamped.
        buffer.m_130130_(DroneVideoSensorState.clamp(packet.mode));
    }

    public static DroneVideoSensorModeC2SPacket decode(FriendlyByteBuf buffer) {
        return new DroneVideoSensorModeC2SPacket(buffer.m_130259_(), DroneVideoSensorState.clamp(buffer.m_130242_()));
    }

    public static void handle(DroneVideoSensorModeC2SPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is captured before queueing; apply then treats a null sender as a no-op.
        ServerPlayer player = context.getSender();

        context.enqueueWork(() -> apply(player, packet));
        context.setPacketHandled(true);
    }

    private static void apply(ServerPlayer player, DroneVideoSensorModeC2SPacket packet) {
        if (player == null || packet == null || packet.droneUuid == null) {
            return;
        }

        Entity entity = DroneEntityResolver.find(player.m_20194_(), packet.droneUuid);
        if (entity == null || entity.m_213877_() || !DroneEntityResolver.isOwnedBy(entity, player)) {
            return;
        }

        // A Wild Hornets drone accepts the mode only from its own open control menu and only if
        // its frame stack allows it.
        if (entity instanceof WildHornetsEntity drone) {
            if (!(player.f_36096_ instanceof WildHornetsControlMenu menu)
                    || !packet.droneUuid.equals(menu.getDroneUUID())
                    || !DroneVideoSensorState.isAllowedForWildHornets(drone.getFrameStack(), packet.mode)) {
                return;
            }

            drone.setVideoSensorMode(packet.mode);
            return;
        }

        // Same rule for Molniya-1 with its own menu and allowance check; an entity of neither type
        // falls through with no change.
        if (entity instanceof Molniya1Entity drone) {
            if (!(player.f_36096_ instanceof Molniya1ControlMenu menu)
                    || !packet.droneUuid.equals(menu.getDroneUUID())
                    || !DroneVideoSensorState.isAllowedForMolniya(drone.getFrameStack(), packet.mode)) {
                return;
            }

            drone.setVideoSensorMode(packet.mode);
        }
    }
}
