// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: one block change (state sent as block id,
// read back as that block's default state).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public ClientboundBlockUpdatePacket(FriendlyByteBuf b) {
        this.pos = b.m_130135_();
        Block block = BuiltInRegistries.f_256975_.m_7745_(b.m_130281_());
        this.state = block != null ? block.m_49966_() : null;
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130064_(pos);
        ResourceLocation id = state == null ? null : BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Block properties are lost, and a missing state or a block with no name goes out as air,
        // while vanilla sends the full state's numeric id.
        b.m_130085_(id != null ? id : new ResourceLocation("air"));
    }

    public BlockPos m_131749_() { return pos; }
    public BlockState m_131746_() { return state; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
