/*
 * Per-bone layer on the pistol model that records where probe bones sit and draws the local
 * player's arms on anchor bones. The muzzle pose goes to ClientWeaponHandling.muzzle in every
 * perspective, with a hand only when the pistol is held in first person. The casing_eject pose is
 * captured only in that perspective. Each transform sits between paired m_85836_ and m_85849_
 * calls in try/finally, so the pose is restored for later bones even if a call throws.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.weapons.client.ClientCasingOrigin;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandEvents;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class MakarovPMHandLayer extends GeoRenderLayer<MakarovPMItem> {
  private final MakarovPMRenderer renderer;

  public MakarovPMHandLayer(MakarovPMRenderer renderer) {
    super(renderer);
    this.renderer = renderer;
  }

  @Override
  public void renderForBone(PoseStack pose, MakarovPMItem item, GeoBone bone, RenderType renderType,
      MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int light, int overlay) {
    if ("muzzle".equals(bone.getName())) {
      pose.m_85836_();
      try {
        RenderUtils.translateToPivotPoint(pose, bone);
        // A null hand is passed outside held first person.
        ClientWeaponHandling.muzzle(renderer.currentStack(), renderer.isFirstPersonHeldPerspective()
            ? renderer.localRenderedHand()
            : null, pose);
      } finally {
        pose.m_85849_();
      }
    }
    if (renderer.isFirstPersonHeldPerspective() && "casing_eject".equals(bone.getName())) {
      pose.m_85836_();
      try {
        RenderUtils.translateToPivotPoint(pose, bone);
        ClientCasingOrigin.capture(renderer.localRenderedHand(), pose);
      } finally {
        pose.m_85849_();
      }
    }
    // Only the two anchor bones, and only in held first person, go on to draw an arm.
    if (!renderer.isFirstPersonHeldPerspective()
        || !"right_hand_anchor".equals(bone.getName()) && !"left_hand_anchor".equals(bone.getName())) {
      return;
    }
    Minecraft minecraft = Minecraft.m_91087_();
    InteractionHand renderedHand = renderer.localRenderedHand();
    // Returns without drawing when f_91074_ is null, no rendered hand is known, or m_20145_ is
    // true.
    if (minecraft.f_91074_ == null || renderedHand == null || minecraft.f_91074_.m_20145_()) {
      return;
    }
    // Starts from the side f_91074_.m_5737_ gives and flips it for an off-hand hold. Example:
    // RIGHT held in OFF_HAND draws the LEFT arm.
    HumanoidArm arm = minecraft.f_91074_.m_5737_();
    if (renderedHand == InteractionHand.OFF_HAND) {
      arm = arm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }
    // The left anchor draws the support arm. That happens only when the other hand's stack reports
    // m_41619_ and canUseTwoHandedPose allows it, and the arm is on the side opposite the trigger
    // arm. Example: RIGHT in MAIN_HAND gives trigger RIGHT and support LEFT.
    boolean support = "left_hand_anchor".equals(bone.getName());
    if (support) {
      InteractionHand other = renderedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
      if (!minecraft.f_91074_.m_21120_(other).m_41619_()) {
        return;
      }
      if (!item.canUseTwoHandedPose(minecraft.f_91074_, renderedHand)) {
        return;
      }
      arm = arm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }
    // The first rotation's angle, -25 degrees for support or 10 for trigger, is multiplied by
    // side, so a left arm gets the mirrored sign.
    float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
    pose.m_85836_();
    try {
      RenderUtils.translateToPivotPoint(pose, bone);
      // Offsets are written in model pixels and divided by 16: the support arm uses y -1.4 and z
      // 0, the trigger arm y -0.8 and z 1.5.
      pose.m_252880_(0.0F, (support ? -1.4F : -0.8F) / 16.0F, (support ? 0.0F : 1.5F) / 16.0F);
      pose.m_252781_(Axis.f_252436_.m_252977_((support ? -25.0F : 10.0F) * side));
      pose.m_252781_(Axis.f_252529_.m_252977_(-75.0F));
      pose.m_85841_(0.561797752809F, 0.561797752809F, 0.561797752809F);
      ClientWeaponHandEvents.renderAnchoredArm(pose, buffers, light, minecraft.f_91074_, arm);
    } finally {
      pose.m_85849_();
      // Requests renderType again after the arm used other buffers, so the remaining pistol bones
      // go back to the model's buffer.
      buffers.m_6299_(renderType);
    }
  }
}
