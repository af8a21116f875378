/*
 * Renders the launcher through GeckoLib and tells its layers which of the local player's hands, if
 * any, the current draw belongs to. The constructor adds three layers in a fixed order: pose, tube
 * state, then missile texture. localRenderedHand combines the display context with the main-arm
 * side. In first person it accepts any stack; in third person it accepts only the exact held stack
 * instance.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Translates Minecraft's item display mode into the owning player's local hand and perspective. Remote players and other perspectives
 * therefore keep the authored model unchanged.
 */
public final class StingerLauncherRenderer extends GeoItemRenderer<StingerLauncherItem> {
    public StingerLauncherRenderer() {
        super(new StingerLauncherModel());
        // Layers run in the order they are added, so the root pose is set before the tube and
        // missile layers draw.
        this.addRenderLayer(new StingerLocalHeldPoseLayer(this));
        this.addRenderLayer(new StingerTubeStateLayer(this));
        this.addRenderLayer(new StingerLoadedMissileTextureLayer(this));
    }

    /**
     * Lets the layers read the stack being rendered, since they hold this renderer and not
     * GeckoLib's internal accessor.
     */
    public ItemStack currentStack() {
        return getCurrentItemStack();
    }

    public boolean isHeldPerspective() {
        return isFirstPersonPerspective()
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    public InteractionHand localRenderedHand() {
        if (!isHeldPerspective()) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return null;

        // The hand is derived from the display side and m_5737_, so a left-handed player sees the
        // right-side context mapped to the off hand.
        InteractionHand renderedHand = handForPerspective(minecraft.f_91074_.m_5737_());
        if (renderedHand == null) return null;

        // First-person stacks are always the local player's own hands.
        if (isFirstPersonPerspective()) return renderedHand;

        // Third-person stacks count only when they are the local player's held stack instance.
        ItemStack rendered = getCurrentItemStack();
        ItemStack localHeld = renderedHand == InteractionHand.MAIN_HAND
                ? minecraft.f_91074_.m_21205_()
                : minecraft.f_91074_.m_21206_();
        // Compares by identity, so an equal but separate stack from another player is rejected.
        return rendered == localHeld ? renderedHand : null;
    }

    private boolean isFirstPersonPerspective() {
        return this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    }

    /**
     * Maps a display side to a hand. For example, THIRD_PERSON_RIGHT_HAND with a RIGHT main arm
     * gives MAIN_HAND, and with a LEFT main arm gives OFF_HAND. Non-hand contexts give null.
     */
    private InteractionHand handForPerspective(HumanoidArm mainArm) {
        boolean right;
        if (this.renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            right = true;
        } else if (this.renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            right = false;
        } else {
            return null;
        }
        boolean renderedArmIsMain = right == (mainArm == HumanoidArm.RIGHT);
        return renderedArmIsMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }
}
