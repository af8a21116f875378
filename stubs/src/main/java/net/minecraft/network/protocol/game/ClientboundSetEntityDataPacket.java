// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: changed synced data of one entity.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int f_133143_, List<SynchedEntityData.DataValue<?>> f_252423_)
        implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(FriendlyByteBuf b) {
        this(b.m_130242_(), read(b));
    }

    private static List<SynchedEntityData.DataValue<?>> read(FriendlyByteBuf b) {
        List<SynchedEntityData.DataValue<?>> out = new ArrayList<>();
        int id;
        while ((id = b.readUnsignedByte()) != 255) {
            out.add(SynchedEntityData.DataValue.m_252860_(b, id));
        }
        return out;
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(f_133143_);
        for (SynchedEntityData.DataValue<?> v : f_252423_) {
            v.m_252897_(b);
        }
        b.writeByte(255);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
