/*
 * The pistol item is a GeckoLib-animated infantry weapon that answers the shared weapon queries
 * from MakarovPMState and MakarovPMGameplayMath. It forwards fire, reload, eject and safety
 * actions to MakarovPMGameplay. One controller holds an open or idle base pose from the slide-lock
 * state and plays the one-shot animations that MakarovPMGameplay triggers by name. A second
 * controller shows the safety lever position. The cartridge profile comes from the next round in
 * the inserted magazine, which also feeds the tooltip's muzzle speed line.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import java.util.List;

import net.vallavia.mhwarfare.modules.weapons.action.WeaponAction;
import net.vallavia.mhwarfare.modules.weapons.action.WeaponActionItem;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingType;
import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.client.MakarovPMRenderer;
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

public final class MakarovPMItem extends InfantryWeaponItem implements GeoItem, WeaponActionItem {
    /**
     * This name must match the controller string in MakarovPMGameplay.trigger, or triggers sent
     * from there reach no controller.
     */
    public static final String ANIMATION_CONTROLLER = "makarov_pm_presentation";
    /**
     * These trigger names must equal the strings MakarovPMGameplay passes to trigger, including
     * any "_open" suffix it adds.
     */
    public static final String TRIGGER_FIRE = "fire";
    public static final String TRIGGER_RELOAD = "reload";
    public static final String TRIGGER_FIRE_LAST = "fire_last";
    public static final String TRIGGER_RELOAD_OPEN = "reload_open";

    /**
     * OPEN and IDLE loop as base poses; every other animation plays once.
     */
    private static final RawAnimation OPEN = RawAnimation.begin().thenLoop("animation.makarov_pm.open");
    private static final RawAnimation FIRE_LAST = RawAnimation.begin().thenPlay("animation.makarov_pm.fire_last");
    private static final RawAnimation RELOAD_OPEN = RawAnimation.begin().thenPlay("animation.makarov_pm.reload_open");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.makarov_pm.idle");
    private static final RawAnimation FIRE = RawAnimation.begin().thenPlay("animation.makarov_pm.fire");
    private static final RawAnimation RELOAD = RawAnimation.begin().thenPlay("animation.makarov_pm.reload");
    private static final CasingEjectionProfile EJECTION = new CasingEjectionProfile(0.40D, 0.30D, -0.230D,
        0.105D, 0.165D, 0.080D, 0.145D, 0.055D, 0.025D);

    /**
     * Each item instance gets one cache, created from this item and handed back by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public MakarovPMItem(Item.Properties properties) {
        super(properties);
        // Registering as a synced animatable lets the server-side triggerAnim calls in
        // MakarovPMGameplay reach clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public String ammunitionCaliber() {
        // The caliber string uses the multiplication sign, not the letter x.
        return "9×18";
    }

    @Override
    public int magazineCapacity() {
        return MakarovPMGameplayMath.MAGAZINE_CAPACITY;
    }

    @Override
    public int magazineRounds(ItemStack stack) {
        return MakarovPMState.rounds(stack);
    }

    @Override
    public boolean hasInsertedMagazine(ItemStack stack) {
        return MakarovPMState.hasMagazine(stack);
    }

    @Override
    public float baseShotDamage() {
        return MakarovPMGameplayMath.GAMEPLAY_DAMAGE;
    }

    @Override
    public CartridgeProfile cartridgeProfile(ItemStack stack) {
        // With no magazine inserted, the profile comes from next() on whatever MakarovPMState
        // returns, which the gameplay code treats as an empty stack. The tooltip relies on this
        // result even without a magazine.
        return MakarovMagazineState.next(MakarovPMState.insertedMagazine(stack));
    }

    @Override
    public double shotRangeBlocks() {
        return MakarovPMGameplayMath.GAMEPLAY_RANGE_BLOCKS;
    }

    @Override
    public WeaponPoseProfile weaponPoseProfile() {
        return WeaponPoseProfile.MAKAROV_PM_ONE_HAND;
    }

    @Override
    public WeaponAimProfile weaponAimProfile() {
        return WeaponAimProfile.MAKAROV_PM_IRON_SIGHTS;
    }

    @Override
    public boolean usesModelAnchoredHand() {
        return true;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Suppresses the re-equip motion when the same pistol stays in its slot and only its stack
        // data changes, as it does after every shot, reload or safety toggle.
        if (!slotChanged && oldStack.m_41720_() == this && newStack.m_41720_() == this) {
            return false;
        }
        return super.shouldCauseReequipAnimation(oldStack, newStack, slotChanged);
    }

    @Override
    public SpentCasingType spentCasingType() {
        return SpentCasingType.PISTOL;
    }

    @Override
    public CasingEjectionProfile casingEjectionProfile() {
        return EJECTION;
    }

    @Override
    protected BlockEntityWithoutLevelRenderer createClientRenderer() {
        return new MakarovPMRenderer();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // This controller loops the safety_on or safety_off pose from the stack's safety flag on
        // each evaluation, blending over 3 ticks when the flag changes.
        controllers.add(new AnimationController<>(this, "pm_safety", 3,
            state -> {
                String animation = MakarovPMState.isSafetyOn(state.getData(DataTickets.ITEMSTACK))
                        ? "animation.makarov_pm.safety_on"
                        : "animation.makarov_pm.safety_off";
                return state.setAndContinue(RawAnimation.begin().thenLoop(animation));
            }));
        // Uses 0-tick transitions. When no triggered animation is playing, it falls back to OPEN
        // while the slide is locked and to IDLE otherwise.
        controllers.add(new AnimationController<>(this, ANIMATION_CONTROLLER, 0, state ->
                state.setAndContinue(MakarovPMState.isSlideLocked(state.getData(DataTickets.ITEMSTACK)) ? OPEN : IDLE))
                .triggerableAnim(TRIGGER_FIRE, FIRE)
                .triggerableAnim(TRIGGER_RELOAD, RELOAD)
                .triggerableAnim("inspect", RawAnimation.begin().thenPlay("animation.makarov_pm.inspect"))
                .triggerableAnim("inspect_end", IDLE)
                .triggerableAnim("inspect_open",
                        RawAnimation.begin().thenPlay("animation.makarov_pm.inspect_open"))
                .triggerableAnim("inspect_end_open", OPEN)
                .triggerableAnim("eject_open", RawAnimation.begin().thenPlay("animation.makarov_pm.eject_open"))
                .triggerableAnim("dry_open", RawAnimation.begin().thenPlay("animation.makarov_pm.dry_open"))
                .triggerableAnim("handling_selector_open", RawAnimation.begin().thenPlay("animation.makarov_pm.handling_selector_open"))
                .triggerableAnim("eject", RawAnimation.begin().thenPlay("animation.makarov_pm.eject"))
                .triggerableAnim("dry", RawAnimation.begin().thenPlay("animation.makarov_pm.dry"))
                .triggerableAnim("handling_selector", RawAnimation.begin().thenPlay("animation.makarov_pm.handling_selector"))
                .triggerableAnim(TRIGGER_FIRE_LAST, FIRE_LAST)
                .triggerableAnim(TRIGGER_RELOAD_OPEN, RELOAD_OPEN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public boolean supportsWeaponAction(WeaponAction action) {
        // This list matches the four cases that handleWeaponAction dispatches.
        return action == WeaponAction.FIRE
                || action == WeaponAction.RELOAD
                || action == WeaponAction.EJECT_MAGAZINE
                || action == WeaponAction.TOGGLE_SAFETY;
    }

    @Override
    public void handleWeaponAction(ServerPlayer player, InteractionHand hand, ItemStack stack, WeaponAction action) {
        // RELOAD means a full magazine swap, not round-by-round loading; any other action falls
        // into the empty default and is ignored.
        switch (action) {
            case FIRE -> MakarovPMGameplay.fire(player, hand, stack);
            case RELOAD -> MakarovPMGameplay.insertMagazine(player, hand, stack);
            case EJECT_MAGAZINE -> MakarovPMGameplay.ejectMagazine(player, stack);
            case TOGGLE_SAFETY -> MakarovPMGameplay.toggleSafety(player, stack);
            default -> {
            }
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (MakarovPMState.hasMagazine(stack)) {
            tooltip.add(Component.m_237110_("tooltip.mhwarfare.makarov.rounds",
                    MakarovPMState.rounds(stack), MakarovPMGameplayMath.MAGAZINE_CAPACITY).m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.makarov.no_magazine").m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.makarov.controls").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.makarov.muzzle_speed_reference",
                (int)cartridgeProfile(stack).muzzleSpeed).m_130940_(ChatFormatting.DARK_GRAY));
        // super runs last, so the base weapon lines follow the pistol's own lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
