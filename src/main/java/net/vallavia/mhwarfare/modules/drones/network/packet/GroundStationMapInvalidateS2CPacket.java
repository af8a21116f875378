/*
 * Tells a client that map tiles in one dimension are stale, naming each tile by center and sample
 * step. handle calls GroundStationMapClientState.invalidateTile for each tile on the client work
 * queue. The wire form is the dimension, a tile count, then two ints and the step for each tile.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationMapInvalidateS2CPacket(String dimension,
		List<GroundStationMapInvalidateS2CPacket.Tile> tiles) {

	public static final int MAX_TILES = 256;

	/**
	 * A null dimension becomes the empty string and a null tile list becomes empty; any other list
	 * is copied.
	 */
	public GroundStationMapInvalidateS2CPacket {
		dimension = dimension == null ? "" : dimension;
		tiles = tiles == null ? List.of() : List.copyOf(tiles);
	}

	public static void encode(GroundStationMapInvalidateS2CPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.dimension, 128);
		// Only the first MAX_TILES tiles are written, so a list of 300 sends 256 and the last 44
		// are not sent.
		int count = Math.min(MAX_TILES, msg.tiles.size());
		buf.m_130130_(count);
		for (int index = 0; index < count; index++) {
			Tile tile = msg.tiles.get(index);
			buf.writeInt(tile.centerX());
			buf.writeInt(tile.centerZ());
			buf.m_130130_(tile.sampleStep());
		}
	}

	public static GroundStationMapInvalidateS2CPacket decode(FriendlyByteBuf buf) {
		String dimension = buf.m_130136_(128);
		int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_TILES);
		List<Tile> tiles = new ArrayList<>(count);
		for (int index = 0; index < count; index++)
			tiles.add(new Tile(buf.readInt(), buf.readInt(),
					Mth.m_14045_(buf.m_130242_(), 1, 6)));
		return new GroundStationMapInvalidateS2CPacket(dimension, List.copyOf(tiles));
	}

	public static void handle(GroundStationMapInvalidateS2CPacket msg,
			Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> {
			for (Tile tile : msg.tiles)
				GroundStationMapClientState.invalidateTile(msg.dimension, tile.centerX(),
						tile.centerZ(), tile.sampleStep());
		});
		context.setPacketHandled(true);
	}

	public record Tile(int centerX, int centerZ, int sampleStep) {
	}
}
