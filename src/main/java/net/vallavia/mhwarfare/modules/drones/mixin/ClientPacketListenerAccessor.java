/*
 * Generates a getter and a setter for ClientPacketListener's private level field. Drone client
 * code can then read and swap the level that the listener handles packets against.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientPacketListener.class)
public interface ClientPacketListenerAccessor {
    @Accessor("level")
    ClientLevel mhdrones$getLevel();

    @Accessor("level")
    void mhdrones$setLevel(ClientLevel level);
}
