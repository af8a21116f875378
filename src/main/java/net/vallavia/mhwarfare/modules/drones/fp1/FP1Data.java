/*
 * Stores FP-1 state in an item stack's compound tag: a fuel fraction and one nested launch-booster
 * stack. Reads on a null stack, a stack failing the m_41619_ check, or a missing key return
 * defaults, and writes on such stacks do nothing.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class FP1Data {
    private static final String TAG_FUEL_FRACTION = "FP1FuelFraction";
    private static final String TAG_LAUNCH_BOOSTER = "FP1LaunchBooster";

    private FP1Data() {}

    /**
     * A stack without the key reads as FULL_FUEL, and stored values are clamped to 0..1 again when
     * read.
     */
    public static double fuelFraction(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return FP1FlightProfile.FULL_FUEL;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_FUEL_FRACTION)
                ? Mth.m_14008_(tag.m_128459_(TAG_FUEL_FRACTION), 0.0D, FP1FlightProfile.FULL_FUEL)
                : FP1FlightProfile.FULL_FUEL;
    }

    public static void setFuelFraction(ItemStack stack, double fraction) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Clamped before storing, so 1.3 is saved as 1.0 and -0.2 as 0.0.
        stack.m_41784_().m_128347_(TAG_FUEL_FRACTION, Mth.m_14008_(fraction, 0.0D, FP1FlightProfile.FULL_FUEL));
    }

    public static ItemStack getLaunchBooster(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_LAUNCH_BOOSTER)) {
            return ItemStack.f_41583_;
        }
        // Anything decoded from the nested tag that is not an FP1LaunchBoosterItem is reported as
        // no booster, and a valid one is returned with count 1 whatever count was stored.
        ItemStack booster = ItemStack.m_41712_(tag.m_128469_(TAG_LAUNCH_BOOSTER));
        if (!(booster.m_41720_() instanceof FP1LaunchBoosterItem)) {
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
        // An unusable booster argument removes any existing booster rather than leaving it in
        // place.
        if (booster == null || booster.m_41619_() || !(booster.m_41720_() instanceof FP1LaunchBoosterItem)) {
            clearLaunchBooster(stack);
            return;
        }
        // The count is forced to 1 on the m_41777_ result before it is written into the nested
        // tag.
        ItemStack single = booster.m_41777_();
        single.m_41764_(1);
        CompoundTag boosterTag = new CompoundTag();
        single.m_41739_(boosterTag);
        stack.m_41784_().m_128365_(TAG_LAUNCH_BOOSTER, boosterTag);
    }

    public static ItemStack removeLaunchBooster(ItemStack stack) {
        // Reads before clearing, so the caller receives the booster that was removed, or f_41583_
        // if there was none.
        ItemStack current = getLaunchBooster(stack);
        clearLaunchBooster(stack);
        return current;
    }

    public static void clearLaunchBooster(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        tag.m_128473_(TAG_LAUNCH_BOOSTER);
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
