/*
 * Replaces the iterable that ClientLevel.entitiesForRendering returns on every call. The new
 * iterable comes from RemoteViewClientEngine, which merges remote players into the vanilla result
 * for this level.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelRemotePlayerRenderMixin {
    /**
     * setReturnValue needs cancellable = true, and the RETURN hook sees the value the method is
     * about to return.
     */
    @Inject(
            method = "entitiesForRendering",
            at = @At("RETURN"),
            cancellable = true
    )
    private void mhdrones$keepRemotePlayersInRenderIterable(CallbackInfoReturnable<Iterable<Entity>> callbackInfo) {
        // Casting through Object lets this mixin class refer to itself as its target type when it
        // compiles.
        ClientLevel level = (ClientLevel)(Object)this;
        callbackInfo.setReturnValue(
                RemoteViewClientEngine.mergeRemotePlayersIntoRenderIterable(level, callbackInfo.getReturnValue()));
    }
}
