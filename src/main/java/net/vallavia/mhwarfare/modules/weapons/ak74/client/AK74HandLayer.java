/*
 * Draws extra content at certain bones of the AK-74 GeckoLib model. At the muzzle bone it passes
 * the bone's pivot pose to ClientWeaponHandling.muzzle, and at casing_eject it captures that pose
 * for ClientCasingOrigin. At the two hand-anchor bones it draws the local player's arms through
 * ClientWeaponHandEvents. Each branch moves to the bone's pivot inside a paired pose-stack call,
 * so later bones are not affected. The casing and arm branches run only when AK74Renderer reports
 * the first-person held view.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.weapons.ak74.AK74Item;
import net.vallavia.mhwarfare.modules.weapons.client.ClientCasingOrigin;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandEvents;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class AK74HandLayer extends GeoRenderLayer<AK74Item> {
    /**
     * Kept as the concrete renderer type so the layer can ask it for the current stack, the
     * perspective and the rendered hand.
     */
    private final AK74Renderer renderer;

    public AK74HandLayer(AK74Renderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack, AK74Item animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if ("muzzle".equals(bone.getName())) {
            poseStack.m_85836_();
            try {
                // The pose is moved to the bone's pivot before the call, so the muzzle handling
                // receives the muzzle position; the paired call in finally runs even if that
                // handling throws.
                RenderUtils.translateToPivotPoint(poseStack, bone);
                // Outside the first-person held view the hand is passed as null, so muzzle
                // handling still runs for every other view.
                ClientWeaponHandling.muzzle(renderer.currentStack(), renderer.isFirstPersonHeldPerspective() ? renderer.localRenderedHand() : null, poseStack);
            } finally {
                poseStack.m_85849_();
            }
        }

        // The casing origin is captured only for the first-person held view, using the hand that
        // view reports.
        if (renderer.isFirstPersonHeldPerspective() && "casing_eject".equals(bone.getName())) {
            poseStack.m_85836_();
            try {
                RenderUtils.translateToPivotPoint(poseStack, bone);
                ClientCasingOrigin.capture(renderer.localRenderedHand(), poseStack);
            } finally {
                poseStack.m_85849_();
            }
        }

        // Both anchors share this branch; the bone name decides whether the holding arm or the
        // support arm is drawn.
        if (renderer.isFirstPersonHeldPerspective() && ("right_hand_anchor".equals(bone.getName()) || "left_hand_anchor".equals(bone.getName()))) {
            Minecraft minecraft = Minecraft.m_91087_();
            var hand = renderer.localRenderedHand();
            // Each of these cases returns from the whole method, which only skips the arm because
            // this branch is the last one.
            if (minecraft.f_91074_ == null || hand == null || minecraft.f_91074_.m_20145_()) {
                return;
            }
            // m_5737_ gives the arm for the main hand, so an off-hand weapon is held by the
            // opposite arm. Example: a player whose m_5737_ is RIGHT, holding the rifle in
            // OFF_HAND, gets LEFT here.
            var arm = minecraft.f_91074_.m_5737_();
            if (hand == net.minecraft.world.InteractionHand.OFF_HAND) {
                arm = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? net.minecraft.world.entity.HumanoidArm.LEFT : net.minecraft.world.entity.HumanoidArm.RIGHT;
            }
            boolean support = "left_hand_anchor".equals(bone.getName());
            var supportHand = hand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND;
            // The support arm is only drawn when the other hand is empty.
            if (support && !minecraft.f_91074_.m_21120_(supportHand).m_41619_()) {
                return;
            }
            // The support arm is the one opposite the holding arm, so the example above flips back
            // to RIGHT and side becomes 1.
            if (support) {
                arm = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? net.minecraft.world.entity.HumanoidArm.LEFT : net.minecraft.world.entity.HumanoidArm.RIGHT;
            }
            // side mirrors the signed angles below, so a left arm gets the same pose reflected.
            float side = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1.0f : -1.0f;
            poseStack.m_85836_();
            try {
                RenderUtils.translateToPivotPoint(poseStack, bone);
                // Offsets are in sixteenths. The support arm uses (0, -0.65, 0)/16 and angles
                // 12·side and -100, then a further 25·side and a 1.45 stretch on the second axis.
                // The holding arm uses (0, -1, 0.25)/16 with angles 8·side and -70.
                poseStack.m_252880_(0.0f, (support ? -0.65f : -1.0f) / 16.0f, (support ? 0.0f : 0.25f) / 16.0f);
                poseStack.m_252781_(Axis.f_252436_.m_252977_((support ? 12.0f : 8.0f) * side));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(support ? -100.0f : -70.0f));
                if (support) poseStack.m_252781_(Axis.f_252403_.m_252977_(25.0f * side));
                if (support) poseStack.m_85841_(1.0f, 1.45f, 1.0f);
                ClientWeaponHandEvents.renderAnchoredArm(poseStack, bufferSource, packedLight, minecraft.f_91074_, arm);
            } finally {
                poseStack.m_85849_();
                // Switch back to the model's buffer for the remaining bones.
                bufferSource.m_6299_(renderType);
            }
        }
    }
}
