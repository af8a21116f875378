/*
 * Casting a ChunkMap$TrackedEntity, given by string as the target, to this interface lets other
 * code call its updatePlayer and removePlayer for one player and read its entity field.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityAccessor {
    @Invoker("updatePlayer")
    void mhdrones$updatePlayer(ServerPlayer player);

    @Invoker("removePlayer")
    void mhdrones$removePlayer(ServerPlayer player);

    @Accessor("entity")
    Entity mhdrones$getEntity();
}
