/*
 * Poses a player's arms in third person for held weapons and their handling actions, and makes the
 * rendered item and magazine follow those poses. applyThirdPersonAim runs first. It resets the
 * shared maps and currentGrip, then writes arm rotations for each hand. It also puts the forward
 * arm of a model-anchored weapon into GRIP_OWNERS and records, in HELD_ROTATIONS, the rotation the
 * item should keep during a rifle bolt reload. applyHeldItemTransform then captures the free
 * support palm for that arm and applies the arm transform. applyMagazineGrip must follow in the
 * same item render, because the next applyHeldItemTransform call resets currentGrip.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandlingPoseMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person and third-person arm transforms for weapon interaction. */
public final class WeaponArmPose {
    /**
     * Captures the support palm first, so currentGrip only ever belongs to the arm now being
     * rendered. With no HELD_ROTATIONS entry the arm transform runs as is. Otherwise the stored
     * rotation is swapped in just for m_104299_, and the finally block restores the live rotation.
     * The item therefore stays at the grip pose while the arm model keeps its bolt-hand rotation.
     */
    public static void applyHeldItemTransform(ModelPart arm, PoseStack poseStack) {
        captureSupportPalm(arm, poseStack);
        HeldRotation held = HELD_ROTATIONS.get(arm);
        if (held == null) {
            arm.m_104299_(poseStack);
            return;
        }
        float x = arm.f_104203_;
        float y = arm.f_104204_;
        float z = arm.f_104205_;
        try {
            arm.f_104203_ = held.x();
            arm.f_104204_ = held.y();
            arm.f_104205_ = held.z();
            arm.m_104299_(poseStack);
        } finally {
            arm.f_104203_ = x;
            arm.f_104204_ = y;
            arm.f_104205_ = z;
        }
    }

    /** Records the free support hand's palm matrix while a magazine action plays. */
    private static void captureSupportPalm(ModelPart arm, PoseStack poseStack) {
        // Cleared first so that a frame left from an earlier arm or render never reaches
        // applyMagazineGrip when this arm has no grip owner.
        currentGrip = null;
        GripOwner owner = GRIP_OWNERS.get(arm);
        if (owner == null) return;

        ClientWeaponHandling.State handling = ClientWeaponHandling.get(owner.actor, owner.hand);
        InteractionHand support = owner.hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // A palm is captured only during a magazine action with an empty support hand.
        if (handling == null || !handling.magazineAction()
                || !owner.actor.m_21120_(support).m_41619_()) return;

        // Which model arm this is decides both which arm supplies the palm and the sign of the
        // palm's x offset.
        boolean rightFromPlayer = arm == owner.model.f_102812_;
        ModelPart supportArm = rightFromPlayer ? owner.model.f_102811_ : owner.model.f_102812_;
        boolean slim = owner.actor instanceof AbstractClientPlayer player
                && "slim".equals(player.m_108564_());
        // Pushed so the support arm transform and palm offset are undone by the pop in the finally
        // block and never leak into the item's own pose.
        poseStack.m_85836_();
        try {
            supportArm.m_104299_(poseStack);
            // Offset from the arm pivot to the palm; slim arms are half a pixel narrower.
            poseStack.m_252880_((slim ? 0.5f : 1.0f) * (rightFromPlayer ? -1 : 1)
                    / 16.0f, 0.5f, 0.0f);
            // The pose is copied into a new Matrix4f because the stack entry is popped right
            // after. For example, a wide arm with rightFromPlayer set is shifted by -1/16 =
            // -0.0625 in x and 0.5 in y before the copy.
            currentGrip = new GripFrame(owner.actor, owner.hand, owner.actor.m_21120_(owner.hand),
                    new Matrix4f(poseStack.m_85850_().m_252922_()));
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Moves the rendered magazine toward the captured support palm while a
     * magazine action is playing.
     */
    public static void applyMagazineGrip(ItemStack stack, PoseStack poseStack,
            boolean magazineWell, float partialTick) {
        GripFrame frame = currentGrip;
        // The frame must hold this very stack instance, and the actor must still hold it in that
        // hand; otherwise the magazine keeps its own pose.
        if (frame == null || frame.stack != stack || frame.actor.m_21120_(frame.hand) != stack) return;
        ClientWeaponHandling.State handling = ClientWeaponHandling.get(frame.actor, frame.hand);
        if (handling == null || !handling.magazineAction()) return;

        float raw = handling.progress(partialTick);
        // The magazine follows the hand from 10-20% progress; reloads release it again near the end.
        float follow = WeaponHandlingPoseMath.smooth(0.10f, 0.20f, raw);
        if (handling.kind == WeaponHandling.Kind.RELOAD)
            follow *= 1.0f - WeaponHandlingPoseMath.smooth(0.65f, 0.74f, raw);
        // At zero follow the magazine pose is left exactly as the caller set it.
        if (follow <= 0.0f) return;

        // The palm is turned half a turn about X, then translated in the scaled space. With a
        // magazine well the scale is 0.8 and the double negation gives a shift of +2.8/16 = 0.175
        // in y and +1.1/16 = 0.06875 in z. Without one the scale is 1 and the shift is -0.15/16 in
        // y and -0.9/16 in z.
        Matrix4f target = new Matrix4f(frame.palm)
                .rotateX((float) Math.PI)
                .scale(magazineWell ? 0.8f : 1.0f)
                .translate(0.0f, -(magazineWell ? -2.8f : 0.15f) / 16.0f,
                        -(magazineWell ? -1.1f : 0.9f) / 16.0f);
        // This is the live matrix of the stack's top entry, so the writes below change the pose
        // the caller renders the magazine with.
        Matrix4f current = poseStack.m_85850_().m_252922_();
        if (follow >= 1.0f) {
            current.set(target);
        } else {
            // Between the two poses, translation, scale and rotation are split out and blended
            // separately, with rotation by slerp, then recombined into the matrix.
            Vector3f position = current.getTranslation(new Vector3f())
                    .lerp(target.getTranslation(new Vector3f()), follow);
            Vector3f scale = current.getScale(new Vector3f())
                    .lerp(target.getScale(new Vector3f()), follow);
            Quaternionf rotation = current.getUnnormalizedRotation(new Quaternionf())
                    .slerp(target.getUnnormalizedRotation(new Quaternionf()), follow);
            current.translationRotateScale(position, rotation, scale);
        }
        // Recompute the normal matrix from the updated pose.
        poseStack.m_85850_().m_252922_().normal(poseStack.m_85850_().m_252943_());
    }

    /**
     * Drops every grip owner, held rotation and the current grip frame at once.
     */
    public static void clearRenderState() {
        GRIP_OWNERS.clear();
        HELD_ROTATIONS.clear();
        currentGrip = null;
    }

    private record GripOwner(PlayerModel<?> model, LivingEntity actor, InteractionHand hand) {}
    private record GripFrame(LivingEntity actor, InteractionHand hand, ItemStack stack, Matrix4f palm) {}
    private record HeldRotation(float x, float y, float z) {}
    /**
     * Keyed by ModelPart identity. applyThirdPersonAim clears it at its start, so only arms from
     * the latest aim pass can capture a palm.
     */
    private static final IdentityHashMap<ModelPart, GripOwner> GRIP_OWNERS = new IdentityHashMap<>();
    /**
     * Rotation the held item uses in place of the arm's live one. An entry is written only while a
     * rifle bolt reload has load above zero.
     */
    private static final WeakHashMap<ModelPart, HeldRotation> HELD_ROTATIONS = new WeakHashMap<>();
    /**
     * Palm frame of the support hand for the arm currently being rendered, or null.
     */
    private static GripFrame currentGrip;

    private WeaponArmPose() {
    }

    public static HumanoidModel.ArmPose safeVanillaItemPose() {
        return HumanoidModel.ArmPose.ITEM;
    }

    /** Applies third-person arm rotations for held weapons and handling actions. */
    public static void applyThirdPersonAim(PlayerModel<?> model, LivingEntity actor) {
        // Reset before any early return, so an actor that stops qualifying leaves no stale held
        // rotation or grip for this model.
        HELD_ROTATIONS.remove(model.f_102811_);
        HELD_ROTATIONS.remove(model.f_102812_);
        GRIP_OWNERS.clear();
        currentGrip = null;
        // Actors in any of these three states keep the incoming pose untouched.
        if (actor.m_6069_() || actor.m_21255_() || actor.m_5803_()) return;
        ClientWeaponAimState.observeForRender(actor);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = actor.m_21120_(hand);
            ClientWeaponHandling.State handling = ClientWeaponHandling.get(actor, hand);
            float partialTick = Minecraft.m_91087_().m_91296_();
            float progress = handling == null ? 0.0f : handling.progress(partialTick);
            // The forward arm holds this hand's stack: the main arm for MAIN_HAND, and m_20828_ of
            // it for OFF_HAND. side is +1 for right and -1 for left so yaw and roll mirror; for
            // example, 0.04 * side rolls the right arm by 0.04 and the left by -0.04.
            HumanoidArm arm = actor.m_5737_();
            if (hand == InteractionHand.OFF_HAND) arm = arm.m_20828_();
            float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
            ModelPart forward = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
            ModelPart support = arm == HumanoidArm.RIGHT ? model.f_102812_ : model.f_102811_;
            InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            // The support arm is posed only when the other hand is empty; otherwise it keeps the
            // pose it already has.
            boolean supportVanilla = actor.m_21120_(otherHand).m_41619_();
            if (stack.m_41720_() instanceof InfantryWeaponItem weapon
                    && weapon.usesModelAnchoredHand()) {
                GRIP_OWNERS.put(forward, new GripOwner(model, actor, hand));
                float aim = ClientWeaponAimState.presentationProgress(actor, hand);
                boolean rifle = weapon.weaponPoseProfile().twoHanded();
                // For a two-handed weapon at aim 0, the x target is -1.03 plus 0.65 of the
                // f_102808_ pitch; at aim 1 it is -1.5707964 plus the full pitch. One-handed
                // weapons use aim as the blend, so at aim 0 they keep the incoming rotation.
                float blend = rifle ? 1.0f : aim;
                // Two-handed weapons always take the weapon pose; a free support hand holds the front.
                forward.f_104203_ = Mth.m_14179_(blend, forward.f_104203_,
                        Mth.m_14179_(aim, -1.03f, -1.5707964f)
                                + model.f_102808_.f_104203_ * (rifle ? Mth.m_14179_(aim, 0.65f, 1.0f) : 1.0f));
                forward.f_104204_ = Mth.m_14179_(blend, forward.f_104204_,
                        model.f_102808_.f_104204_ + (rifle ? -0.08f * side : 0.0f));
                forward.f_104205_ = Mth.m_14179_(blend, forward.f_104205_, 0.04f * side);
                if (rifle && supportVanilla) {
                    support.f_104203_ = Mth.m_14179_(aim, -1.2f, -1.48f)
                            + model.f_102808_.f_104203_ * Mth.m_14179_(aim, 0.75f, 1.0f);
                    support.f_104204_ = model.f_102808_.f_104204_ + 0.55f * side;
                    support.f_104205_ = -0.12f * side;
                }
                // Magazine actions override the aim pose, weighted by the 0.12 to 0.90 envelope of
                // progress. The forward arm tucks in, while the support arm moves from near the
                // weapon toward pitch -0.08 and yaw -0.10 * side as receive rises.
                if (handling != null && handling.magazineAction()) {
                    float grip = WeaponHandlingPoseMath.envelope(progress, 0.12f, 0.90f);
                    // Ejection sweeps the support hand away; reloads follow the pocket curve.
                    float receive = handling.kind == WeaponHandling.Kind.EJECT
                            ? WeaponHandlingPoseMath.smooth(0.15f, 0.75f, progress)
                            : WeaponHandlingPoseMath.pocket(progress);
                    forward.f_104203_ = Mth.m_14179_(grip, forward.f_104203_,
                            -1.12f + model.f_102808_.f_104203_ * 0.65f);
                    forward.f_104204_ = Mth.m_14179_(grip, forward.f_104204_,
                            model.f_102808_.f_104204_ - 0.22f * side);
                    forward.f_104205_ = Mth.m_14179_(grip, forward.f_104205_, -0.16f * side);
                    if (supportVanilla) {
                        support.f_104203_ = Mth.m_14179_(grip, support.f_104203_,
                                Mth.m_14179_(receive, -1.15f + model.f_102808_.f_104203_ * 0.65f, -0.08f));
                        support.f_104204_ = Mth.m_14179_(grip, support.f_104204_,
                                model.f_102808_.f_104204_ * (1.0f - receive)
                                        + Mth.m_14179_(receive, 0.68f, -0.10f) * side);
                        support.f_104205_ = Mth.m_14179_(grip, support.f_104205_, -0.16f * side);
                    }
                    if (rifle && supportVanilla && handling.kind == WeaponHandling.Kind.RELOAD) {
                        float load = WeaponHandlingPoseMath.boltHand(progress);
                        // The rotation stored here is the grip pose before the bolt-hand blend
                        // below. The held item keeps that pose while the arm alone swings on
                        // toward the bolt.
                        if (load > 0.0f && supportVanilla)
                            HELD_ROTATIONS.put(forward, new HeldRotation(
                                    forward.f_104203_, forward.f_104204_, forward.f_104205_));
                        forward.f_104203_ = Mth.m_14179_(load, forward.f_104203_,
                                -1.55f + model.f_102808_.f_104203_ * 0.65f);
                        forward.f_104204_ = Mth.m_14179_(load, forward.f_104204_,
                                model.f_102808_.f_104204_ - 0.42f * side);
                        forward.f_104205_ = Mth.m_14179_(load, forward.f_104205_, 0.16f * side);
                    }
                } else if (handling != null && handling.kind == WeaponHandling.Kind.SELECTOR) {
                    // Yaw is nudged by 0.10 * side * sin(pi * progress). This is zero at both ends
                    // of the action and peaks at 0.10 at progress 0.5.
                    forward.f_104204_ += 0.10f * side * (float) Math.sin(Math.PI * progress);
                }
            }
            // Stinger reloads are posed outside the anchored-hand block and run after it for the
            // same hand, so they blend from whatever that block left.
            if (stack.m_41720_() instanceof StingerLauncherItem
                    && handling != null && handling.kind == WeaponHandling.Kind.RELOAD) {
                float load = WeaponHandlingPoseMath.envelope(progress, 0.22f, 0.65f);
                forward.f_104203_ = Mth.m_14179_(load, forward.f_104203_,
                        -1.06f + model.f_102808_.f_104203_ * 0.48f);
                forward.f_104204_ = Mth.m_14179_(load, forward.f_104204_,
                        model.f_102808_.f_104204_ * 0.22f - 0.14f * side);
                if (supportVanilla) {
                    support.f_104203_ = Mth.m_14179_(load, support.f_104203_,
                            -0.95f + model.f_102808_.f_104203_ * 0.36f);
                    support.f_104204_ = Mth.m_14179_(load, support.f_104204_,
                            model.f_102808_.f_104204_ * 0.18f + 0.60f * side);
                }
            }
            // Inspect applies to any item in this hand and runs last, so it blends over the poses
            // above. Its present turn adds yaw and roll outside the envelope. A Makarov leaves the
            // support arm unchanged.
            if (handling != null && handling.kind == WeaponHandling.Kind.INSPECT) {
                float inspect = WeaponHandlingPoseMath.envelope(progress, 0.14f, 0.82f);
                float present = WeaponHandlingPoseMath.inspectTurn(progress);
                forward.f_104203_ = Mth.m_14179_(inspect, forward.f_104203_,
                        -1.28f + model.f_102808_.f_104203_ * 0.65f);
                forward.f_104204_ = Mth.m_14179_(inspect, forward.f_104204_,
                        model.f_102808_.f_104204_ - 0.30f * side) + 0.14f * side * present;
                forward.f_104205_ += 0.09f * side * present;
                if (supportVanilla && !(stack.m_41720_() instanceof MakarovPMItem)) {
                    support.f_104203_ = Mth.m_14179_(inspect, support.f_104203_,
                            -1.30f + model.f_102808_.f_104203_ * 0.65f);
                    support.f_104204_ = Mth.m_14179_(inspect, support.f_104204_,
                            model.f_102808_.f_104204_ + 0.52f * side);
                }
            }
        }
    }
}
