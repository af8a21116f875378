// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (holds a player model and its held-item layer;
// render gives the model its arm poses, sets it up and runs the layer, as LivingEntityRenderer does; drawing is a no-op).
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer>
        implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final PlayerModel<AbstractClientPlayer> model;
    private final ItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> itemInHandLayer =
            new ItemInHandLayer<>(this);

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context);
        this.model = new PlayerModel<>(slim);
    }

    @Override
    public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }

    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        float netHeadYaw = Mth.m_14177_(Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_)
                - Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_));
        float ageInTicks = player.f_19797_ + partialTick;
        // As setModelProperties does: each arm's pose from the item in its hand; a two-handed main pose leaves the off arm ITEM.
        HumanoidModel.ArmPose main = m_117794_(player, InteractionHand.MAIN_HAND), off = m_117794_(player, InteractionHand.OFF_HAND);
        if (main.m_102897_()) off = player.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.f_102816_ = player.m_5737_() == HumanoidArm.RIGHT ? main : off;
        model.f_102815_ = player.m_5737_() == HumanoidArm.RIGHT ? off : main;
        model.m_6973_(player, 0.0F, 0.0F, ageInTicks, netHeadYaw, player.m_146909_());
        itemInHandLayer.m_6494_(poseStack, buffers, packedLight, player, 0.0F, 0.0F, partialTick, ageInTicks,
                netHeadYaw, player.m_146909_());
    }

    /** An empty hand's pose is EMPTY; a held item's is its client extensions' arm pose, else ITEM. */
    private static HumanoidModel.ArmPose m_117794_(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
        HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(player, hand, stack);
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    public void m_117770_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) { }
    public void m_117813_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) { }
}
