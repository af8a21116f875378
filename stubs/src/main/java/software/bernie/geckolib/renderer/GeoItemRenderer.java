// Stand-in for software.bernie.geckolib.renderer.GeoItemRenderer (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer
        implements GeoRenderer<T> {
    protected final GeoRenderLayersContainer<T> renderLayers = new GeoRenderLayersContainer<>(this);
    protected final GeoModel<T> model;
    protected ItemStack currentItemStack;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoItemRenderer(GeoModel<T> model) {
        // Both arguments are null here, whereas GeckoLib takes the dispatcher and model set from
        // the running client.
        this(null, null, model);
    }

    public GeoItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet, GeoModel<T> model) {
        super(dispatcher, modelSet);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public ItemStack getCurrentItemStack() {
        return currentItemStack;
    }

    @Override
    public long getInstanceId(T animatable) {
        return currentItemStack == null ? Long.MAX_VALUE : GeoItem.getId(currentItemStack);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers.getRenderLayers();
    }

    public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.addLayer(renderLayer);
        return this;
    }

    @Override
    public void addAnimationData(T animatable, AnimationState<T> animationState) {
        animationState.setData(DataTickets.ITEMSTACK, currentItemStack);
        animationState.setData(DataTickets.ITEM_RENDER_PERSPECTIVE, renderPerspective);
    }

    @SuppressWarnings("unchecked")
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                          MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.animatable = (T) stack.m_41720_();
        this.currentItemStack = stack;
        this.renderPerspective = transformType;
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.51D, 0.5D);
        // partialTick is fixed at 0 and GUI contexts take no separate path, unlike GeckoLib, which
        // passes the frame time and renders GUI items with their own lighting setup.
        defaultRender(poseStack, animatable, bufferSource, null, null, 0.0F, 0.0F, packedLight);
        poseStack.m_85849_();
    }
}
