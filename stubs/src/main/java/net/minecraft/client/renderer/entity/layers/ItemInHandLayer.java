// Stand-in for net.minecraft.client.renderer.entity.layers.ItemInHandLayer (moves the pose to each hand holding an item
// and draws the item through its client extensions' renderer; drawing is a no-op). The hand translation goes through the
// mod's WeaponArmPose.applyHeldItemTransform, as the mod's ItemInHandLayerMixin makes renderArmWithItem do.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponArmPose;

public class ItemInHandLayer<T extends LivingEntity, M extends HumanoidModel<T>> {
    private final RenderLayerParent<T, M> parent;

    public ItemInHandLayer(RenderLayerParent<T, M> parent) {
        this.parent = parent;
    }

    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightHanded = entity.m_5737_() == HumanoidArm.RIGHT;
        ItemStack main = entity.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack off = entity.m_21120_(InteractionHand.OFF_HAND);
        poseStack.m_85836_();
        m_117184_(entity, rightHanded ? main : off, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT,
                poseStack, buffers, packedLight);
        m_117184_(entity, rightHanded ? off : main, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT,
                poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (stack.m_41619_()) return;
        poseStack.m_85836_();
        WeaponArmPose.applyHeldItemTransform(parent.m_7200_().m_102851_(arm), poseStack);
        // This calls the item's custom renderer for every non-empty stack; Minecraft draws through
        // the item renderer, which uses the custom renderer only for items whose model is marked
        // built-in.
        IClientItemExtensions.of(stack).getCustomRenderer().m_108829_(stack, context, poseStack, buffers, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
