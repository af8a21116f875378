/*
 * A GeckoLib-animated Makarov magazine item that also answers weapon actions. RELOAD and
 * EJECT_MAGAZINE are handed to MakarovPMGameplay to add or remove a single round, and the tooltip
 * reads the count from MakarovMagazineState. Registering as a synced animatable lets the server
 * fire the load_round animation by its controller and trigger names, which callers use through
 * these public constants.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import java.util.List;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.client.MakarovMagazineRenderer;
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

public final class MakarovMagazineItem extends Item
        implements GeoItem, WeaponActionItem {
    /**
     * Controller and trigger names are public so gameplay code can trigger the load animation by
     * the same strings registered below.
     */
    public static final String ANIMATION_CONTROLLER = "makarov_magazine_presentation";
    public static final String TRIGGER_LOAD_ROUND = "load_round";
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.makarov_magazine.idle");
    private static final RawAnimation LOAD_ROUND = RawAnimation.begin()
            .thenPlay("animation.makarov_magazine.load_round");
    private final AnimatableInstanceCache animationCache =
            GeckoLibUtil.createInstanceCache(this);

    public MakarovMagazineItem(Properties properties) {
        super(properties);
        // Registering as synced is what allows animations on this singleton item to be triggered
        // from the server side.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private MakarovMagazineRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new MakarovMagazineRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(
            AnimatableManager.ControllerRegistrar controllers
    ) {
        // The controller loops idle by default, and load_round plays once when triggered before
        // control returns to the idle state.
        controllers.add(new AnimationController<>(this,
                ANIMATION_CONTROLLER, 0,
                state -> state.setAndContinue(IDLE))
                .triggerableAnim(TRIGGER_LOAD_ROUND, LOAD_ROUND));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public boolean supportsWeaponAction(WeaponAction action) {
        // Only these two actions are claimed; any other action is reported as unsupported.
        return action == WeaponAction.RELOAD
                || action == WeaponAction.EJECT_MAGAZINE;
    }

    @Override
    public void handleWeaponAction(
            ServerPlayer player,
            InteractionHand hand,
            ItemStack stack,
            WeaponAction action
    ) {
        if (action == WeaponAction.RELOAD) {
            // On a bare magazine, RELOAD adds a single round and EJECT_MAGAZINE removes one,
            // rather than swapping whole magazines.
            MakarovPMGameplay.loadMagazineRound(player, stack);
        } else if (action == WeaponAction.EJECT_MAGAZINE) {
            MakarovPMGameplay.unloadMagazineRound(player, stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // Shows the current count over the fixed capacity, for example 5 of 8.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.makarov_magazine.rounds",
                        MakarovMagazineState.rounds(stack),
                        MakarovMagazineState.CAPACITY)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.makarov_magazine.reload")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
