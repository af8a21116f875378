/*
 * Positions and rotates the launcher's root bone for the local player's held copy before GeckoLib
 * renders it. The hand comes from StingerLauncherRenderer.localRenderedHand.
 * StingerClientPoseState turns that hand into a progress value, and StingerPresentationMath turns
 * the progress into six root-bone values.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Applies the presentation pose to the root bone of the launcher held by the local player. */
public final class StingerLocalHeldPoseLayer extends GeoRenderLayer<StingerLauncherItem> {
    private static final String ROOT_BONE = "root";

    /**
     * The renderer is kept to query localRenderedHand on each render.
     */
    private final StingerLauncherRenderer itemRenderer;

    public StingerLocalHeldPoseLayer(StingerLauncherRenderer renderer) {
        super(renderer);
        this.itemRenderer = renderer;
    }

    @Override
    public void preRender(PoseStack poseStack,
                          StingerLauncherItem animatable,
                          BakedGeoModel bakedModel,
                          RenderType renderType,
                          MultiBufferSource bufferSource,
                          VertexConsumer buffer,
                          float partialTick,
                          int packedLight,
                          int packedOverlay) {
        // A null hand (a remote player's stack or a non-hand display context) makes this return
        // without touching the bone.
        InteractionHand renderedHand = itemRenderer.localRenderedHand();
        Minecraft minecraft = Minecraft.m_91087_();
        if (renderedHand == null || minecraft.f_91074_ == null) return;

        float progress = StingerClientPoseState.presentationProgress(minecraft.f_91074_, renderedHand);
        StingerPresentationMath.RootPose pose = StingerPresentationMath.rootPose(progress);
        // If the model has no bone named root, nothing is changed. Otherwise all three positions
        // and all three rotations are overwritten.
        bakedModel.getBone(ROOT_BONE).ifPresent(root -> {
            root.setPosX(pose.posX());
            root.setPosY(pose.posY());
            root.setPosZ(pose.posZ());
            root.setRotX(pose.rotX());
            root.setRotY(pose.rotY());
            root.setRotZ(pose.rotZ());
        });
    }
}
