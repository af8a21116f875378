/*
 * One injection decides each outbound packet: the drone view session manager gets this listener's
 * player and the packet, and its boolean answer alone decides whether vanilla's send runs.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every packet to a player passes here; a packet a remote view session takes over is not sent the
 * normal way.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * The listener's own player, shadowed so the router knows whose connection the packet is on.
     */
    @Shadow public ServerPlayer f_9743_;

    /**
     * Injected at HEAD and cancellable, so cancelling skips the whole vanilla body, including its
     * use of the passed send listener.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"), cancellable = true)
    private void mhdrones$routeRemoteView(Packet<?> packet, PacketSendListener listener, CallbackInfo ci) {
        if (DroneViewSessionManager.routeOutbound(f_9743_, packet)) {
            ci.cancel();
        }
    }
}
