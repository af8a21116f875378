/*
 * Keeps two per-stack values in an item's tag: a fuel fraction held within 0..1, and one launch
 * booster saved as a nested tag. Reads fall back to defaults rather than failing. Fuel reads as
 * 1.0 when the stack, tag or key is missing, and a missing or non-booster entry reads as
 * ItemStack.f_41583_. Writers ignore null or m_41619_ stacks, and setLaunchBooster hands anything
 * that is not a Geran2LaunchBoosterItem to clearLaunchBooster.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.geran2.Geran2LaunchBoosterItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class Geran3Data {
    private static final String TAG_FUEL_FRACTION = "Geran3FuelFraction";
    private static final String TAG_LAUNCH_BOOSTER = "Geran3LaunchBooster";

    private Geran3Data() {
    }

    public static double fuelFraction(ItemStack stack) {
        // A full tank is assumed until a value is written. Any stored value is bounded to 0..1
        // again on read.
        if (stack == null || stack.m_41619_()) {
            return 1.0;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TAG_FUEL_FRACTION)
                ? 1.0 : Mth.m_14008_(tag.m_128459_(TAG_FUEL_FRACTION), 0.0, 1.0);
    }

    public static void setFuelFraction(ItemStack stack, double fraction) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Example: 1.3 is written as 1.0, and -0.2 as 0.0.
        stack.m_41784_().m_128347_(TAG_FUEL_FRACTION,
                Mth.m_14008_(fraction, 0.0, 1.0));
    }

    /** A single-item copy of the installed booster, or an empty stack. */
    public static ItemStack getLaunchBooster(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128441_(TAG_LAUNCH_BOOSTER)) {
            return ItemStack.f_41583_;
        }
        // The nested tag is rebuilt into a stack and rejected unless its item is a
        // Geran2LaunchBoosterItem; its count is then set to 1.
        ItemStack booster = ItemStack.m_41712_(root.m_128469_(TAG_LAUNCH_BOOSTER));
        if (!(booster.m_41720_() instanceof Geran2LaunchBoosterItem)) {
            return ItemStack.f_41583_;
        }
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
        if (booster == null || booster.m_41619_()
                || !(booster.m_41720_() instanceof Geran2LaunchBoosterItem)) {
            clearLaunchBooster(stack);
            return;
        }
        // The count is set to 1 on the stored value before it is written, so setLaunchBooster
        // records at most one booster per stack.
        ItemStack stored = booster.m_41777_();
        stored.m_41764_(1);
        CompoundTag boosterTag = new CompoundTag();
        stored.m_41739_(boosterTag);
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
        // After the key is removed, if m_128456_() holds for the root, the stack gets
        // m_41751_(null), so no empty tag is left behind.
        root.m_128473_(TAG_LAUNCH_BOOSTER);
        if (root.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
