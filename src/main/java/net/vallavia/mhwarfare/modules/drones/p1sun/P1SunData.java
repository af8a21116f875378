/*
 * Stores the warhead fitted to a frame stack as a nested NBT tag under "P1Sun" then "Warhead", and
 * reads it back as a stack. setWarhead and clearWarhead both call cleanup, which removes an
 * emptied "P1Sun" tag and then the whole stack tag if nothing else is left. hasWarhead and
 * totalMassGrams both go through getWarheadTier, so a stored item that is not a P1SunWarheadItem
 * counts as no warhead.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * NBT-backed warhead storage on a P1-SUN frame stack. The warhead is stored as
 * a one-item copy.
 */
public final class P1SunData {
    private static final String ROOT = "P1Sun";
    private static final String WARHEAD = "Warhead";

    private P1SunData() {}

    public static ItemStack getWarhead(ItemStack frame) {
        CompoundTag tag = frame.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return ItemStack.f_41583_;
        CompoundTag root = tag.m_128469_(ROOT);
        return root.m_128441_(WARHEAD)
                ? ItemStack.m_41712_(root.m_128469_(WARHEAD))
                : ItemStack.f_41583_;
    }

    public static void setWarhead(ItemStack frame, ItemStack warhead) {
        // The root tag is fetched before validation, so the clearing path below can hand it to
        // cleanup, which removes it again if it ends up empty.
        CompoundTag root = frame.m_41698_(ROOT);
        if (warhead == null || warhead.m_41619_()
                || !(warhead.m_41720_() instanceof P1SunWarheadItem)) {
            root.m_128473_(WARHEAD);
            cleanup(frame, root);
            return;
        }
        // The caller's stack is copied and the copy set to count 1, so the caller's stack keeps
        // its count and the stored warhead is always a single item.
        ItemStack stored = warhead.m_41777_();
        stored.m_41764_(1);
        CompoundTag itemTag = new CompoundTag();
        stored.m_41739_(itemTag);
        root.m_128365_(WARHEAD, itemTag);
    }

    public static void clearWarhead(ItemStack frame) {
        CompoundTag tag = frame.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return;
        CompoundTag root = tag.m_128469_(ROOT);
        root.m_128473_(WARHEAD);
        cleanup(frame, root);
    }

    public static boolean hasWarhead(ItemStack frame) {
        return getWarheadTier(frame) != null;
    }

    public static P1SunWarheadTier getWarheadTier(ItemStack frame) {
        ItemStack stack = getWarhead(frame);
        return stack.m_41720_() instanceof P1SunWarheadItem item ? item.getTier() : null;
    }

    /**
     * The frame itself weighs 2650 g; the warhead's massGrams is added on top, and 0 is added when
     * there is no valid warhead.
     */
    public static double totalMassGrams(ItemStack frame) {
        P1SunWarheadTier tier = getWarheadTier(frame);
        return 2650.0D + (tier == null ? 0.0D : tier.massGrams());
    }

    /**
     * Only an empty root triggers removal, so any other keys stored under "P1Sun" are kept, and
     * the whole stack tag is cleared only when nothing else remains in it.
     */
    private static void cleanup(ItemStack frame, CompoundTag root) {
        if (!root.m_128456_()) return;
        CompoundTag tag = frame.m_41783_();
        if (tag != null) {
            tag.m_128473_(ROOT);
            if (tag.m_128456_()) frame.m_41751_(null);
        }
    }
}
