/*
 * Reads and writes a battery accessory's charge in permille under a single tag key, clamping to
 * the range 0 to 1000 on both read and write.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class RadioBatteryItemData {
    private static final String TAG_CHARGE = "MhVoiceBatteryCharge";

    private RadioBatteryItemData() {
    }

    public static int getChargePermille(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_CHARGE)) {
            // A stack with no tag or no charge key counts as fully charged, while an empty stack
            // counts as 0.
            return 1000;
        }
        return clamp(tag.m_128451_(TAG_CHARGE));
    }

    public static void setChargePermille(ItemStack stack, int chargePermille) {
        if (!stack.m_41619_()) {
            stack.m_41784_().m_128405_(TAG_CHARGE, clamp(chargePermille));
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(1000, value));
    }
}
