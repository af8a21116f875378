/*
 * A 9x18 cartridge item tied to one cartridge profile, which defaults to PM. It adds a tracer line
 * to the tooltip when that profile is a tracer, renders through a lazily created GeckoLib
 * renderer, and plays a single looping idle animation.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import java.util.List;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.client.Ammo9x18Renderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class Ammo9x18Item extends Item implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.ammo_9x18.idle");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed at construction, so each registered item instance stands for exactly one cartridge
     * variant.
     */
    private final CartridgeProfile profile;

    public Ammo9x18Item(Properties properties) {
        this(properties, CartridgeProfile.PM);
    }

    public Ammo9x18Item(Properties properties, CartridgeProfile profile) {
        super(properties);
        this.profile = profile;
    }

    public CartridgeProfile profile() {
        return profile;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Only tracer profiles add this extra line before the default tooltip.
        if (profile.tracer()) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.ammo.tracer_pm_estimated"));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private Ammo9x18Renderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request rather than at construction, so the renderer is only
                // built when the client actually asks for it.
                if (renderer == null) renderer = new Ammo9x18Renderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(
            AnimatableManager.ControllerRegistrar controllers
    ) {
        // A transition length of 0 switches to the looping idle immediately, with no blending.
        controllers.add(new AnimationController<>(this,
                "ammo_9x18_idle", 0,
                state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
