/*
 * GeckoLib item renderer base for infantry weapons that adjusts magazine bones in third-person
 * held views and reports which of the local player's hands a render pass belongs to.
 * renderRecursively wraps only bones named root2 or magazine_mesh in the two third-person hand
 * contexts, using a push and pop around WeaponArmPose.applyMagazineGrip; every other bone renders
 * unchanged. localRenderedHand maps the perspective's side to main or off hand using the player's
 * m_5737_ value. In third person it accepts the match only when the rendered stack is the very
 * object the player holds in that hand.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public abstract class InfantryWeaponGeoRenderer<T extends InfantryWeaponItem & GeoItem> extends GeoItemRenderer<T> {

    protected InfantryWeaponGeoRenderer(GeoModel<T> model) {
        super(model);
    }

    /** Applies the magazine grip transform to the magazine bones in third-person held views. */
    @Override
    public void renderRecursively(PoseStack poseStack, T item, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        boolean thirdPersonHeldItem = this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean magazineBone = "root2".equals(bone.getName()) || "magazine_mesh".equals(bone.getName());
        if ((!thirdPersonHeldItem || !magazineBone)) {
            super.renderRecursively(poseStack, item, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }

        // The push here and the pop in finally confine the grip transform to this bone and the
        // child bones it renders, and they restore the stack even if rendering throws.
        poseStack.m_85836_();
        try {
            // Passes the stack of this pass and the profile's twoHanded flag; the transform lands
            // on the pose stack before the bone itself is drawn.
            WeaponArmPose.applyMagazineGrip(currentStack(), poseStack, item.weaponPoseProfile().twoHanded(), partialTick);
            super.renderRecursively(poseStack, item, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Exposes the stack being rendered in this pass. */
    public ItemStack currentStack() {
        return this.getCurrentItemStack();
    }

    /**
     * True only for the two first-person hand contexts; localRenderedHand uses it both to admit a
     * perspective and to skip the stack identity check.
     */
    public boolean isFirstPersonHeldPerspective() {
        return this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    }

    /**
     * Returns the local player's hand rendered in this pass, or null when the perspective is not a
     * held one or, in third person, the rendered stack is not the local player's held stack.
     */
    public InteractionHand localRenderedHand() {
        // Non-held contexts such as GUI or ground yield null before the player is consulted.
        if (!isFirstPersonHeldPerspective()
                && this.renderPerspective != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && this.renderPerspective != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a local player in f_91074_ no hand can be attributed.
        if (minecraft.f_91074_ == null) {
            return null;
        }
        InteractionHand renderedHand = handForPerspective(minecraft.f_91074_.m_5737_());
        if (renderedHand == null) {
            return null;
        }
        if (isFirstPersonHeldPerspective()) {
            return renderedHand;
        }
        // Third-person passes may render other entities; only match the local player's own stack instance.
        ItemStack renderedStack = getCurrentItemStack();
        ItemStack predictedStack = renderedHand == InteractionHand.MAIN_HAND
                ? minecraft.f_91074_.m_21205_()
                : minecraft.f_91074_.m_21206_();
        return renderedStack == predictedStack ? renderedHand : null;
    }

    /**
     * Returns null only for a context with no side, which callers treat as no hand.
     */
    private InteractionHand handForPerspective(HumanoidArm mainArm) {
        boolean renderedRightSide;
        if (this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            renderedRightSide = true;
        } else if (this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            renderedRightSide = false;
        } else {
            return null;
        }
        // Worked case: THIRD_PERSON_LEFT_HAND with a left main arm gives false == false, so
        // MAIN_HAND; with a right main arm, false == true gives OFF_HAND.
        boolean renderedIsMain = renderedRightSide == (mainArm == HumanoidArm.RIGHT);
        return renderedIsMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }
}
