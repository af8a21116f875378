// Stand-in for net.minecraft.network.protocol.game.ClientboundAddPlayerPacket: spawns another player on the client (id, uuid, position, rotation).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
public class ClientboundAddPlayerPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x, y, z;
    /**
     * The angles are kept and sent as full floats here, while the game's packet packs each into a
     * single byte at 256 steps per turn.
     */
    private final float yRot, xRot;

    public ClientboundAddPlayerPacket(Player p) {
        this.id = p.m_19879_();
        this.uuid = p.m_20148_();
        this.x = p.m_20185_();
        this.y = p.m_20186_();
        this.z = p.m_20189_();
        this.yRot = p.m_146908_();
        this.xRot = p.m_146909_();
    }

    public ClientboundAddPlayerPacket(FriendlyByteBuf b) {
        this.id = b.m_130242_();
        this.uuid = b.m_130259_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.yRot = b.readFloat();
        this.xRot = b.readFloat();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.m_130077_(uuid);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(yRot);
        b.writeFloat(xRot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
