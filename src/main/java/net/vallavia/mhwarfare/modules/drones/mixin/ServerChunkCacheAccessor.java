/*
 * Casting a ServerChunkCache to this interface reads its private chunkMap field.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheAccessor {
    @Accessor("chunkMap")
    ChunkMap mhdrones$getChunkMap();
}
