/*
 * Carries a sparse terrain refresh for the tile at a dimension, center and step, without a map id.
 * handle passes the indices, colors and heights to GroundStationMapClientState.applyTerrainRefresh
 * on the client work queue. The wire layout matches the map patch packet without the id: header
 * fields, a sample count, then an index, a color and a height for each sample.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationMapRefreshPatchS2CPacket(String dimension, int centerX, int centerZ,
		int sampleStep, int width, int height, int[] indices, int[] colors, short[] heights) {

	public static final int MAX_SAMPLES = 640;

	/**
	 * A null dimension and null arrays are replaced with empty values, so encode and handle can
	 * read lengths without null checks.
	 */
	public GroundStationMapRefreshPatchS2CPacket {
		dimension = dimension == null ? "" : dimension;
		indices = indices == null ? new int[0] : indices;
		colors = colors == null ? new int[0] : colors;
		heights = heights == null ? new short[0] : heights;
	}

	public static void encode(GroundStationMapRefreshPatchS2CPacket msg, FriendlyByteBuf buf) {
		buf.m_130072_(msg.dimension, 128);
		buf.writeInt(msg.centerX);
		buf.writeInt(msg.centerZ);
		buf.m_130130_(msg.sampleStep);
		int safeWidth = Mth.m_14045_(msg.width, 0, 128);
		int safeHeight = Mth.m_14045_(msg.height, 0, 64);
		// As in the patch packet, the count is the least of the grid area, MAX_SAMPLES and the
		// three array lengths; a 10 by 10 grid with 640 entries in each array sends 100.
		int count = Math.min(safeWidth * safeHeight, Math.min(MAX_SAMPLES,
				Math.min(msg.indices.length, Math.min(msg.colors.length, msg.heights.length))));
		buf.m_130130_(safeWidth);
		buf.m_130130_(safeHeight);
		buf.m_130130_(count);
		for (int index = 0; index < count; index++) {
			buf.m_130130_(msg.indices[index]);
			buf.writeInt(msg.colors[index]);
			buf.writeShort(msg.heights[index]);
		}
	}

	public static GroundStationMapRefreshPatchS2CPacket decode(FriendlyByteBuf buf) {
		String dimension = buf.m_130136_(128);
		int centerX = buf.readInt();
		int centerZ = buf.readInt();
		int sampleStep = Mth.m_14045_(buf.m_130242_(), 1, 6);
		int width = Mth.m_14045_(buf.m_130242_(), 0, 128);
		int height = Mth.m_14045_(buf.m_130242_(), 0, 64);
		// The upper argument here is the smaller of MAX_SAMPLES and width * height, the same two
		// limits encode applies; for a 128 by 64 grid it is 640.
		int count = Mth.m_14045_(buf.m_130242_(), 0, Math.min(MAX_SAMPLES, width * height));
		int[] indices = new int[count];
		int[] colors = new int[count];
		short[] heights = new short[count];
		for (int index = 0; index < count; index++) {
			indices[index] = buf.m_130242_();
			colors[index] = buf.readInt();
			heights[index] = buf.readShort();
		}
		return new GroundStationMapRefreshPatchS2CPacket(dimension, centerX, centerZ,
				sampleStep, width, height, indices, colors, heights);
	}

	public static void handle(GroundStationMapRefreshPatchS2CPacket msg,
			Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> GroundStationMapClientState.applyTerrainRefresh(msg.dimension,
				msg.centerX, msg.centerZ, msg.sampleStep, msg.width, msg.height, msg.indices,
				msg.colors, msg.heights));
		context.setPacketHandled(true);
	}
}
