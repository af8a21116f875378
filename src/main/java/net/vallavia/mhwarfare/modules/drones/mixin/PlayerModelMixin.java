package net.vallavia.mhwarfare.modules.drones.mixin;

import net.vallavia.mhwarfare.modules.weapons.client.WeaponArmPose;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses a player's arms for held weapons and their handling actions once vanilla has set up the
 * model, so other players show their aim and reload poses in third person.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void mhdrones$applyWeaponAim(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        WeaponArmPose.applyThirdPersonAim((PlayerModel<?>) (Object) this, entity);
    }
}
