// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Its send consults DroneViewSessionManager.routeOutbound first, as the mod's ServerGamePacketListenerImplMixin makes it do.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Consumer<Packet<?>> sink;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        if (net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager.routeOutbound(f_9743_, packet)) return;
        sent.add(packet);
        if (sink != null) sink.accept(packet);
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }
}
