/*
 * Carries one whole map tile from server to client: its id, dimension, center, sample step, grid
 * size, a completion flag, and one color and one height per sample. After the header, samples are
 * written as interleaved int and short pairs. decode reads them back in the same order, and handle
 * passes them as a MapSnapshot to GroundStationMapClientState on the client work queue.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationMapDataS2CPacket(UUID mapId, String dimension, int centerX, int centerZ,
		int sampleStep, int width, int height, int[] colors, short[] heights, boolean complete) {

	public static void encode(GroundStationMapDataS2CPacket msg, FriendlyByteBuf buf) {
		buf.m_130077_(msg.mapId);
		buf.m_130072_(msg.dimension, 128);
		buf.writeInt(msg.centerX);
		buf.writeInt(msg.centerZ);
		buf.m_130130_(msg.sampleStep);
		int safeWidth = Mth.m_14045_(msg.width, 0, 128);
		int safeHeight = Mth.m_14045_(msg.height, 0, 64);
		// The sample count is the smallest of the grid area and both array lengths, so mismatched
		// arrays are never read past their end; for a 128 by 64 grid with 100 colors and 90
		// heights, 90 samples are sent.
		int count = Math.min(safeWidth * safeHeight,
				Math.min(msg.colors.length, msg.heights.length));
		buf.m_130130_(safeWidth);
		buf.m_130130_(safeHeight);
		buf.m_130130_(count);
		buf.writeBoolean(msg.complete);
		for (int index = 0; index < count; index++) {
			buf.writeInt(msg.colors[index]);
			buf.writeShort(msg.heights[index]);
		}
	}

	public static GroundStationMapDataS2CPacket decode(FriendlyByteBuf buf) {
		UUID mapId = buf.m_130259_();
		String dimension = buf.m_130136_(128);
		int centerX = buf.readInt();
		int centerZ = buf.readInt();
		int sampleStep = Mth.m_14045_(buf.m_130242_(), 1, 6);
		int width = Mth.m_14045_(buf.m_130242_(), 0, 128);
		int height = Mth.m_14045_(buf.m_130242_(), 0, 64);
		// The upper argument given to Mth.m_14045_ here is width * height, the same product encode
		// uses in its Math.min, and the two arrays below are sized from the result.
		int count = Mth.m_14045_(buf.m_130242_(), 0, width * height);
		boolean complete = buf.readBoolean();
		int[] colors = new int[count];
		short[] heights = new short[count];
		for (int index = 0; index < count; index++) {
			colors[index] = buf.readInt();
			heights[index] = buf.readShort();
		}
		return new GroundStationMapDataS2CPacket(mapId, dimension, centerX, centerZ,
				sampleStep, width, height, colors, heights, complete);
	}

	public static void handle(GroundStationMapDataS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		context.enqueueWork(() -> GroundStationMapClientState.apply(msg.mapId,
				new GroundStationMapClientState.MapSnapshot(msg.dimension, msg.centerX, msg.centerZ,
						msg.sampleStep, msg.width, msg.height, msg.colors, msg.heights,
						msg.complete)));
		context.setPacketHandled(true);
	}
}
