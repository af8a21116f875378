/*
 * Carries a client's request to attach a drone, named by UUID, to the ground station at a block
 * position, and acts on it on the server. encode and decode keep the same field order: the UUID,
 * then the position. handle runs its checks on the server work queue in a fixed order. A sender
 * must exist, its open menu must be the GroundStationMenu for the same station, and the drone must
 * resolve and be owned by the sender. Any failure ends the work, with a red status message for the
 * last two.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationDroneListData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationConnectDroneC2SPacket(UUID droneUuid, BlockPos stationPos) {

	public static void encode(final GroundStationConnectDroneC2SPacket msg, final FriendlyByteBuf buf) {
		buf.m_130077_(msg.droneUuid);
		buf.m_130064_(msg.stationPos);
	}

	public static GroundStationConnectDroneC2SPacket decode(final FriendlyByteBuf buf) {
		return new GroundStationConnectDroneC2SPacket(buf.m_130259_(), buf.m_130135_());
	}

	public static void handle(final GroundStationConnectDroneC2SPacket msg,
			final Supplier<NetworkEvent.Context> ctxSupplier) {
		final NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			final ServerPlayer sender = ctx.getSender();
			if (sender == null)
				return;

			final AbstractContainerMenu containerMenu = sender.f_36096_;
			// Comparing the menu's station position to stationPos keeps a client from acting on a
			// station other than the one whose menu it has open.
			if (!(containerMenu instanceof GroundStationMenu menu) || !menu.getStationPos().equals(msg.stationPos))
				return;

			final Entity drone = DroneEntityResolver.find(sender.m_20194_(), msg.droneUuid);
			if (drone == null) {
				sender.m_5661_(
						Component.m_237115_("message.mhwarfare.ground_station.uuid_not_found")
								.m_130940_(ChatFormatting.RED),
						true);
				return;
			}

			if (!DroneEntityResolver.isOwnedBy(drone, sender)) {
				sender.m_5661_(
						Component.m_237115_("message.mhwarfare.remote.not_owner")
								.m_130940_(ChatFormatting.RED),
						true);
				return;
			}

			// The list is changed only after the ownership check, so the station never gains a
			// drone the sender does not own; unhide runs right after link for the same station and
			// drone pair.
			final GroundStationDroneListData droneList = GroundStationDroneListData.get(sender.m_284548_());
			droneList.link(msg.stationPos, msg.droneUuid);
			droneList.unhide(msg.stationPos, msg.droneUuid);

			sender.m_5661_(
					Component.m_237110_("message.mhwarfare.ground_station.uuid_connected", msg.droneUuid.toString())
							.m_130940_(ChatFormatting.GREEN),
					true);
			// Control opens last, after the green message, with the station position passed along.
			DroneControlAccess.open(sender, drone, msg.stationPos);
		});
		ctx.setPacketHandled(true);
	}
}
