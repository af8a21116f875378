/*
 * Reads and writes per-stack drone state kept in an item stack's NBT tag. That state is a fuel
 * fraction clamped to the range 0 to FULL_FUEL, and at most one launch booster saved as an item
 * compound. The readers fall back to full fuel or the shared empty stack when the stack, tag or
 * key is missing, so callers never get null. The booster accessors check for the booster item
 * class both when writing and when reading. Clearing the booster drops the whole tag once nothing
 * else is left in it.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class Geran2Data {
    private static final String TAG_FUEL_FRACTION = "Geran2FuelFraction";
    private static final String TAG_LAUNCH_BOOSTER = "Geran2LaunchBooster";

    private Geran2Data() {
    }

    /**
     * A stored value is clamped on read as well, so a saved 1.7 reads as 1.0 and -0.2 reads as
     * 0.0.
     */
    public static double fuelFraction(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Geran2FlightProfile.FULL_FUEL;
        }

        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TAG_FUEL_FRACTION)
                ? Geran2FlightProfile.FULL_FUEL
                : Mth.m_14008_(tag.m_128459_(TAG_FUEL_FRACTION), 0.0, Geran2FlightProfile.FULL_FUEL);
    }

    /**
     * Null or empty stacks are ignored without error; otherwise the tag is created if absent and
     * the clamped value is written.
     */
    public static void setFuelFraction(ItemStack stack, double fuelFraction) {
        if (stack == null || stack.m_41619_()) {
            return;
        }

        stack.m_41784_().m_128347_(TAG_FUEL_FRACTION, Mth.m_14008_(fuelFraction, 0.0, Geran2FlightProfile.FULL_FUEL));
    }

    /**
     * Decodes the saved compound into a new stack. An entry whose item is not a booster reads as
     * empty. The count is forced to one, so an entry saved with a larger count still yields one
     * booster.
     */
    public static ItemStack getLaunchBooster(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        CompoundTag tag = frameStack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_LAUNCH_BOOSTER)) {
            return ItemStack.f_41583_;
        }

        ItemStack booster = ItemStack.m_41712_(tag.m_128469_(TAG_LAUNCH_BOOSTER));
        if (!(booster.m_41720_() instanceof Geran2LaunchBoosterItem)) {
            return ItemStack.f_41583_;
        }

        booster.m_41764_(1);
        return booster;
    }

    /**
     * Goes through the full decode, so it agrees with getLaunchBooster, including for entries of
     * the wrong item type.
     */
    public static boolean hasLaunchBooster(ItemStack frameStack) {
        return !getLaunchBooster(frameStack).m_41619_();
    }

    /**
     * Passing null, an empty stack or any non-booster item removes the stored booster instead of
     * keeping the old one.
     */
    public static void setLaunchBooster(ItemStack frameStack, ItemStack boosterStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            return;
        }

        if (boosterStack == null || boosterStack.m_41619_() || !(boosterStack.m_41720_() instanceof Geran2LaunchBoosterItem)) {
            clearLaunchBooster(frameStack);
            return;
        }

        // Works on a copy so the caller's stack count is not changed, and stores a count of one.
        ItemStack storedCopy = boosterStack.m_41777_();
        storedCopy.m_41764_(1);

        CompoundTag boosterTag = new CompoundTag();
        storedCopy.m_41739_(boosterTag);
        frameStack.m_41784_().m_128365_(TAG_LAUNCH_BOOSTER, boosterTag);
    }

    public static void clearLaunchBooster(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            return;
        }

        CompoundTag tag = frameStack.m_41783_();
        if (tag == null) {
            return;
        }

        tag.m_128473_(TAG_LAUNCH_BOOSTER);
        // When the booster was the tag's only key, the tag is set to null so the frame ends with
        // no tag rather than an empty one.
        if (tag.m_128456_()) {
            frameStack.m_41751_(null);
        }
    }
}
