/*
 * Carries a client's demand for map tiles of one station. It holds the map id, dimension, a demand
 * revision, a sample step and a list of tile centers, each flagged as required or not. The server
 * acts only when the sender has a GroundStationMenu open and both the dimension and the map id
 * match the values built from the sender's level and the menu's station. It then passes the demand
 * to GroundStationMapService.requestDemand.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapIdentity;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationMapService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationMapRequestC2SPacket(UUID mapId, String dimension,
		long demandRevision, int sampleStep, List<GroundStationMapRequestC2SPacket.Tile> tiles) {

	/**
	 * MAX_TILES is the number of tiles a packet keeps; MAX_WIRE_TILES is the larger count decode
	 * accepts before the constructor trims the list to MAX_TILES.
	 */
	public static final int MAX_TILES = 16;
	private static final int MAX_WIRE_TILES = 64;

	public GroundStationMapRequestC2SPacket {
		// A list longer than MAX_TILES keeps only its first 16 tiles, so a 40-tile list that is
		// decoded still reaches handleServer as 16.
		tiles = tiles == null ? List.of()
				: List.copyOf(tiles.subList(0, Math.min(MAX_TILES, tiles.size())));
	}

	public static void encode(GroundStationMapRequestC2SPacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.mapId);
		buf.m_130072_(msg.dimension, 128);
		// Negative revisions are written as 0, and decode applies the same floor to the value it
		// reads.
		buf.m_130103_(Math.max(0L, msg.demandRevision));
		buf.m_130130_(msg.sampleStep);
		buf.m_130130_(msg.tiles.size());
		for (Tile tile : msg.tiles) {
			buf.writeInt(tile.centerX);
			buf.writeInt(tile.centerZ);
			buf.writeBoolean(tile.required);
		}
	}

	public static GroundStationMapRequestC2SPacket decode(FriendlyByteBuf buf) {
		UUID mapId = buf.m_130259_();
		String dimension = buf.m_130136_(128);
		long demandRevision = Math.max(0L, buf.m_130258_());
		int sampleStep = buf.m_130242_();
		int count = buf.m_130242_();
		// A count outside 0 to 64 fails decoding with an exception before any list is allocated or
		// any tile is read.
		if (count < 0 || count > MAX_WIRE_TILES)
			throw new IllegalArgumentException("Invalid Ground Station map demand size: " + count);
		List<Tile> tiles = new ArrayList<>(count);
		for (int index = 0; index < count; index++)
			tiles.add(new Tile(buf.readInt(), buf.readInt(), buf.readBoolean()));
		return new GroundStationMapRequestC2SPacket(mapId, dimension, demandRevision,
				sampleStep, tiles);
	}

	public static void handle(GroundStationMapRequestC2SPacket msg,
			Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> handleServer(msg, context.getSender()));
		context.setPacketHandled(true);
	}

	private static void handleServer(GroundStationMapRequestC2SPacket msg, ServerPlayer player) {
		if (player == null || !(player.f_36096_ instanceof GroundStationMenu menu))
			return;
		String stationDimension = player.m_9236_().m_46472_().m_135782_().toString();
		UUID expected = GroundStationMapIdentity.stationId(stationDimension,
				menu.getStationPos());
		// The map id must equal the one built by GroundStationMapIdentity.stationId from the
		// player's own dimension and station position, so a request naming another station or
		// dimension is ignored.
		if (!stationDimension.equals(msg.dimension) || !expected.equals(msg.mapId))
			return;
		GroundStationMapService.requestDemand(player, menu.getStationPos(),
				msg.demandRevision, msg.sampleStep, msg.tiles);
	}

	public record Tile(int centerX, int centerZ, boolean required) {
	}
}
