/*
 * Exposes ChunkMap's private int-keyed entityMap, the server's table of tracked entities, so drone
 * code can read it.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Accessor("entityMap")
    Int2ObjectMap<?> mhdrones$getTrackedEntities();
}
