// Stand-in for net.minecraft.client.model.PlayerModel. At the tail of setupAnim it poses the arms through the mod's
// WeaponArmPose.applyThirdPersonAim, as the mod's PlayerModelMixin makes it do.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponArmPose;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_ = new ModelPart();
    public final ModelPart f_103375_ = new ModelPart();
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    public boolean slim() { return slim; }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        WeaponArmPose.applyThirdPersonAim(this, entity);
    }
}
