package net.vallavia.mhwarfare.modules.drones.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.vallavia.mhwarfare.modules.weapons.client.WeaponArmPose;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Moves a held item to its hand through WeaponArmPose, so a weapon keeps its grip pose while the
 * arm reaches away and the support palm is captured for the magazine grip.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {
    @Redirect(method = "renderArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/ArmedModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void mhdrones$translateToWeaponHand(ArmedModel model, HumanoidArm arm, PoseStack poseStack) {
        // Models that are not humanoid keep vanilla's hand translation.
        if (model instanceof HumanoidModel<?> humanoid) {
            WeaponArmPose.applyHeldItemTransform(humanoid.m_102851_(arm), poseStack);
        } else {
            model.m_6002_(arm, poseStack);
        }
    }
}
