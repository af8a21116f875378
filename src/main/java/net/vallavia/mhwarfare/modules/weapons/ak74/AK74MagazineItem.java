/*
 * Defines the magazine item, which GeckoLib renders and animates and which takes reload and
 * eject-magazine weapon actions. Both actions are handed to AK74Gameplay with the player and the
 * magazine stack. The round count and next cartridge come from AK74MagazineState, and the tooltip
 * shows them. The animation controller loops an idle clip, and a named trigger can play a one-shot
 * load_round clip over it.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

import java.util.List;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.client.AK74MagazineRenderer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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

public final class AK74MagazineItem extends Item implements GeoItem, WeaponActionItem {
    /**
     * These names are public so other code can address this controller and trigger;
     * registerControllers uses the same constants, so changing them changes both ends.
     */
    public static final String ANIMATION_CONTROLLER = "ak_74m_magazine_presentation";
    public static final String TRIGGER_LOAD_ROUND = "load_round";

    /**
     * IDLE repeats with thenLoop, while LOAD_ROUND plays once with thenPlay and then yields back
     * to the controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.ak_74m_magazine.idle");
    private static final RawAnimation LOAD_ROUND = RawAnimation.begin().thenPlay("animation.ak_74m_magazine.load_round");

    /**
     * Created once per item instance and handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public AK74MagazineItem(Item.Properties properties) {
        super(properties);
        // GeckoLib needs this registration so that animations triggered on the server reach
        // clients for this singleton item.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on the first getCustomRenderer call and reused after that.
        consumer.accept(new IClientItemExtensions() {
            private AK74MagazineRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new AK74MagazineRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The zero transition length switches clips without blending, and the handler keeps
        // requesting IDLE so the loop resumes after a triggered load_round finishes.
        controllers.add(new AnimationController<>(this, ANIMATION_CONTROLLER, 0, state -> state.setAndContinue(IDLE))
                .triggerableAnim(TRIGGER_LOAD_ROUND, LOAD_ROUND));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public boolean supportsWeaponAction(WeaponAction action) {
        // Only these two actions are accepted; this must stay in step with the branches in
        // handleWeaponAction.
        return action == WeaponAction.RELOAD || action == WeaponAction.EJECT_MAGAZINE;
    }

    @Override
    public void handleWeaponAction(ServerPlayer player, InteractionHand hand, ItemStack stack, WeaponAction action) {
        // Actions outside the two branches fall through and do nothing.
        if (action == WeaponAction.RELOAD) {
            AK74Gameplay.loadMagazineRound(player, stack);
        } else if (action == WeaponAction.EJECT_MAGAZINE) {
            AK74Gameplay.unloadMagazineRound(player, stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The rounds line always appears, filled with the current count and CAPACITY, for example
        // 12 and 30, in gray.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.ak74_magazine.rounds", AK74MagazineState.rounds(stack), AK74MagazineState.CAPACITY).m_130940_(ChatFormatting.GRAY));
        // The next-cartridge line needs at least one round, because next() falls back to N6 on an
        // empty magazine.
        if (AK74MagazineState.rounds(stack) > 0) {
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.ammo.next", AK74MagazineState.next(stack).label).m_130940_(ChatFormatting.GRAY));
        }
        // A fixed reload hint in dark gray, added after the ammo lines.
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74_magazine.reload").m_130940_(ChatFormatting.DARK_GRAY));
        // The parent is called last, so its lines follow the ones above.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
