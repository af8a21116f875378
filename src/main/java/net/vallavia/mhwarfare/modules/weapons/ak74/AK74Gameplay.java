/*
 * Server-side rules for the AK-74 rifle and its magazines. Each public entry point first checks
 * that the stack holds the expected item and that m_41519_ is false for it. It then changes rifle
 * or magazine state through AK74State and AK74MagazineState, calls m_41524_ with a per-action
 * number, plays a sound and usually fires a named GeckoLib trigger. Firing reads the cartridge
 * profile from the inserted magazine before a round is consumed. Magazines trade places with
 * inventory slots, and loose 5.45 rounds move between the inventory and a magazine stack whose
 * count is exactly 1.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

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

public final class AK74Gameplay {
    public static final double RANGE = 1_350.0D;
    public static final float DAMAGE = 7.0F;

    private AK74Gameplay() {
    }

    /**
     * Handles one trigger pull. If the safety is on, it calls m_41524_ with 4 and sends a message.
     * If there is no magazine or zero rounds, it calls m_41524_ with 3 and plays the dry
     * animation, handling event and sound. The message depends on whether a magazine is present,
     * so a magazine with 0 rounds reports empty_magazine. Otherwise, provided InfantryHitscan
     * accepts the shot, a round is spent and the animation, casing, hitscan and audio follow.
     */
    public static void fire(ServerPlayer player, InteractionHand hand, ItemStack rifle) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !(rifle.m_41720_() instanceof AK74Item item)
                || player.m_36335_().m_41519_(item)) return;
        if (AK74State.isSafetyOn(rifle)) {
            player.m_36335_().m_41524_(item, 4);
            message(player, "message.mhwarfare.ak74.safety_on");
            return;
        }
        boolean hasMagazine = AK74State.hasMagazine(rifle);
        int rounds = AK74State.rounds(rifle);
        if (!hasMagazine || rounds <= 0) {
            player.m_36335_().m_41524_(item, 3);
            trigger(item, rifle, level, player, "dry");
            WeaponHandling.emit(player, rifle, WeaponHandling.Kind.DRY, 4, -1);
            FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_DRY.get(), 0.60F);
            message(player, hasMagazine
                    ? "message.mhwarfare.ak74.empty_magazine"
                    : "message.mhwarfare.ak74.no_magazine");
            return;
        }
        // Checked before any state changes, so a refused shot costs no round and makes no m_41524_
        // call.
        if (!InfantryHitscan.canAcceptShot(player)) return;
        // Read before consumeRound alters the magazine, so the profile comes from the magazine as
        // it stood before this shot.
        CartridgeProfile cartridge = AK74MagazineState.next(AK74State.insertedMagazine(rifle));
        // A false result ends the shot before any m_41524_ call, animation, casing or damage.
        if (!AK74State.consumeRound(rifle)) return;
        player.m_36335_().m_41524_(item, 2);
        // rounds is the count before this shot, so the animations alternate: 30 left plays fire,
        // 29 plays fire_alternate, 28 plays fire again.
        trigger(item, rifle, level, player, rounds % 2 == 0 ? AK74Item.TRIGGER_FIRE : AK74Item.TRIGGER_FIRE_ALTERNATE);
        WeaponHandling.emit(player, rifle, WeaponHandling.Kind.FIRE, 2, -1);
        SpentCasingSpawner.eject(player, item, hand);
        InfantryHitscan.fireCartridge(level, player, cartridge);
        FirearmShotAudio.playShot(
                level, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                WeaponSounds.AK74_FIRE.get(), WeaponSounds.AK74_FIRE_DISTANT.get(),
                64.0D, 1_024.0D, 0.92F, 0.78F, player.m_19879_()
        );
    }

    /**
     * Swaps the fullest eligible inventory magazine into the rifle. The source slot receives
     * whatever the rifle held, so the outgoing magazine takes the incoming one's place. The value
     * 56 is used both as the handling event length and as the m_41524_ value. The insert sound
     * plays when previous reports m_41619_; otherwise the reload sound plays.
     */
    public static void insertMagazine(ServerPlayer player, InteractionHand hand, ItemStack rifle) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !(rifle.m_41720_() instanceof AK74Item item)
                || player.m_36335_().m_41519_(item)) return;
        // A negative slot means no inventory magazine has more rounds than the loaded one; see
        // findMagazineSlot.
        int sourceSlot = findMagazineSlot(player, rifle);
        if (sourceSlot < 0) {
            message(player, "message.mhwarfare.ak74.no_spare_magazine");
            return;
        }
        // inserted must be read before the slot is overwritten with previous; reversing these
        // lines would lose the incoming magazine.
        ItemStack inserted = player.m_150109_().m_8020_(sourceSlot).m_41777_();
        ItemStack previous = AK74State.insertedMagazine(rifle);
        player.m_150109_().m_6836_(sourceSlot, previous);
        AK74State.setMagazine(rifle, inserted);
        WeaponHandling.emit(
                player, rifle, WeaponHandling.Kind.RELOAD, 56,
                previous.m_41619_() ? -1 : AK74MagazineState.rounds(previous)
        );
        player.m_150109_().m_6596_();
        player.m_36335_().m_41524_(item, 56);
        trigger(item, rifle, level, player, AK74Item.TRIGGER_RELOAD);
        FirearmShotAudio.playAction(player, previous.m_41619_()
                ? WeaponSounds.AK74_INSERT.get()
                : WeaponSounds.AK74_RELOAD.get(), 0.75F);
        message(player, "message.mhwarfare.ak74.magazine_inserted");
    }

    /**
     * The rifle is cleared only after tryReturnOne accepts the magazine, so with a full inventory
     * the magazine stays inserted and only the inventory_full message is shown.
     */
    public static void ejectMagazine(ServerPlayer player, ItemStack rifle) {
        if (!(rifle.m_41720_() instanceof AK74Item item) || player.m_36335_().m_41519_(item)) return;
        ItemStack magazine = AK74State.insertedMagazine(rifle);
        if (magazine.m_41619_()) {
            message(player, "message.mhwarfare.ak74.no_magazine");
            return;
        }
        if (!WeaponInventoryReturn.tryReturnOne(player, magazine)) {
            message(player, "message.mhwarfare.weapon.inventory_full");
            return;
        }
        // The round count is read before removeMagazine, so the event reports what the ejected
        // magazine holds.
        WeaponHandling.emit(player, rifle, WeaponHandling.Kind.EJECT, 16, AK74MagazineState.rounds(magazine));
        trigger(item, rifle, (ServerLevel) player.m_9236_(), player, "eject");
        AK74State.removeMagazine(rifle);
        player.m_36335_().m_41524_(item, 16);
        player.m_150109_().m_6596_();
        FirearmShotAudio.playAction(player, WeaponSounds.AK74_EJECT.get(), 0.70F);
        message(player, "message.mhwarfare.ak74.magazine_ejected");
    }

    /**
     * Adds one cartridge to a magazine stack with count 1. It refuses at 30 rounds, which matches
     * AK74Item.magazineCapacity. Without ammo in the inventory, only a player with f_35937_ set
     * may continue.
     */
    public static void loadMagazineRound(ServerPlayer player, ItemStack magazine) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !(magazine.m_41720_() instanceof AK74MagazineItem item) || magazine.m_41613_() != 1
                || player.m_36335_().m_41519_(item)) return;
        int rounds = AK74MagazineState.rounds(magazine);
        if (rounds >= 30) {
            message(player, "message.mhwarfare.ak74.magazine_full");
            return;
        }
        // findRoundItem returns only slots holding an Ammo545Item, which is what makes the cast
        // below hold.
        int slot = findRoundItem(player);
        if (slot < 0 && !player.m_150110_().f_35937_) {
            message(player, "message.mhwarfare.ak74.no_9x18_ammo");
            return;
        }
        // Creative players without ammo load the default cartridge
        CartridgeProfile cartridge = slot < 0 ? CartridgeProfile.N6 :
                ((Ammo545Item) player.m_150109_().m_8020_(slot).m_41720_()).profile();
        // If push refuses the cartridge, no ammo is taken and m_41524_ is not called.
        if (!AK74MagazineState.push(magazine, cartridge)) return;
        // For a player without f_35937_, slot is non-negative here, because the negative case
        // already returned above.
        if (!player.m_150110_().f_35937_) player.m_150109_().m_8020_(slot).m_41774_(1);
        player.m_36335_().m_41524_(item, 4);
        trigger(item, magazine, level, player, "load_round");
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_ROUND_LOAD.get(), 0.60F);
        player.m_150109_().m_6596_();
    }

    /**
     * Calls AK74State.cycleMode rather than setting a flag, then builds the message key from the
     * new mode; for example, mode 2 gives message.mhwarfare.ak74.mode_2.
     */
    public static void toggleSafety(ServerPlayer player, ItemStack rifle) {
        if (!(rifle.m_41720_() instanceof AK74Item item) || player.m_36335_().m_41519_(item)) return;
        AK74State.cycleMode(rifle);
        trigger(item, rifle, (ServerLevel) player.m_9236_(), player, "handling_selector");
        WeaponHandling.emit(player, rifle, WeaponHandling.Kind.SELECTOR, 4, -1);
        FirearmShotAudio.playAction(player, WeaponSounds.AK74_SAFETY.get(), 0.60F);
        player.m_36335_().m_41524_(item, 4);
        player.m_150109_().m_6596_();
        message(player, "message.mhwarfare.ak74.mode_" + AK74State.mode(rifle));
    }

    /**
     * Reverses loadMagazineRound: builds one cartridge item from the magazine's next profile and
     * lowers the count only after tryReturnOne accepts it, so 12 rounds become 11. A full
     * inventory leaves the magazine untouched, and an empty magazine returns silently.
     */
    public static void unloadMagazineRound(ServerPlayer player, ItemStack magazine) {
        if (!(magazine.m_41720_() instanceof AK74MagazineItem item) || magazine.m_41613_() != 1
                || player.m_36335_().m_41519_(item)) return;
        int rounds = AK74MagazineState.rounds(magazine);
        if (rounds <= 0) return;
        ItemStack cartridge = new ItemStack(WeaponItems.cartridge545(AK74MagazineState.next(magazine)));
        if (!WeaponInventoryReturn.tryReturnOne(player, cartridge)) {
            message(player, "message.mhwarfare.weapon.inventory_full");
            return;
        }
        AK74MagazineState.setRounds(magazine, rounds - 1);
        player.m_36335_().m_41524_(item, 4);
        player.m_150109_().m_6596_();
        FirearmShotAudio.playAction(player, WeaponSounds.MAKAROV_PM_ROUND_LOAD.get(), 0.45F);
    }

    /**
     * Returns the slot of the count-1 AK74 magazine with the most rounds, but only if it holds
     * strictly more rounds than the rifle's current magazine; ties keep the earlier slot. Example:
     * the rifle holds 10 and the inventory has 10 and 25, so the 25 slot wins; with only 10 in the
     * inventory the result is -1.
     */
    private static int findMagazineSlot(ServerPlayer player, ItemStack rifle) {
        int bestSlot = -1;
        // With no magazine inserted the baseline is -1, so any magazine qualifies, even one with 0
        // rounds.
        int bestRounds = AK74State.hasMagazine(rifle) ? AK74State.rounds(rifle) : -1;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!(stack.m_41720_() instanceof AK74MagazineItem) || stack.m_41613_() != 1) continue;
            int rounds = AK74MagazineState.rounds(stack);
            if (rounds > bestRounds) {
                bestRounds = rounds;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Chooses the ammo source: slot 40 first, then slot f_35977_, then the first Ammo545Item found
     * scanning up from slot 0. Returns -1 when none is found.
     */
    private static int findRoundItem(ServerPlayer player) {
        ItemStack offhand = player.m_150109_().m_8020_(40);
        if (!offhand.m_41619_() && offhand.m_41720_() instanceof Ammo545Item) return 40;
        int selected = player.m_150109_().f_35977_;
        ItemStack main = player.m_150109_().m_8020_(selected);
        if (!main.m_41619_() && main.m_41720_() instanceof Ammo545Item) return selected;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof Ammo545Item) return slot;
        }
        return -1;
    }

    /**
     * Gets an id from WeaponAnimationIdentity.prepare and fires the named trigger on
     * ANIMATION_CONTROLLER for an AK74Item, or on ak_74m_magazine_presentation for anything else,
     * such as the magazine in loadMagazineRound.
     */
    private static void trigger(
            GeoItem item, ItemStack stack, ServerLevel level, ServerPlayer player, String trigger
    ) {
        long id = WeaponAnimationIdentity.prepare(player, stack);
        item.triggerAnim(player, id, item instanceof AK74Item
                ? AK74Item.ANIMATION_CONTROLLER
                : "ak_74m_magazine_presentation", trigger);
    }

    /**
     * Every player-facing text in this class goes through this helper as a message key.
     */
    private static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
