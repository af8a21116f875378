/*
 * Carries a sparse update to one map tile, where each sample is a grid index with a color and a
 * height, at most MAX_SAMPLES per packet. The header matches the full map data packet without the
 * completion flag, and each sample has an index added. On the client, applyPatch finds the tile
 * with the same id, dimension, center and step and writes the samples into its arrays or into
 * fresh ones. It stores a new snapshot only when the arrays it wrote are not the existing ones.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationMapPatchS2CPacket(UUID mapId, String dimension, int centerX, int centerZ,
		int sampleStep, int width, int height, int[] indices, int[] colors, short[] heights) {

	public static final int MAX_SAMPLES = 640;

	public static void encode(GroundStationMapPatchS2CPacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.mapId);
		buf.m_130072_(msg.dimension, 128);
		buf.writeInt(msg.centerX);
		buf.writeInt(msg.centerZ);
		buf.m_130130_(msg.sampleStep);
		int safeWidth = Mth.m_14045_(msg.width, 0, 128);
		int safeHeight = Mth.m_14045_(msg.height, 0, 64);
		// count is the least of the grid area, MAX_SAMPLES and the three array lengths; with a 128
		// by 64 grid and 1000 entries in each array, 640 samples are sent.
		int count = Math.min(safeWidth * safeHeight,
				Math.min(MAX_SAMPLES, Math.min(msg.indices.length,
						Math.min(msg.colors.length, msg.heights.length))));
		buf.m_130130_(safeWidth);
		buf.m_130130_(safeHeight);
		buf.m_130130_(count);
		for (int index = 0; index < count; index++) {
			buf.m_130130_(msg.indices[index]);
			buf.writeInt(msg.colors[index]);
			buf.writeShort(msg.heights[index]);
		}
	}

	public static GroundStationMapPatchS2CPacket decode(FriendlyByteBuf buf) {
		UUID mapId = buf.m_130259_();
		String dimension = buf.m_130136_(128);
		int centerX = buf.readInt();
		int centerZ = buf.readInt();
		int sampleStep = Mth.m_14045_(buf.m_130242_(), 1, 6);
		int width = Mth.m_14045_(buf.m_130242_(), 0, 128);
		int height = Mth.m_14045_(buf.m_130242_(), 0, 64);
		int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_SAMPLES);
		int[] indices = new int[count];
		int[] colors = new int[count];
		short[] heights = new short[count];
		for (int index = 0; index < count; index++) {
			indices[index] = buf.m_130242_();
			colors[index] = buf.readInt();
			heights[index] = buf.readShort();
		}
		return new GroundStationMapPatchS2CPacket(mapId, dimension, centerX, centerZ,
				sampleStep, width, height, indices, colors, heights);
	}

	public static void handle(GroundStationMapPatchS2CPacket msg,
			Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> applyPatch(msg));
		context.setPacketHandled(true);
	}

	private static void applyPatch(GroundStationMapPatchS2CPacket msg) {
		int width = msg.width;
		int height = msg.height;
		int sampleCount = width * height;
		// A grid whose width times height is zero or negative has nothing to patch.
		if (sampleCount <= 0)
			return;

		GroundStationMapClientState.MapSnapshot existing = GroundStationMapClientState.getExact(
				msg.mapId, msg.dimension, msg.centerX, msg.centerZ, msg.sampleStep);
		// A tile already marked complete is left untouched, so a patch never writes over full tile
		// data.
		if (existing != null && existing.complete())
			return;

		int[] colors;
		short[] heights;
		// The existing arrays are written in place only when the grid size matches and both arrays
		// cover every sample; otherwise fresh arrays are made.
		if (existing != null && existing.width() == width && existing.height() == height
				&& existing.colors().length >= sampleCount
				&& existing.heights().length >= sampleCount) {
			colors = existing.colors();
			heights = existing.heights();
		} else {
			colors = new int[sampleCount];
			heights = new short[sampleCount];
			// Fresh arrays hold -1 as the color and Short.MIN_VALUE as the height for every sample
			// the patch does not cover; for a 4 by 2 grid, all 8 entries start that way before the
			// patch fills its indices.
			Arrays.fill(colors, -1);
			Arrays.fill(heights, Short.MIN_VALUE);
		}

		int count = Math.min(msg.indices.length,
				Math.min(msg.colors.length, msg.heights.length));
		for (int i = 0; i < count; i++) {
			int index = msg.indices[i];
			// Indices outside the grid are skipped rather than failing the whole patch; in the
			// 8-sample grid, index 9 or -1 is dropped while index 3 is written.
			if (index < 0 || index >= sampleCount)
				continue;
			colors[index] = msg.colors[i];
			heights[index] = msg.heights[i];
		}

		// When the existing arrays were written in place, markContentChanged is the only signal of
		// the change, because the check below then finds the same arrays and skips apply.
		if (existing != null)
			GroundStationMapClientState.markContentChanged(existing);
		// A new snapshot, with complete set to false, is stored when there was none or when fresh
		// arrays were made.
		if (existing == null || existing.width() != width || existing.height() != height
				|| existing.colors() != colors || existing.heights() != heights)
			GroundStationMapClientState.apply(msg.mapId,
					new GroundStationMapClientState.MapSnapshot(msg.dimension, msg.centerX,
							msg.centerZ, msg.sampleStep, width, height, colors, heights,
							false));
	}
}
