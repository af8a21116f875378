/*
 * Casting the Minecraft client instance to this interface gives get and set methods for two of its
 * private fields.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces Minecraft's main render target and level renderer.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("mainRenderTarget")
    RenderTarget mhdrones$getMainRenderTarget();

    @Mutable
    @Accessor("mainRenderTarget")
    void mhdrones$setMainRenderTarget(RenderTarget renderTarget);

    @Accessor("levelRenderer")
    LevelRenderer mhdrones$getLevelRenderer();

    @Mutable
    @Accessor("levelRenderer")
    void mhdrones$setLevelRenderer(LevelRenderer levelRenderer);
}
