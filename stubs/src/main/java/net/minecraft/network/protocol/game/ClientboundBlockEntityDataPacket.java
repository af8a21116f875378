// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity update (position + update tag).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    /**
     * No block entity type is carried or written here, while the game's packet also sends the
     * type's registry id.
     */
    private final CompoundTag tag;

    public ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public ClientboundBlockEntityDataPacket(FriendlyByteBuf b) {
        this.pos = b.m_130135_();
        this.tag = b.m_130260_();
    }

    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.m_58899_(), be.m_5995_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130064_(pos);
        b.m_130079_(tag);
    }

    public BlockPos m_131704_() { return pos; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
