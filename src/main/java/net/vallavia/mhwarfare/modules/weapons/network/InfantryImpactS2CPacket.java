/*
 * Carries a bullet impact from the server to nearby clients so they can draw a mark at the hit.
 * send builds one packet from a block hit and the level's dimension id, then sends it to each
 * player in that level within 96 blocks of the hit point. encode and decode move the fields
 * through the buffer, and handle queues the mark onto the client's work queue.
 */
package net.vallavia.mhwarfare.modules.weapons.network;

import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.weapons.client.ClientBulletImpactMarks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record InfantryImpactS2CPacket(ResourceLocation dimension, BlockPos block, Vec3 point, Direction face) {
    public static void send(ServerLevel level, BlockHitResult hit) {
        InfantryImpactS2CPacket packet = new InfantryImpactS2CPacket(
                level.m_46472_().m_135782_(),
                hit.m_82425_(),
                hit.m_82450_(),
                hit.m_82434_());
        for (ServerPlayer player : level.m_6907_()) {
            // The comparison is against 96 * 96 = 9216, a squared distance: a player 90 blocks
            // away (8100) gets the packet, and one 100 blocks away (10000) does not.
            if (player.m_20238_(hit.m_82450_()) <= 96 * 96)
                ModNetworking.sendToPlayer(player, packet);
        }
    }

    /**
     * The field order here must match decode exactly: dimension, block, the three point
     * coordinates as doubles, then face.
     */
    public static void encode(InfantryImpactS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130064_(packet.block);
        buffer.writeDouble(packet.point.f_82479_);
        buffer.writeDouble(packet.point.f_82480_);
        buffer.writeDouble(packet.point.f_82481_);
        buffer.m_130068_(packet.face);
    }

    public static InfantryImpactS2CPacket decode(FriendlyByteBuf buffer) {
        return new InfantryImpactS2CPacket(
                buffer.m_130281_(),
                buffer.m_130135_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130066_(Direction.class));
    }

    public static void handle(
            InfantryImpactS2CPacket packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The mark is added inside enqueueWork rather than on the network thread, so
        // ClientBulletImpactMarks is touched only from the queued task.
        context.enqueueWork(() -> ClientBulletImpactMarks.add(
                packet.dimension, packet.block, packet.point, packet.face));
        context.setPacketHandled(true);
    }
}
