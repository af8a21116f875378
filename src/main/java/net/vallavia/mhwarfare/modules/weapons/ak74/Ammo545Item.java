/*
 * Defines a 5.45 cartridge item tied to one CartridgeProfile, fixed at construction and N6 by
 * default. Its tooltip shows the profile's label, mass, muzzle speed and muzzle energy, with
 * tracer and armor lines only when the profile calls for them. GeckoLib renders it with a renderer
 * created on first use and loops an idle animation that has no triggers.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.weapons.ak74.client.Ammo545Renderer;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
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

public final class Ammo545Item extends Item implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.ammo_5_45.idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Each cartridge type needs its own item instance, since the profile cannot change after
     * construction.
     */
    private final CartridgeProfile profile;

    public Ammo545Item(Item.Properties properties) {
        this(properties, CartridgeProfile.N6);
    }

    public Ammo545Item(Item.Properties properties, CartridgeProfile profile) {
        super(properties);
        this.profile = profile;
    }

    public CartridgeProfile profile() {
        return profile;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Mass is multiplied by 1000 and printed with two decimals, so 0.00343 shows as 3.43;
        // Locale.ROOT keeps the dot separator. Speed is truncated to an int, and energy is
        // rounded, so 1398.6 shows as 1399.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.ammo.ballistics",
                profile.label,
                String.format(Locale.ROOT, "%.2f", profile.mass * 1000.0),
                (int) profile.muzzleSpeed,
                (int) Math.round(profile.energy(profile.muzzleSpeed))));
        if (profile.tracer()) tooltip.add(Component.m_237115_("tooltip.mhwarfare.ammo.tracer_7t3m"));
        // The armor share is shown as a truncated percentage, so 0.5 shows as 50; at zero the line
        // is left out.
        if (profile.armorFraction > 0) {
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.ammo.armor", (int) (profile.armorFraction * 100)));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private Ammo545Renderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused after that.
                if (renderer == null) {
                    renderer = new Ammo545Renderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller only loops IDLE, with no transition time.
        controllers.add(new AnimationController<>(this, "ammo_5_45_idle", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
