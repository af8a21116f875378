/*
 * Reads and writes two tag entries on a UJ-25 item stack: a fuel fraction and a nested
 * launch-booster item. A missing or empty stack reads as a full tank with no booster, and writes
 * to it are ignored. The stored booster always holds exactly one item.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * NBT persistence for the UJ-25 item: fuel fraction and the attached launch booster.
 */
public final class UJ25Data {
    private static final String TAG_FUEL_FRACTION = "UJ25FuelFraction";
    private static final String TAG_LAUNCH_BOOSTER = "UJ25LaunchBooster";

    private UJ25Data() {
    }

    public static double fuelFraction(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            // An empty stack or a missing entry reads as 1.0, so a fresh item starts full; values
            // are clamped on read as well as on write.
            return 1.0;
        }

        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_FUEL_FRACTION)
                ? Mth.m_14008_(tag.m_128459_(TAG_FUEL_FRACTION), 0.0, 1.0)
                : 1.0;
    }

    public static void setFuelFraction(ItemStack stack, double value) {
        if (stack == null || stack.m_41619_()) {
            return;
        }

        stack.m_41784_().m_128347_(TAG_FUEL_FRACTION, Mth.m_14008_(value, 0.0, 1.0));
    }

    public static ItemStack getLaunchBooster(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128441_(TAG_LAUNCH_BOOSTER)) {
            return ItemStack.f_41583_;
        }

        ItemStack booster = ItemStack.m_41712_(root.m_128469_(TAG_LAUNCH_BOOSTER));
        // A stored entry that does not decode to a UJ25LaunchBoosterItem reads as empty, so it
        // never counts as an attached booster.
        if (!(booster.m_41720_() instanceof UJ25LaunchBoosterItem)) {
            return ItemStack.f_41583_;
        }

        // The count is forced to 1 on read as well as on write, so the stored count never changes
        // what callers receive.
        booster.m_41764_(1);
        return booster;
    }

    public static boolean hasLaunchBooster(ItemStack stack) {
        return !getLaunchBooster(stack).m_41619_();
    }

    public static void setLaunchBooster(ItemStack stack, ItemStack booster) {
        if (stack == null || stack.m_41619_()) {
            return;
        }

        // Passing null, an empty stack or a non-booster item clears the booster slot instead of
        // storing anything.
        if (booster == null || booster.m_41619_() || !(booster.m_41720_() instanceof UJ25LaunchBoosterItem)) {
            clearLaunchBooster(stack);
            return;
        }

        ItemStack normalized = booster.m_41777_();
        normalized.m_41764_(1);
        CompoundTag boosterTag = new CompoundTag();
        normalized.m_41739_(boosterTag);
        stack.m_41784_().m_128365_(TAG_LAUNCH_BOOSTER, boosterTag);
    }

    public static void clearLaunchBooster(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }

        CompoundTag root = stack.m_41783_();
        if (root == null) {
            return;
        }

        root.m_128473_(TAG_LAUNCH_BOOSTER);
        // When the booster was the only entry, the whole tag is dropped, leaving the stack with no
        // tag at all.
        if (root.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
