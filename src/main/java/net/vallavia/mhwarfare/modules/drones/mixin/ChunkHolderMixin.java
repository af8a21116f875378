/*
 * Wraps every ChunkHolder.broadcastChanges call in a terrain routing context and times it, but
 * only while a drone view session exists. The HEAD hook stores a start time in this holder's field
 * and enters routing keyed by chunk.m_7697_(). The RETURN hook leaves routing and records the time
 * only when the context still holds that same key. Either way the field ends at 0.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewRoutingContext;
import net.vallavia.mhwarfare.modules.drones.remoteview.server.RemoteViewUpstreamDiagnostics;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1100, above Mixin's default of 1000, orders this mixin against others that target
 * ChunkHolder.
 */
@Mixin(value = ChunkHolder.class, priority = 1100)
public abstract class ChunkHolderMixin {
    /**
     * A value of 0 means no timing is in progress for this holder.
     */
    @Unique
    private long mhwarfare$remoteViewBroadcastStartedNanos;

    @Inject(
            method = "broadcastChanges",
            at = @At("HEAD")
    )
    private void mhdrones$enterTerrainRouting(LevelChunk chunk, CallbackInfo callbackInfo) {
        // With no sessions, nothing is entered or timed, so the RETURN hook only unwinds if the
        // context happens to hold this chunk's key.
        if (!DroneViewSessionManager.hasAnySession()) {
            mhwarfare$remoteViewBroadcastStartedNanos = 0L;
            return;
        }
        mhwarfare$remoteViewBroadcastStartedNanos = RemoteViewUpstreamDiagnostics.beginPhase();
        // Until RETURN, broadcasts made in this call run with this chunk's key as the terrain
        // target.
        RemoteViewRoutingContext.enterTerrain(chunk.m_7697_());
    }

    @Inject(
            method = "broadcastChanges",
            at = @At("RETURN")
    )
    private void mhdrones$leaveTerrainRouting(LevelChunk chunk, CallbackInfo callbackInfo) {
        // Only unwind the routing context if it was entered for this chunk at HEAD.
        if (!chunk.m_7697_().equals(RemoteViewRoutingContext.terrainChunk())) {
            // Clearing the field stops a stale start time from carrying over to a later call.
            mhwarfare$remoteViewBroadcastStartedNanos = 0L;
            return;
        }
        // Routing is left before the timing is recorded.
        RemoteViewRoutingContext.leaveTerrain();
        RemoteViewUpstreamDiagnostics.recordChunkBroadcast(mhwarfare$remoteViewBroadcastStartedNanos);
        mhwarfare$remoteViewBroadcastStartedNanos = 0L;
    }
}
