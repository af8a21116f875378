/*
 * Client-side, per-entity aiming presentation for the Stinger. presentationProgress keeps a weakly
 * held PoseState for each entity, advances its progress by real elapsed time, and returns an eased
 * value; applyThirdPersonPose uses that value to move both arms toward fixed targets. getArmPose,
 * applyThirdPersonPose and currentProgress each advance the state, so calls made close together
 * see a near-zero time step. The weapon arm recorded here decides which model part carries the
 * launcher.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public final class StingerClientPoseState {
    private static final double MAX_FRAME_SECONDS = 0.10D;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, PoseState> STATES = new WeakHashMap<>();

    private StingerClientPoseState() {
    }

    public static float presentationProgress(
            LivingEntity entity,
            InteractionHand observedHand) {
        if (entity == null) {
            return 0.0F;
        }

        PoseState state = STATES.computeIfAbsent(entity, ignored -> new PoseState());
        long now = System.nanoTime();
        // A fresh state starts its clock now, so its first step has a zero time step.
        if (state.lastNanos == 0L) {
            state.lastNanos = now;
        }

        boolean holdingStinger = entity.m_21205_().m_41720_() instanceof StingerLauncherItem
                || entity.m_21206_().m_41720_() instanceof StingerLauncherItem;
        // Letting go of the launcher clears progress at once, with no ease-out, and restarts the
        // clock.
        if (!holdingStinger) {
            state.progress = 0.0F;
            state.lastNanos = now;
            return 0.0F;
        }

        boolean usingStinger = entity.m_6117_()
                && entity.m_21211_().m_41720_() instanceof StingerLauncherItem;
        InteractionHand usedHand = usingStinger
                ? entity.m_7655_()
                : null;
        // A null observed hand, as passed by applyThirdPersonPose and currentProgress, counts any
        // Stinger use as aiming. A specific hand counts only when it is the hand in use.
        boolean aiming = usingStinger
                && (observedHand == null || usedHand == observedHand);
        // The weapon arm follows the used hand while aiming, otherwise the observed hand; with
        // neither, it keeps the last recorded arm.
        if (aiming && usedHand != null) {
            state.weaponArm = armForHand(entity, usedHand);
        } else if (observedHand != null) {
            state.weaponArm = armForHand(entity, observedHand);
        }

        // Cap the frame delta so a long pause does not snap the pose.
        double dt = Math.min(MAX_FRAME_SECONDS, Math.max(0.0D, (now - state.lastNanos) / 1_000_000_000.0D));

        // For example, after a 2-second stall the step is capped at 0.10 s, so progress moves as
        // if only a tenth of a second had passed.
        state.lastNanos = now;
        state.progress = StingerPresentationMath.advanceProgress(state.progress, aiming, dt);
        return StingerPresentationMath.easedProgress(state.progress);
    }

    public static void applyThirdPersonPose(
            HumanoidModel<?> model,
            LivingEntity entity,
            HumanoidArm ignoredArm) {
        float progress = presentationProgress(entity, null);
        // Zero eased progress leaves the model exactly as the caller set it.
        if (progress <= 0.0F) {
            return;
        }

        PoseState state = STATES.get(entity);
        HumanoidArm weaponArm = state == null ? entity.m_5737_() : state.weaponArm;
        ModelPart weapon = weaponArm == HumanoidArm.RIGHT
                ? model.f_102811_
                : model.f_102812_;
        ModelPart support = weaponArm == HumanoidArm.RIGHT
                ? model.f_102812_
                : model.f_102811_;
        // side mirrors the second and third targets for a left weapon arm, and the weapon and
        // support parts swap along with it.
        float side = weaponArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;

        // Each field is passed through Mth.m_14179_ with progress, its current value and a target.
        // Some targets add a share of the matching model.f_102808_ field.
        weapon.f_104203_ = Mth.m_14179_(
                progress,
                weapon.f_104203_,
                -1.38F + (model.f_102808_.f_104203_ * 0.48F));
        weapon.f_104204_ = Mth.m_14179_(
                progress,
                weapon.f_104204_,
                -0.16F * side + (model.f_102808_.f_104204_ * 0.22F));
        weapon.f_104205_ = Mth.m_14179_(progress, weapon.f_104205_, 0.08F * side);

        support.f_104203_ = Mth.m_14179_(
                progress,
                support.f_104203_,
                -1.12F + (model.f_102808_.f_104203_ * 0.36F));
        support.f_104204_ = Mth.m_14179_(
                progress,
                support.f_104204_,
                0.72F * side + (model.f_102808_.f_104204_ * 0.18F));
        support.f_104205_ = Mth.m_14179_(progress, support.f_104205_, -0.18F * side);
    }

    public static float currentProgress(LivingEntity entity) {
        return presentationProgress(entity, null);
    }

    /**
     * The main hand maps to entity.m_5737_(), and the off hand maps to the other arm.
     */
    private static HumanoidArm armForHand(LivingEntity entity, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            return entity.m_5737_();
        }
        return entity.m_5737_() == HumanoidArm.RIGHT
                ? HumanoidArm.LEFT
                : HumanoidArm.RIGHT;
    }

    private static final class PoseState {
        private long lastNanos;
        private float progress;
        /**
         * This stays RIGHT until a hand has been observed.
         */
        private HumanoidArm weaponArm = HumanoidArm.RIGHT;
    }
}
