// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: an entity velocity (1/8000 block per tick units).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int xa;
    private final int ya;
    private final int za;

    public ClientboundSetEntityMotionPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.xa = b.m_130242_();
        this.ya = b.m_130242_();
        this.za = b.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        // These are written as VarInts, whereas Minecraft's packet writes the three velocity parts
        // as shorts.
        b.m_130130_(id);
        b.m_130130_(xa);
        b.m_130130_(ya);
        b.m_130130_(za);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
