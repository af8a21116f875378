/*
 * Sends the server's per-drone fleet rows, each an int array, to a client and hands them to its
 * open GroundStationMenu. The wire form is containerId, a row count, then for each row its field
 * count followed by the fields. On write, both counts are capped with Math.min; on read they pass
 * through Mth.m_14045_ with the same limits, 120 rows and MAX_FIELDS_PER_DRONE fields.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/** Compact fleet roster snapshot for an already-open Ground Station menu. */
public record GroundStationFleetTelemetryS2CPacket(int containerId, List<int[]> rows) {

	private static final int MAX_FIELDS_PER_DRONE = 96;

	/**
	 * A null list becomes empty and any other list is copied, so later changes to the caller's
	 * list do not reach the packet.
	 */
	public GroundStationFleetTelemetryS2CPacket {
		rows = rows == null ? List.of() : List.copyOf(rows);
	}

	public static void encode(GroundStationFleetTelemetryS2CPacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.containerId);
		int count = Math.min(120, msg.rows.size());
		buf.m_130130_(count);
		for (int row = 0; row < count; row++) {
			int[] values = msg.rows.get(row);
			// A null row is written as zero fields and decodes as an empty array; a 200-field row
			// sends only its first 96.
			int fields = values == null ? 0 : Math.min(MAX_FIELDS_PER_DRONE, values.length);
			buf.m_130130_(fields);
			for (int field = 0; field < fields; field++)
				buf.m_130130_(values[field]);
		}
	}

	public static GroundStationFleetTelemetryS2CPacket decode(FriendlyByteBuf buf) {
		int containerId = buf.m_130242_();
		int count = Mth.m_14045_(buf.m_130242_(), 0, 120);
		List<int[]> rows = new ArrayList<>(count);
		for (int row = 0; row < count; row++) {
			int fields = Mth.m_14045_(buf.m_130242_(), 0, MAX_FIELDS_PER_DRONE);
			int[] values = new int[fields];
			for (int field = 0; field < fields; field++)
				values[field] = buf.m_130242_();
			rows.add(values);
		}
		return new GroundStationFleetTelemetryS2CPacket(containerId, List.copyOf(rows));
	}

	public static void handle(GroundStationFleetTelemetryS2CPacket msg,
			Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			Minecraft minecraft = Minecraft.m_91087_();
			if (minecraft.f_91074_ == null)
				return;
			AbstractContainerMenu active = minecraft.f_91074_.f_36096_;
			// Rows are applied only when the open menu is a GroundStationMenu whose f_38840_
			// equals containerId, so a snapshot meant for a menu that has since been replaced is
			// dropped.
			if (active instanceof GroundStationMenu menu && menu.f_38840_ == msg.containerId)
				menu.applyFleetTelemetry(msg.rows);
		});
		context.setPacketHandled(true);
	}
}
