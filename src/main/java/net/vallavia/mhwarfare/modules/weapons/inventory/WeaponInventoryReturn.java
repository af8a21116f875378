/*
 * Puts exactly one item back into a server player's main inventory. It first tries to grow a
 * matching stack that still has room, and otherwise places a copy in the first empty slot. It
 * returns false when the input is empty, is more than one item, or fits nowhere.
 */
package net.vallavia.mhwarfare.modules.weapons.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class WeaponInventoryReturn {
    private WeaponInventoryReturn() {}

    public static boolean tryReturnOne(ServerPlayer player, ItemStack returned) {
        if (returned.m_41619_() || returned.m_41613_() != 1) return false;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack existing = inventory.m_8020_(slot);
            // A match needs the same item and tags, and a count below the smaller of the item's
            // own stack limit and the inventory's limit.
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, returned)
                    && existing.m_41613_() < Math.min(existing.m_41741_(),
                    inventory.m_6893_())) {
                existing.m_41769_(1);
                inventory.m_6596_();
                return true;
            }
        }
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            if (inventory.m_8020_(slot).m_41619_()) {
                // A copy goes into the slot, so the caller's stack object never ends up inside the
                // inventory.
                inventory.m_6836_(slot, returned.m_41777_());
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }
}
