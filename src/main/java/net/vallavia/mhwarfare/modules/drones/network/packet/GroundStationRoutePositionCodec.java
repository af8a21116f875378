/*
 * Writes a BlockPos as three ints in X, Y, Z order and reads them back in that order, so both
 * route packets share one fixed twelve-byte position layout.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public final class GroundStationRoutePositionCodec {
    private GroundStationRoutePositionCodec() {
    }

    public static void write(FriendlyByteBuf buffer, BlockPos position) {
        buffer.writeInt(position.m_123341_());
        buffer.writeInt(position.m_123342_());
        buffer.writeInt(position.m_123343_());
    }

    public static BlockPos read(FriendlyByteBuf buffer) {
        return new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}
