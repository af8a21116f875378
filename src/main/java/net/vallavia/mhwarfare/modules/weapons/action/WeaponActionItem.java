/*
 * Contract for items that take WeaponAction intents along with the server player, hand and stack;
 * repeatsWhileHeld defaults to false, so an item must override it to report true.
 */
package net.vallavia.mhwarfare.modules.weapons.action;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side weapon intent handler.
 */
public interface WeaponActionItem {
    default boolean repeatsWhileHeld(ItemStack stack) {
        return false;
    }

    boolean supportsWeaponAction(WeaponAction action);

    void handleWeaponAction(ServerPlayer player, InteractionHand hand, ItemStack stack, WeaponAction action);
}
