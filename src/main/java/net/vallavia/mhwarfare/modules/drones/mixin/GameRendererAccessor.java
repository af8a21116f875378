/*
 * Exposes GameRenderer's mainCamera field through a getter and a setter; @Mutable lets the setter
 * replace the field even if it is declared final.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor
{
    @Accessor("mainCamera")
    Camera mhdrones$getMainCamera();

    @Mutable
    @Accessor("mainCamera")
    void mhdrones$setMainCamera(Camera camera);
}
