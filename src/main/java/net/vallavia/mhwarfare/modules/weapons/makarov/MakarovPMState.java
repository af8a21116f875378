/*
 * Keeps the pistol's slide lock, safety flag and loaded magazine inside one nested tag, keyed by
 * ROOT, on the item stack. The magazine is stored as a serialized one-count copy. insertedMagazine
 * rebuilds a stack from that copy on every read, so any change to it reaches the pistol only once
 * setMagazine writes it back. Inserting a magazine clears the slide lock, and firing the last
 * round sets it again.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class MakarovPMState {
  /**
   * Nested tag holding all pistol state; SLIDE_LOCKED, INSERTED_MAGAZINE and the literal
   * "SafetyOn" are keys inside it.
   */
  private static final String ROOT = "MHWarfareMakarovPM";
  private static final String SLIDE_LOCKED = "SlideLocked";
  private static final String INSERTED_MAGAZINE = "InsertedMagazine";

  private MakarovPMState() {
  }

  /**
   * False for a null stack, for one where m_41619_ is true, or for one with no tag at all.
   */
  public static boolean isSlideLocked(ItemStack stack) {
    return stack != null && !stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128469_(ROOT).m_128471_(SLIDE_LOCKED);
  }

  public static boolean isSafetyOn(ItemStack stack) {
    return stack != null && !stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128469_(ROOT).m_128471_("SafetyOn");
  }

  public static void setSafety(ItemStack stack, boolean safetyOn) {
    if (stack == null || stack.m_41619_()) {
      return;
    }
    stack.m_41698_(ROOT).m_128379_("SafetyOn", safetyOn);
  }

  public static boolean hasMagazine(ItemStack stack) {
    return !insertedMagazine(stack).m_41619_();
  }

  /**
   * Returns ItemStack.f_41583_ unless ROOT and the magazine entry are both compound tags and the
   * rebuilt item is a MakarovMagazineItem.
   */
  public static ItemStack insertedMagazine(ItemStack stack) {
    // 10 is the NBT compound tag type
    if (stack == null || stack.m_41619_() || stack.m_41783_() == null || !stack.m_41783_().m_128425_(ROOT, 10)) {
      return ItemStack.f_41583_;
    }
    CompoundTag tag = stack.m_41783_().m_128469_(ROOT);
    if (!tag.m_128425_(INSERTED_MAGAZINE, 10)) {
      return ItemStack.f_41583_;
    }
    ItemStack magazine = ItemStack.m_41712_(tag.m_128469_(INSERTED_MAGAZINE));
    if (!(magazine.m_41720_() instanceof MakarovMagazineItem)) {
      return ItemStack.f_41583_;
    }
    // The result always has count 1, whatever count the stored tag carries.
    magazine.m_41764_(1);
    return magazine;
  }

  public static int rounds(ItemStack stack) {
    return MakarovMagazineState.rounds(insertedMagazine(stack));
  }

  /**
   * A null or m_41619_ magazine, or one that is not a Makarov magazine, unloads the pistol instead
   * of being stored.
   */
  public static void setMagazine(ItemStack stack, ItemStack magazine) {
    if (stack == null || stack.m_41619_()) {
      return;
    }
    if (magazine == null || magazine.m_41619_() || !(magazine.m_41720_() instanceof MakarovMagazineItem)) {
      removeMagazine(stack);
      return;
    }
    // Works on a copy so the caller's stack and its count stay untouched.
    ItemStack stored = magazine.m_41777_();
    stored.m_41764_(1);
    CompoundTag magazineTag = new CompoundTag();
    stored.m_41739_(magazineTag);
    stack.m_41698_(ROOT).m_128365_(INSERTED_MAGAZINE, magazineTag);
    // Inserting a magazine always releases the slide lock.
    stack.m_41698_(ROOT).m_128473_(SLIDE_LOCKED);
  }

  public static ItemStack removeMagazine(ItemStack stack) {
    // Read before the entry is deleted, so the caller gets back what was stored.
    ItemStack removed = insertedMagazine(stack);
    if (stack == null || stack.m_41619_() || stack.m_41783_() == null || !stack.m_41783_().m_128425_(ROOT, 10)) {
      return removed;
    }
    CompoundTag tag = stack.m_41783_().m_128469_(ROOT);
    tag.m_128473_(INSERTED_MAGAZINE);
    // When m_128456_ reports ROOT as having nothing left, ROOT is dropped, and then the stack tag
    // is cleared by the same test.
    if (tag.m_128456_()) {
      stack.m_41783_().m_128473_(ROOT);
      if (stack.m_41783_().m_128456_()) {
        stack.m_41751_(null);
      }
    }
    return removed;
  }

  /**
   * Example: 2 rounds become 1 and the slide stays unlocked; 1 round becomes 0 and SLIDE_LOCKED is
   * set; a count of 0 or less returns false and changes nothing.
   */
  public static boolean consumeRound(ItemStack stack) {
    ItemStack magazine = insertedMagazine(stack);
    int rounds = MakarovMagazineState.rounds(magazine);
    if (rounds <= 0) {
      return false;
    }
    MakarovMagazineState.setRounds(magazine, rounds - 1);
    // Needed to persist the new count. setMagazine also clears SLIDE_LOCKED, so the lock must be
    // set after this call, not before it.
    setMagazine(stack, magazine);
    if (rounds == 1) {
      stack.m_41698_(ROOT).m_128379_(SLIDE_LOCKED, true);
    }
    return true;
  }
}
