/*
 * Widens the player list ChunkMap returns for a chunk by passing it through
 * DroneViewSessionManager.appendRemoteViewers together with this map's level. Because the hook
 * sits on getPlayers' return, every caller of that method, ChunkHolderMixin's broadcast included,
 * sees the extended list.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The players a chunk's changes go to also include remote viewers of that chunk while
 * ChunkHolderMixin routes its broadcast.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
    @Shadow @Final ServerLevel f_140133_;

    /**
     * Runs after vanilla builds its list and replaces it with appendRemoteViewers' result;
     * boundaryOnly is not passed on, so both query modes get the same viewers.
     */
    @Inject(method = "getPlayers", at = @At("RETURN"), cancellable = true)
    private void mhdrones$appendRemoteViewers(ChunkPos chunkPos, boolean boundaryOnly,
                                              CallbackInfoReturnable<List<ServerPlayer>> cir) {
        cir.setReturnValue(DroneViewSessionManager.appendRemoteViewers(f_140133_, chunkPos, cir.getReturnValue()));
    }
}
