// Stand-in for net.minecraft.network.protocol.game.ClientboundMoveEntityPacket: relative entity moves (1/4096 block units)
// and rotations (1/256 turn); Pos, PosRot and Rot variants.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int f_132502_;
    protected final short f_132503_;
    protected final short f_132504_;
    protected final short f_132505_;
    protected final byte f_132506_;
    protected final byte f_132507_;
    protected final boolean f_132508_;

    /**
     * The hasRot and hasPos flags are accepted but not stored, so nothing here tells which parts a
     * packet carries, while vanilla keeps both and exposes them.
     */
    protected ClientboundMoveEntityPacket(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround,
                                          boolean hasRot, boolean hasPos) {
        this.f_132502_ = id;
        this.f_132503_ = xa;
        this.f_132504_ = ya;
        this.f_132505_ = za;
        this.f_132506_ = yRot;
        this.f_132507_ = xRot;
        this.f_132508_ = onGround;
    }

    public int entityId() { return f_132502_; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }

    public static class Pos extends ClientboundMoveEntityPacket {
        public Pos(int id, short xa, short ya, short za, boolean onGround) {
            super(id, xa, ya, za, (byte) 0, (byte) 0, onGround, false, true);
        }

        @Override
        public void m_5779_(FriendlyByteBuf b) {
            b.m_130130_(f_132502_);
            b.writeShort(f_132503_);
            b.writeShort(f_132504_);
            b.writeShort(f_132505_);
            b.writeBoolean(f_132508_);
        }
    }

    public static class PosRot extends ClientboundMoveEntityPacket {
        public PosRot(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) {
            super(id, xa, ya, za, yRot, xRot, onGround, true, true);
        }

        @Override
        public void m_5779_(FriendlyByteBuf b) {
            b.m_130130_(f_132502_);
            b.writeShort(f_132503_);
            b.writeShort(f_132504_);
            b.writeShort(f_132505_);
            b.writeByte(f_132506_);
            b.writeByte(f_132507_);
            b.writeBoolean(f_132508_);
        }
    }

    public static class Rot extends ClientboundMoveEntityPacket {
        public Rot(int id, byte yRot, byte xRot, boolean onGround) {
            super(id, (short) 0, (short) 0, (short) 0, yRot, xRot, onGround, true, false);
        }

        @Override
        public void m_5779_(FriendlyByteBuf b) {
            b.m_130130_(f_132502_);
            b.writeByte(f_132506_);
            b.writeByte(f_132507_);
            b.writeBoolean(f_132508_);
        }
    }
}
