/*
 * Server-side handlers for firing the pistol, swapping and ejecting its magazine, toggling its
 * safety, and loading or unloading single rounds in a loose magazine. Each public method first
 * checks the item type and that the item is off cooldown. It then reads or writes state through
 * MakarovPMState and MakarovMagazineState and sets a new cooldown. Depending on the action, it
 * also sends animation triggers, WeaponHandling events, sounds and action-bar messages. The
 * private trigger helper routes every animation through a per-stack instance id from
 * WeaponAnimationIdentity and swaps in "_open" variants for a few animations while the slide is
 * locked.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import net.vallavia.mhwarfare.modules.weapons.audio.FirearmShotAudio;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingSpawner;
import net.vallavia.mhwarfare.modules.weapons.damage.InfantryHitscan;
import net.vallavia.mhwarfare.modules.weapons.inventory.WeaponInventoryReturn;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAnimationIdentity;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponItems;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;

public final class MakarovPMGameplay {
    private static final double RANGE = 350.0;
    private static final float DAMAGE = 6.0F;

    private MakarovPMGameplay() {
    }

    /**
     * Fires one round. The checks run in a fixed order: safety, then magazine and rounds, then the
     * hitscan gate, and only then is a round consumed. The cartridge profile is taken from the
     * inserted magazine before consumeRound runs. A refused shot or a failed consumeRound returns
     * with no cooldown set and nothing played.
     */
    public static void fire(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !(stack.m_41720_() instanceof MakarovPMItem item) || player.m_36335_().m_41519_(item)) {
            return;
        }
        // With the safety on, the only effects are a 4-tick cooldown and a message; no dry
        // animation, event or sound.
        if (MakarovPMState.isSafetyOn(stack)) {
            player.m_36335_().m_41524_(item, 4);
            message(player, "message.mhwarfare.makarov.safety_on");
            return;
        }
        boolean chambered = MakarovPMState.hasMagazine(stack);
        int rounds = MakarovPMState.rounds(stack);
        // This branch covers both a missing magazine and an empty one. Here "chambered" only means
        // a magazine is inserted, and it selects the message: inserted but empty gives
        // empty_magazine, and none gives no_magazine.
        if (!MakarovPMGameplayMath.canFire(chambered, rounds)) {
            player.m_36335_().m_41524_(item, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS);
            trigger(item, stack, level, player, "dry");
            WeaponHandling.emit(player, stack, WeaponHandling.Kind.DRY, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS, -1);
            FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_DRY.get(), 0.60F);
            message(player, chambered ? "message.mhwarfare.makarov.empty_magazine"
                    : "message.mhwarfare.makarov.no_magazine");
            return;
        }
        // This gate sits after the dry-fire path, so dry fire still animates even when a shot
        // would be refused. A refusal consumes nothing and sets no cooldown.
        if (!InfantryHitscan.canAcceptShot(player)) {
            return;
        }

        CartridgeProfile cartridge = MakarovMagazineState.next(MakarovPMState.insertedMagazine(stack));
        if (!MakarovPMState.consumeRound(stack)) {
            return;
        }
        player.m_36335_().m_41524_(item, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS);
        // isSlideLocked is read after consumeRound, so it reflects the state this shot left behind
        // and can select fire_last.
        trigger(item, stack, level, player, MakarovPMState.isSlideLocked(stack) ? "fire_last" : "fire");
        WeaponHandling.emit(player, stack, WeaponHandling.Kind.FIRE, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS, -1);
        SpentCasingSpawner.eject(player, item, hand);
        InfantryHitscan.fireCartridge(level, player, cartridge);
        // The sound is placed at the shooter's eye height and gets both a near and a distant sound
        // plus the shooter's entity id.
        FirearmShotAudio.playShot(level, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                WeaponSounds.MAKAROV_PM_FIRE.get(),
                WeaponSounds.MAKAROV_PM_FIRE_DISTANT.get(), 64.0, 512.0,
                0.92F, 0.78F, player.m_19879_());
    }

    /**
     * Swaps the fullest spare magazine in the inventory into the pistol. The spare's slot receives
     * the previously inserted magazine, which is an empty stack when none was inserted, so
     * reloading an empty pistol simply clears that slot.
     */
    public static void insertMagazine(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !(stack.m_41720_() instanceof MakarovPMItem item) || player.m_36335_().m_41519_(item)) {
            return;
        }
        int source = findMagazineSlot(player, stack);
        if (source < 0) {
            message(player, "message.mhwarfare.makarov.no_spare_magazine");
            return;
        }
        // The spare is copied first because writing old into the same slot replaces the stack that
        // was read.
        ItemStack loaded = player.m_150109_().m_8020_(source).m_41777_();
        ItemStack old = MakarovPMState.insertedMagazine(stack);
        // Captured before setMagazine so the reload animation and sound reflect whether the slide
        // was locked at the start of the swap.
        boolean wasLocked = MakarovPMState.isSlideLocked(stack);
        player.m_150109_().m_6836_(source, old);
        MakarovPMState.setMagazine(stack, loaded);
        // The reload event carries the outgoing magazine's round count, or -1 when no magazine
        // came out.
        WeaponHandling.emit(player, stack, WeaponHandling.Kind.RELOAD, 38,
                old.m_41619_() ? -1 : MakarovMagazineState.rounds(old));
        player.m_150109_().m_6596_();
        player.m_36335_().m_41524_(item, 38);
        trigger(item, stack, level, player, wasLocked ? "reload_open" : "reload");
        // The sound is chosen from two flags: the INSERT sounds play when no old magazine came
        // out, the RELOAD sounds when one did, each with an OPEN variant for a locked slide.
        FirearmShotAudio.playAction(player, old.m_41619_()
                ? wasLocked ? WeaponSounds.MAKAROV_PM_INSERT_OPEN.get()
                : WeaponSounds.MAKAROV_PM_INSERT.get()
                : wasLocked ? WeaponSounds.MAKAROV_PM_RELOAD_OPEN.get()
                : WeaponSounds.MAKAROV_PM_RELOAD.get(), 0.75F);
        message(player, "message.mhwarfare.makarov.magazine_inserted");
    }

    /**
     * The magazine is returned to the inventory before it is removed from the pistol, so a full
     * inventory aborts with the pistol unchanged. The event and trigger run before removeMagazine,
     * so they still see the pistol as it was before the eject.
     */
    public static void ejectMagazine(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof MakarovPMItem item) || player.m_36335_().m_41519_(item)) {
            return;
        }
        ItemStack magazine = MakarovPMState.insertedMagazine(stack);
        if (magazine.m_41619_()) {
            message(player, "message.mhwarfare.makarov.no_magazine");
            return;
        }
        if (!WeaponInventoryReturn.tryReturnOne(player, magazine)) {
            message(player, "message.mhwarfare.weapon.inventory_full");
            return;
        }
        WeaponHandling.emit(player, stack, WeaponHandling.Kind.EJECT, 16,
                MakarovMagazineState.rounds(magazine));
        trigger(item, stack, (ServerLevel) player.m_9236_(), player, "eject");
        MakarovPMState.removeMagazine(stack);
        player.m_36335_().m_41524_(item, 16);
        player.m_150109_().m_6596_();
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_EJECT.get(), 0.70F);
        message(player, "message.mhwarfare.makarov.magazine_ejected");
    }

    /**
     * Pushes one round into a magazine whose stack count is exactly 1. A full magazine (8 rounds)
     * is refused before any ammo is looked up.
     */
    public static void loadMagazineRound(ServerPlayer player, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !(stack.m_41720_() instanceof MakarovMagazineItem item) || stack.m_41613_() != 1
                || player.m_36335_().m_41519_(item)) {
            return;
        }
        int rounds = MakarovMagazineState.rounds(stack);
        if (rounds >= MakarovPMGameplayMath.MAGAZINE_CAPACITY) {
            message(player, "message.mhwarfare.makarov.magazine_full");
            return;
        }
        int source = findRoundItem(player);
        // If no 9x18 stack is found, the player ability flag lets the load go ahead anyway. It
        // then uses the PM profile and later skips shrinking any stack.
        if (source < 0 && !player.m_150110_().f_35937_) {
            message(player, "message.mhwarfare.makarov.no_9x18_ammo");
            return;
        }
        CartridgeProfile cartridge = source < 0
                ? CartridgeProfile.PM
                : ((Ammo9x18Item) player.m_150109_().m_8020_(source).m_41720_()).profile();
        // If push refuses, no ammo is taken and no cooldown is set.
        if (!MakarovMagazineState.push(stack, cartridge)) {
            return;
        }
        if (!player.m_150110_().f_35937_) {
            player.m_150109_().m_8020_(source).m_41774_(1);
        }
        // Reuses the 4-tick fire cooldown, so rounds load at most once every 4 ticks.
        player.m_36335_().m_41524_(item, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS);
        trigger(item, stack, level, player, "load_round");
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_ROUND_LOAD.get(), 0.60F);
        player.m_150109_().m_6596_();
    }

    public static void toggleSafety(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof MakarovPMItem item) || player.m_36335_().m_41519_(item)) {
            return;
        }
        boolean enabled = !MakarovPMState.isSafetyOn(stack);
        MakarovPMState.setSafety(stack, enabled);
        // While the slide is locked, trigger turns this into handling_selector_open.
        trigger(item, stack, (ServerLevel) player.m_9236_(), player, "handling_selector");
        WeaponHandling.emit(player, stack, WeaponHandling.Kind.SELECTOR, 4, -1);
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_SAFETY.get(), 0.60F);
        player.m_36335_().m_41524_(item, 4);
        player.m_150109_().m_6596_();
        message(player, enabled ? "message.mhwarfare.makarov.safety_on" : "message.mhwarfare.makarov.safety_off");
    }

    /**
     * Removes one round from a lone magazine and gives back a 9x18 cartridge item built from the
     * profile next() reports. The cartridge must fit in the inventory first, otherwise the round
     * count is untouched. Unlike loading, this plays no animation.
     */
    public static void unloadMagazineRound(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof MakarovMagazineItem item) || stack.m_41613_() != 1
                || player.m_36335_().m_41519_(item)) {
            return;
        }
        int rounds = MakarovMagazineState.rounds(stack);
        if (rounds <= 0) {
            return;
        }
        ItemStack round = new ItemStack(WeaponItems.cartridge9x18(MakarovMagazineState.next(stack)));
        if (!WeaponInventoryReturn.tryReturnOne(player, round)) {
            message(player, "message.mhwarfare.weapon.inventory_full");
            return;
        }
        MakarovMagazineState.setRounds(stack, rounds - 1);
        player.m_36335_().m_41524_(item, MakarovPMGameplayMath.FIRE_COOLDOWN_TICKS);
        player.m_150109_().m_6596_();
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_ROUND_LOAD.get(), 0.45F);
    }

    /**
     * Returns the slot of the single-count magazine with the most rounds, but only if it beats the
     * inserted one. best starts at the inserted count, or -1 with none inserted, so that even an
     * empty spare qualifies. Ties keep the earlier slot. Example: inserted 3 with spares holding 3
     * and 5 gives the 5-round slot; inserted 8 gives -1.
     */
    private static int findMagazineSlot(ServerPlayer player, ItemStack pistol) {
        int selected = -1;
        int best = MakarovPMState.hasMagazine(pistol) ? MakarovPMState.rounds(pistol) : -1;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof MakarovMagazineItem && stack.m_41613_() == 1) {
                int rounds = MakarovMagazineState.rounds(stack);
                if (rounds > best) {
                    best = rounds;
                    selected = i;
                }
            }
        }
        return selected;
    }

    /**
     * Searches slot 40 first, then the selected hotbar slot, then every slot from 0 upward; the
     * first non-empty 9x18 stack wins, and -1 means none.
     */
    private static int findRoundItem(ServerPlayer player) {
        ItemStack offhand = player.m_150109_().m_8020_(40);
        if (!offhand.m_41619_() && offhand.m_41720_() instanceof Ammo9x18Item) {
            return 40;
        }
        int selected = player.m_150109_().f_35977_;
        ItemStack main = player.m_150109_().m_8020_(selected);
        if (!main.m_41619_() && main.m_41720_() instanceof Ammo9x18Item) {
            return selected;
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof Ammo9x18Item) {
                return i;
            }
        }
        return -1;
    }

    private static void trigger(GeoItem item, ItemStack stack, ServerLevel level, ServerPlayer player,
                                String animation) {
        // With the slide locked back, these animations have a dedicated "_open" variant.
        if (item instanceof MakarovPMItem && MakarovPMState.isSlideLocked(stack)
                && (animation.equals("eject") || animation.equals("dry") || animation.equals("handling_selector"))) {
            animation += "_open";
        }
        // An instance id is prepared on every trigger so the animation targets this stack's own
        // GeckoLib instance.
        long instanceId = WeaponAnimationIdentity.prepare(player, stack);
        // Pistols use the makarov_pm_presentation controller and magazines use
        // makarov_magazine_presentation; the strings must match the registered controller names.
        item.triggerAnim(player, instanceId,
                item instanceof MakarovPMItem
                        ? "makarov_pm_presentation"
                        : "makarov_magazine_presentation",
                animation);
    }

    /**
     * The true flag shows the translatable message in the action bar instead of chat.
     */
    private static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
