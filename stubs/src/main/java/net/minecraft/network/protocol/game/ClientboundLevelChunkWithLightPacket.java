// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a full chunk column (blocks not modelled on the wire; position only).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf b) {
        this.x = b.m_130242_();
        this.z = b.m_130242_();
    }

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(x);
        b.m_130130_(z);
    }

    public int m_195717_() { return x; }
    public int m_195718_() { return z; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
