// Stand-in for net.minecraft.client.player.LocalPlayer (the client's own player; closing a container goes to the
// host's handler, as the close packet would).
package net.minecraft.client.player;

import java.util.function.Consumer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public static Consumer<LocalPlayer> closeContainerHandler;

    protected final Minecraft f_108619_;
    public final ClientPacketListener f_108617_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    public void m_6915_() {
        // The close packet goes first; the server handles it, and what the screen's removal sends, after the client's close.
        SimpleChannel.holdingSends(() -> {
            if (closeContainerHandler != null) SimpleChannel.toServer(() -> closeContainerHandler.accept(this));
            m_108763_();
        });
    }

    public void m_108763_() {
        // As the client does on close: back to the inventory menu, and no screen.
        f_36096_ = f_36095_;
        if (f_108619_.f_91080_ != null) f_108619_.m_91152_(null);
    }
}
