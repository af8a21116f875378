package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Shows the launcher tube as loaded or spent by toggling named bones on the GeckoLib model before
 * each render. It reads the item stack from the owning StingerLauncherRenderer, so that renderer
 * must have set currentStack before this layer runs.
 */
public final class StingerTubeStateLayer extends GeoRenderLayer<StingerLauncherItem> {

    private static final String FRONT_CAP_BONE = "front_cap";
    private static final String ROCKET_BONE = "rocket";
    private static final String READY_INDICATOR_BONE = "ready_indicator";
    private static final String SPENT_INDICATOR_BONE = "spent_indicator";

    private final StingerLauncherRenderer itemRenderer;

    public StingerTubeStateLayer(StingerLauncherRenderer renderer) {
        super(renderer);
        this.itemRenderer = renderer;
    }

    @Override
    public void preRender(PoseStack poseStack, StingerLauncherItem animatable, BakedGeoModel bakedModel,
                          RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                          float partialTick, int packedLight, int packedOverlay) {
        ItemStack stack = itemRenderer.currentStack();
        // Only SPENT counts as spent. Every other tube state shows the loaded parts.
        boolean spent = StingerLauncherItem.getTubeState(stack) == StingerTubeState.SPENT;
        // Each bone is set both ways on every call, so a spent render does not leave them hidden
        // for the next stack. Bones missing from the model are skipped.
        bakedModel.getBone(FRONT_CAP_BONE).ifPresent(bone -> bone.setHidden(spent));
        bakedModel.getBone(ROCKET_BONE).ifPresent(bone -> bone.setHidden(spent));
        bakedModel.getBone(READY_INDICATOR_BONE).ifPresent(bone -> bone.setHidden(spent));
        bakedModel.getBone(SPENT_INDICATOR_BONE).ifPresent(bone -> bone.setHidden(!spent));
    }
}
