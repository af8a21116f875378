/*
 * AK-74 rifle item. It reports caliber, 30-round capacity, damage, range and casing, pose and aim
 * profiles to the InfantryWeaponItem base. Round counts and the next cartridge are read from
 * AK74State and AK74MagazineState. FIRE, RELOAD, EJECT_MAGAZINE and TOGGLE_SAFETY go to
 * AK74Gameplay, while INSPECT is declined. Two GeckoLib controllers animate it: one loops an
 * animation named after the stack's mode, and the other idles and plays the triggers that
 * AK74Gameplay fires by name. The tooltip shows the round count or the missing magazine, then
 * controls, mode and specification lines.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

import java.util.List;

import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.ak74.client.AK74Renderer;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingType;
import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.presentation.CasingEjectionProfile;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAimProfile;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponPoseProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AK74Item extends InfantryWeaponItem implements GeoItem, WeaponActionItem {
    /**
     * Must match the controller name registered in registerControllers, because
     * AK74Gameplay.trigger sends trigger names to it.
     */
    public static final String ANIMATION_CONTROLLER = "ak_74m_presentation";
    /**
     * These trigger names are shared with AK74Gameplay and must match the triggerableAnim keys
     * registered below.
     */
    public static final String TRIGGER_FIRE = "fire";
    public static final String TRIGGER_FIRE_ALTERNATE = "fire_alternate";
    public static final String TRIGGER_RELOAD = "reload";
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.ak_74m.idle");
    private static final RawAnimation FIRE =
            RawAnimation.begin().thenPlay("animation.ak_74m.fire");
    private static final RawAnimation RELOAD =
            RawAnimation.begin().thenPlay("animation.ak_74m.reload");
    private static final CasingEjectionProfile EJECTION = new CasingEjectionProfile(
            0.40D, 0.300D, -0.230D,
            0.105D, 0.165D, 0.080D,
            0.145D, 0.055D, 0.025D
    );

    /**
     * One GeckoLib cache per item instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public AK74Item(Item.Properties properties) {
        super(properties);
        // Registers the item with GeckoLib's synced animatables so that triggerAnim calls made on
        // the server by AK74Gameplay can reach clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public String ammunitionCaliber() {
        return "5.45×39";
    }

    @Override
    public int magazineCapacity() {
        return 30;
    }

    @Override
    public int magazineRounds(ItemStack stack) {
        return AK74State.rounds(stack);
    }

    @Override
    public boolean hasInsertedMagazine(ItemStack stack) {
        return AK74State.hasMagazine(stack);
    }

    @Override
    public float baseShotDamage() {
        return AK74Gameplay.DAMAGE;
    }

    @Override
    public CartridgeProfile cartridgeProfile(ItemStack stack) {
        // Uses the same lookup that fire performs before spending a round, so it reflects the
        // inserted magazine's next cartridge.
        return AK74MagazineState.next(AK74State.insertedMagazine(stack));
    }

    @Override
    public boolean shouldCauseReequipAnimation(
            ItemStack oldStack, ItemStack newStack, boolean slotChanged
    ) {
        // When the same item stays in the same slot, stack updates such as round or mode changes
        // skip the re-equip animation; everything else defers to super.
        if (!slotChanged && oldStack.m_41720_() == this && newStack.m_41720_() == this) return false;
        return super.shouldCauseReequipAnimation(oldStack, newStack, slotChanged);
    }

    @Override
    public double shotRangeBlocks() {
        return AK74Gameplay.RANGE;
    }

    @Override
    public SpentCasingType spentCasingType() {
        return SpentCasingType.RIFLE;
    }

    @Override
    public CasingEjectionProfile casingEjectionProfile() {
        return EJECTION;
    }

    @Override
    protected BlockEntityWithoutLevelRenderer createClientRenderer() {
        return new AK74Renderer();
    }

    @Override
    public WeaponPoseProfile weaponPoseProfile() {
        return WeaponPoseProfile.RIFLE_TWO_HAND;
    }

    @Override
    public WeaponAimProfile weaponAimProfile() {
        // A new WeaponAimProfile is built on every call rather than held in a constant like
        // EJECTION.
        return new WeaponAimProfile(
                true,
                0.240F, 0.200F, 0.750D,
                -0.450625F, 0.17249998F, 0.100F,
                0.0F, 0.0F, 0.0F
        );
    }

    @Override
    public boolean usesModelAnchoredHand() {
        return true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // ak_selector rebuilds its loop from the stack's mode each time it is evaluated, so mode 1
        // loops animation.ak_74m.mode_1, with a 3-tick transition.
        controllers.add(new AnimationController<>(this, "ak_selector", 3, state -> state.setAndContinue(
                RawAnimation.begin().thenLoop("animation.ak_74m.mode_" +
                        AK74State.mode(state.getData(DataTickets.ITEMSTACK)))
        )));
        // The main controller idles with no transition; inspect_end plays IDLE so the inspect
        // animation can be cut short.
        controllers.add(new AnimationController<>(this, ANIMATION_CONTROLLER, 0, state -> state
                .setAndContinue(IDLE))
                .triggerableAnim(TRIGGER_FIRE, FIRE)
                .triggerableAnim(TRIGGER_FIRE_ALTERNATE,
                        RawAnimation.begin().thenPlay("animation.ak_74m.fire_alternate"))
                .triggerableAnim(TRIGGER_RELOAD, RELOAD)
                .triggerableAnim("inspect",
                        RawAnimation.begin().thenPlay("animation.ak_74m.inspect"))
                .triggerableAnim("inspect_end", IDLE)
                .triggerableAnim("eject",
                        RawAnimation.begin().thenPlay("animation.ak_74m.eject"))
                .triggerableAnim("dry",
                        RawAnimation.begin().thenPlay("animation.ak_74m.dry"))
                .triggerableAnim("handling_selector",
                        RawAnimation.begin().thenPlay("animation.ak_74m.handling_selector")));
    }

    @Override
    public boolean repeatsWhileHeld(ItemStack stack) {
        // Mode 2 is the automatic fire setting
        return AK74State.mode(stack) == 2;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public boolean supportsWeaponAction(WeaponAction action) {
        // INSPECT falls to default, so this item reports it unsupported even though the controller
        // has inspect triggers.
        return switch (action) {
            case FIRE, RELOAD, EJECT_MAGAZINE, TOGGLE_SAFETY -> true;
            default -> false;
        };
    }

    @Override
    public void handleWeaponAction(
            ServerPlayer player, InteractionHand hand, ItemStack stack, WeaponAction action
    ) {
        switch (action) {
            case FIRE -> AK74Gameplay.fire(player, hand, stack);
            case RELOAD -> AK74Gameplay.insertMagazine(player, hand, stack);
            case EJECT_MAGAZINE -> AK74Gameplay.ejectMagazine(player, stack);
            case TOGGLE_SAFETY -> AK74Gameplay.toggleSafety(player, stack);
            // Actions not listed are ignored without a message.
            default -> {
            }
        }
    }

    /**
     * A magazine present gives a gray current/30 line, otherwise a dark gray no-magazine line. The
     * mode line reuses the message.mhwarfare.ak74.mode_ keys from toggleSafety, so a key is needed
     * for every mode. super runs last, so the base lines follow these.
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        if (AK74State.hasMagazine(stack)) {
            tooltip.add(Component.m_237110_(
                    "tooltip.mhwarfare.ak74.rounds",
                    AK74State.rounds(stack),
                    30
            ).m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.no_magazine")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.controls")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("message.mhwarfare.ak74.mode_" + AK74State.mode(stack))
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.specification")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.dimensions")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.mass")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ak74.reference_range")
                .m_130940_(ChatFormatting.DARK_GRAY));

        super.m_7373_(stack, level, tooltip, flag);
    }
}
