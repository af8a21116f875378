// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a full chunk column (its position and placed blocks, each as its block's default state).
package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import java.util.BitSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final Map<BlockPos, BlockState> blocks;

    private ClientboundLevelChunkWithLightPacket(int x, int z, Map<BlockPos, BlockState> blocks) {
        this.x = x;
        this.z = z;
        this.blocks = blocks;
    }

    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf b) {
        this.x = b.m_130242_();
        this.z = b.m_130242_();
        this.blocks = new LinkedHashMap<>();
        for (int n = b.m_130242_(); n > 0; n--) {
            BlockPos pos = BlockPos.m_122022_(b.readLong());
            Block block = BuiltInRegistries.f_256975_.m_7745_(b.m_130281_());
            if (block != null) blocks.put(pos, block.m_49966_());
        }
    }

    // The blocks are read here, on the server thread; the packet may be written later on another.
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        // The light engine and both changed-light sets are ignored, while vanilla builds the
        // packet's light data from them.
        this(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, chunk.m_62953_().blocksInChunk(chunk.m_7697_()));
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(x);
        b.m_130130_(z);
        Map<BlockPos, BlockState> known = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> {
            if (BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()) != null) known.put(pos, state);
        });
        b.m_130130_(known.size());
        known.forEach((pos, state) -> {
            b.writeLong(pos.m_121878_());
            b.m_130085_(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
        });
    }

    public int m_195717_() { return x; }
    public int m_195718_() { return z; }

    public ChunkPos chunkPos() { return new ChunkPos(x, z); }

    public Map<BlockPos, BlockState> blocks() { return blocks; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
