// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft/Forge/GeckoLib API surface used by mhwarfare); closing
// its menu sends the close packet to the host's handler, and the client closes its screen when it handles it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);

    // Sets the game mode and its abilities; false when it is the mode already.
    public boolean m_143403_(net.minecraft.world.level.GameType type) {
        return f_8941_.m_143473_(type);
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString()); // the level he is in, where he logs back in
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        f_8941_.m_143473_(net.minecraft.world.level.GameType.values()[Math.min(1, tag.m_128451_("playerGameType"))]);
    }

    /** Takes over from the player it replaces at respawn: its game mode, then Forge's Clone for the mods' data. */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        m_143403_(that.f_8941_.m_9290_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    // A teleport into another level, as the game's: the player leaves the old level (removed for the dimension change),
    // joins the new one at the given spot, the client gets the respawn packet (the host's handler), then Forge's event.
    public void m_8999_(ServerLevel dest, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        if (dest == from) {
            m_7678_(x, y, z, yaw, pitch);
            return;
        }
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        from.removeEntity(this);
        m_146912_();
        m_7678_(x, y, z, yaw, pitch);
        m_284535_(dest);
        dest.m_7967_(this);
        f_8924_.m_6846_().respawnHandler.accept(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), dest.m_46472_()));
    }

    public SectionPos m_8965_() {
        return SectionPos.m_123199_(m_20183_());
    }

    // Opening a menu also opens it on the client, as the open-screen packet does (Forge's openScreen adds its extra data).
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt window = super.m_5893_(provider);
        if (window.isPresent() && f_36096_ != null) net.minecraftforge.network.NetworkHooks.openOnClient(this, window.getAsInt(), provider.m_5446_());
        return window;
    }

    /** The host's client side for the close packet, which it handles after the call (null on the dedicated server). */
    public static java.util.function.Consumer<ServerPlayer> clientCloseHandler;

    // The server closing the menu sends the close packet, then closes the menu.
    @Override
    public void m_6915_() {
        if (clientCloseHandler != null) clientCloseHandler.accept(this);
        m_9230_();
    }

    /** Closes the menu on the server only, as the client's own close packet does. */
    public void m_9230_() {
        super.m_6915_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36096_ != null) f_36096_.m_38946_();
    }
}
