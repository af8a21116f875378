// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: adds/updates a mob effect on an entity (effect id, amplifier, duration, flags).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final ResourceLocation effect;
    private final byte amplifier;
    private final int duration;
    private final byte flags;

    public ClientboundUpdateMobEffectPacket(FriendlyByteBuf b) {
        this.entityId = b.m_130242_();
        this.effect = b.m_130281_();
        this.amplifier = b.readByte();
        this.duration = b.m_130242_();
        this.flags = b.readByte();
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        // The effect goes as its name and no factor data follows the flags, while the game's
        // packet sends a numeric id and optional factor data.
        b.m_130085_(effect);
        b.writeByte(amplifier);
        b.m_130130_(duration);
        b.writeByte(flags);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
