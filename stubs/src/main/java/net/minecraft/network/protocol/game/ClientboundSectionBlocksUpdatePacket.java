// Stand-in for net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: block changes in one section
// (packed section pos, local positions, block ids as registry strings).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final long sectionPos;
    private final short[] positions;
    private final String[] blocks;

    public ClientboundSectionBlocksUpdatePacket(FriendlyByteBuf b) {
        this.sectionPos = b.readLong();
        int n = b.m_130242_();
        this.positions = new short[n];
        this.blocks = new String[n];
        for (int i = 0; i < n; i++) {
            positions[i] = b.readShort();
            blocks[i] = b.m_130277_();
        }
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.writeLong(sectionPos);
        b.m_130130_(positions.length);
        // Each entry is written as a short and a block name here, while the game's packet packs
        // the state id and the local position into one varlong.
        for (int i = 0; i < positions.length; i++) {
            b.writeShort(positions[i]);
            b.m_130070_(blocks[i]);
        }
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
