/*
 * Stinger launcher item that keeps its tube state in the stack's tag through StingerTubeState. It
 * gives the client a GeckoLib renderer, a looping carry animation with triggerable reload and
 * inspect animations, and a shoulder arm pose driven by StingerClientPoseState. Using the item
 * cancels any inspection for a server player, calls player.m_6672_ on the hand, and plays a search
 * tone only for a ready tube. The tooltip reads the same tag, and the static getter and setter
 * forward to StingerTubeState.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger;

import java.util.List;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceSounds;
import net.vallavia.mhwarfare.modules.ordnance.stinger.client.StingerClientPoseState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.client.StingerLauncherRenderer;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class StingerLauncherItem extends Item implements GeoItem {
    /**
     * Anyone triggering TRIGGER_RELOAD must use this same controller name, because
     * registerControllers registers the triggers under it.
     */
    public static final String ANIMATION_CONTROLLER = "stinger_presentation";
    public static final String TRIGGER_RELOAD = "reload";

    private static final RawAnimation CARRY_IDLE = RawAnimation.begin().thenLoop("animation.stinger.carry_idle");
    private static final RawAnimation RELOAD = RawAnimation.begin().thenPlay("animation.stinger.reload");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public StingerLauncherItem(Properties properties) {
        super(properties);
        // GeckoLib needs a singleton animatable registered this way before server-triggered
        // animations such as TRIGGER_RELOAD can be synced to clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Its callback leaves all arm placement to
            // StingerClientPoseState.applyThirdPersonPose, which does nothing while eased progress
            // is zero.
            private final HumanoidModel.ArmPose THIRD_PERSON_SHOULDER_POSE = HumanoidModel.ArmPose.create(
                    "MHWARFARE_STINGER_SHOULDER",
                    true,
                    StingerClientPoseState::applyThirdPersonPose);

            private StingerLauncherRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused afterwards.
                if (renderer == null) {
                    renderer = new StingerLauncherRenderer();
                }
                return renderer;
            }

            @Override
            public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entityLiving,
                    InteractionHand hand,
                    ItemStack itemStack) {
                // Advance the per-entity presentation state for the observed hand.
                StingerClientPoseState.presentationProgress(entityLiving, hand);
                // Every entity and hand gets the same pose object, and whether the arms move is
                // decided later from the advanced progress.
                return THIRD_PERSON_SHOULDER_POSE;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches animations instantly, and with no trigger active the
        // controller keeps looping CARRY_IDLE. The inspect_end trigger simply plays CARRY_IDLE
        // again, which cuts an inspect short.
        controllers.add(new AnimationController<StingerLauncherItem>(
                        this,
                        ANIMATION_CONTROLLER,
                        0,
                        state -> state.setAndContinue(CARRY_IDLE))
                .triggerableAnim(TRIGGER_RELOAD, RELOAD)
                .triggerableAnim(
                        "inspect",
                        RawAnimation.begin().thenPlay("animation.stinger.inspect"))
                .triggerableAnim("inspect_end", CARRY_IDLE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level,
            Player player,
            InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a server player has its inspection cancelled, and the cancel runs before
        // player.m_6672_.
        if (player instanceof ServerPlayer serverPlayer) {
            WeaponHandling.cancelInspection(serverPlayer, stack);
        }
        player.m_6672_(hand);
        // The tone is gated on level.f_46443_ and a READY tube, so a spent tube never plays it.
        if (level.f_46443_ && StingerTubeState.read(stack) == StingerTubeState.READY) {
            level.m_6269_(
                    player,
                    player,
                    OrdnanceSounds.STINGER_SEARCH_TONE.get(),
                    SoundSource.PLAYERS,
                    0.55F,
                    1.00F);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.stinger.presentation_foundation")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.stinger.ads")
                .m_130940_(ChatFormatting.GRAY));
        // Anything other than SPENT shows as ready in both text and colour, including a stack with
        // no tube tag.
        String tubeKey = StingerTubeState.read(stack) == StingerTubeState.SPENT
                ? "tooltip.mhwarfare.stinger.tube_spent"
                : "tooltip.mhwarfare.stinger.tube_ready";
        tooltip.add(Component.m_237115_(tubeKey).m_130940_(
                StingerTubeState.read(stack) == StingerTubeState.SPENT
                        ? ChatFormatting.DARK_GRAY
                        : ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.stinger.targeting")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.stinger.reload")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The lines added above come before whatever the superclass appends.
        super.m_7373_(stack, level, tooltip, flag);
    }

    /**
     * This forwards to StingerTubeState.read, which returns READY for null, empty, untagged or
     * unrecognised stacks.
     */
    public static StingerTubeState getTubeState(ItemStack stack) {
        return StingerTubeState.read(stack);
    }

    public static void setTubeState(ItemStack stack, StingerTubeState state) {
        // Null or empty stacks are left unchanged, and a null state is stored as READY.
        StingerTubeState.write(stack, state);
    }
}
