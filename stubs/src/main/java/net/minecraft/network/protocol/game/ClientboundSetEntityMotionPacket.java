// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: an entity velocity (1/8000 block per tick units).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int xa;
    private final int ya;
    private final int za;

    public ClientboundSetEntityMotionPacket(int id, int xa, int ya, int za) {
        this.id = id;
        this.xa = xa;
        this.ya = ya;
        this.za = za;
    }

    public ClientboundSetEntityMotionPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.xa = b.m_130242_();
        this.ya = b.m_130242_();
        this.za = b.m_130242_();
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 m) {
        this(id, (int) (clamp(m.f_82479_) * 8000.0D), (int) (clamp(m.f_82480_) * 8000.0D), (int) (clamp(m.f_82481_) * 8000.0D));
    }

    private static double clamp(double v) {
        return Math.max(-3.9D, Math.min(3.9D, v));
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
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
