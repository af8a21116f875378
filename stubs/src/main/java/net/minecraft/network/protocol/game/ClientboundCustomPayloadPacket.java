// Stand-in for net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket: a channel id and raw payload bytes.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ClientboundCustomPayloadPacket(FriendlyByteBuf b) {
        this.identifier = b.m_130281_();
        this.data = new FriendlyByteBuf(Unpooled.wrappedBuffer(b.m_130052_()));
    }

    @Override
    public void m_5779_(FriendlyByteBuf b) {
        b.m_130085_(identifier);
        byte[] bytes = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), bytes);
        // The payload goes as a length-prefixed array, while vanilla writes the raw bytes to the
        // end of the packet with no length.
        b.m_130087_(bytes);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handle(this);
    }
}
