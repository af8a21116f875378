// Stand-in for net.minecraft.client.model.HumanoidModel (its parts and arm poses; setupAnim turns the head, swings the arms
// and poses them; drawing is a no-op).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> implements ArmedModel {
    public final ModelPart f_102808_ = new ModelPart();
    public final ModelPart f_102811_ = new ModelPart();
    public final ModelPart f_102812_ = new ModelPart();
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;

    /**
     * The game's setupAnim also poses the body and legs, crouching, riding and the attack swing;
     * only the head and arms move here.
     */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = (float) Math.toRadians(netHeadYaw);
        f_102808_.f_104203_ = (float) Math.toRadians(headPitch);
        f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
        f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
        f_102811_.f_104204_ = f_102812_.f_104204_ = 0.0F;
        f_102811_.f_104205_ = f_102812_.f_104205_ = 0.0F;
        // While an item is used only its arm is posed; else both, the main arm last unless the off arm's pose is two-handed.
        boolean rightMain = entity.m_5737_() == HumanoidArm.RIGHT;
        if (entity.m_6117_()) {
            poseArm((entity.m_7655_() == InteractionHand.MAIN_HAND) == rightMain ? HumanoidArm.RIGHT : HumanoidArm.LEFT, entity);
        } else {
            HumanoidArm first = rightMain != (rightMain ? f_102815_ : f_102816_).twoHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            poseArm(first, entity);
            poseArm(first.m_20828_(), entity);
        }
    }

    /** The arm's pose: EMPTY and ITEM as the game's, any other through its Forge transformer. */
    private void poseArm(HumanoidArm arm, T entity) {
        ArmPose pose = arm == HumanoidArm.LEFT ? f_102815_ : f_102816_;
        ModelPart part = m_102851_(arm);
        if (pose == ArmPose.ITEM) part.f_104203_ = part.f_104203_ * 0.5F - (float) Math.PI / 10.0F;
        if (pose == ArmPose.EMPTY || pose == ArmPose.ITEM) part.f_104204_ = 0.0F;
        else pose.applyTransform(this, entity, arm);
    }

    public ModelPart m_102851_(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_;
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        m_102851_(arm).m_104299_(poseStack);
    }

    /**
     * Only EMPTY and ITEM are built in here; the game's bow, crossbow, spear, block and other
     * poses are absent, so any other pose acts only through a Forge transformer.
     */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        public static final ArmPose ITEM = new ArmPose("ITEM", false, null);

        private final String name;
        private final boolean twoHanded;
        private final IArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }

        public boolean m_102897_() { return twoHanded; }

        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            if (transformer != null) transformer.applyTransform(model, entity, arm);
        }

        @Override
        public String toString() { return name; }
    }
}
