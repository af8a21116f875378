// Stand-in for net.minecraft.client.renderer.GameRenderer (keeps the main camera; rendering is a no-op).
// Implements the mod's accessor mixin GameRendererAccessor, as Mixin makes it do at load.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.vallavia.mhwarfare.modules.drones.mixin.GameRendererAccessor;

public class GameRenderer implements GameRendererAccessor {
    private final Minecraft minecraft;
    private Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() { return mainCamera; }

    public void m_109089_(float partialTick, long finishTimeNano, PoseStack poseStack) {
        if (minecraft.f_91073_ != null) {
            mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), false, false, partialTick);
        }
    }

    public static ShaderInstance m_172811_() { return null; }
    public static ShaderInstance m_172817_() { return null; }

    @Override public Camera mhdrones$getMainCamera() { return mainCamera; }
    @Override public void mhdrones$setMainCamera(Camera camera) { this.mainCamera = camera; }
}
