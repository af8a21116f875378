/*
 * Changes which players the server treats as tracking an entity while a drone remote view is
 * active. In updatePlayer, the first Vec3 stored is swapped: Vec3.f_82478_ for the owner of a
 * Stinger missile or for entities the session wants, a point 1,000,000 out on x and z for other
 * eligible entities, and the original value otherwise. HEAD and RETURN hooks on updatePlayer,
 * removePlayer, broadcast and broadcastAndSend open and close a routing scope in
 * RemoteViewRoutingContext, counted per tracker so each leave matches an earlier enter.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewRoutingContext;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", priority = 1100)
public abstract class TrackedEntityMixin {
    @Shadow @Final private Entity f_140472_;

    /**
     * Count of scopes this tracker has opened and not yet closed; it rises only when an enter's
     * checks all pass and never drops below zero.
     */
    @Unique private int mhdrones$remoteRoutingScopes;

    /**
     * STORE with ordinal 0 targets the first Vec3 local written in updatePlayer, and require 1
     * makes loading fail if that store is not found; the value returned here is what gets stored.
     */
    @ModifyVariable(
            method = "updatePlayer",
            at = @At("STORE"),
            ordinal = 0,
            require = 1
    )
    private Vec3 mhdrones$useRemoteWindowTracking(Vec3 originalRelativePosition, ServerPlayer player) {
        // Keep the firing player's own Stinger missile tracked regardless of distance.
        if (f_140472_ instanceof StingerMissileEntity stinger
                && stinger.ownerUUID() != null
                && stinger.ownerUUID().equals(player.m_20148_())) {
            return Vec3.f_82478_;
        }

        // During an active remote view, eligible entities are tracked relative to the
        // viewed drone: in range when the session wants them, otherwise pushed far away.
        if (!DroneViewSessionManager.isRemoteViewActive(player)) return originalRelativePosition;
        if (!DroneViewSessionManager.usesVanillaRemoteTracking(this.f_140472_)) return originalRelativePosition;

        // A forced tracking flag from the routing context skips the session's redirect check.
        boolean forcedRemoteView = RemoteViewRoutingContext.isForcedEntityTracking();
        if (!forcedRemoteView && !DroneViewSessionManager.shouldRedirectVanillaEntityTracking(player)) {
            return originalRelativePosition;
        }

        Entity drone = DroneViewSessionManager.getViewEntity(player);
        // The view entity must be non-null, pass both status checks, and share the tracked
        // entity's m_9236_ value by reference; otherwise vanilla's value is kept.
        if (drone == null || drone.m_213877_() || !drone.m_6084_()) return originalRelativePosition;
        if (drone.m_9236_() != this.f_140472_.m_9236_()) return originalRelativePosition;
        if (DroneViewSessionManager.shouldTrackEntity(player, this.f_140472_)) return Vec3.f_82478_;

        // At 1,000,000 on x and z the horizontal offset is about 1,414,214, so the entity reads as
        // very far from the player.
        return new Vec3(1_000_000.0, 0.0, 1_000_000.0);
    }

    @Inject(method = "updatePlayer", at = @At("HEAD"))
    private void mhdrones$enterRemoteEntityRouting(ServerPlayer player, CallbackInfo ci) {
        mhdrones$enterRoutingScope(player);
    }

    @Inject(method = "updatePlayer", at = @At("RETURN"))
    private void mhdrones$leaveRemoteEntityRouting(ServerPlayer player, CallbackInfo ci) {
        mhdrones$leaveRoutingScope();
    }

    @Inject(method = "removePlayer", at = @At("HEAD"), cancellable = true)
    private void mhdrones$enterRemoteEntityRemovalRouting(ServerPlayer player, CallbackInfo ci) {
        mhdrones$enterRoutingScope(player);
    }

    @Inject(method = "removePlayer", at = @At("RETURN"))
    private void mhdrones$leaveRemoteEntityRemovalRouting(ServerPlayer player, CallbackInfo ci) {
        mhdrones$leaveRoutingScope();
    }

    @Unique
    private void mhdrones$enterRoutingScope(ServerPlayer player) {
        // Opens a scope only under the same view, entity and redirect checks that the Vec3 hook
        // uses, with an extra early return when no session exists at all.
        if (!DroneViewSessionManager.hasAnySession()) return;
        if (!DroneViewSessionManager.isRemoteViewActive(player)) return;
        if (!DroneViewSessionManager.usesVanillaRemoteTracking(this.f_140472_)) return;
        if (!RemoteViewRoutingContext.isForcedEntityTracking()
                && !DroneViewSessionManager.shouldRedirectVanillaEntityTracking(player)) return;

        this.mhdrones$remoteRoutingScopes++;
        RemoteViewRoutingContext.enterEntity();
    }

    @Unique
    private void mhdrones$leaveRoutingScope() {
        // When the matching enter returned early, nothing was opened, so this returns without
        // calling leaveEntity.
        if (this.mhdrones$remoteRoutingScopes <= 0) return;
        this.mhdrones$remoteRoutingScopes--;
        RemoteViewRoutingContext.leaveEntity();
    }

    @Inject(method = {"broadcast", "broadcastAndSend"}, at = @At("HEAD"))
    private void mhdrones$enterTrackedBroadcast(Packet<?> packet, CallbackInfo ci) {
        // No player is known here, so only the session and entity checks apply and the forced and
        // redirect checks are not consulted.
        if (!DroneViewSessionManager.hasAnySession()) return;
        if (!DroneViewSessionManager.usesVanillaRemoteTracking(this.f_140472_)) return;
        this.mhdrones$remoteRoutingScopes++;
        RemoteViewRoutingContext.enterEntity();
    }

    @Inject(method = {"broadcast", "broadcastAndSend"}, at = @At("RETURN"))
    private void mhdrones$leaveTrackedBroadcast(Packet<?> packet, CallbackInfo ci) {
        mhdrones$leaveRoutingScope();
    }
}
