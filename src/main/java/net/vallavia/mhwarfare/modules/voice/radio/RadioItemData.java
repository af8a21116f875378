/*
 * Reads and writes a radio stack's channel, network mode, encryption key, power switch, battery
 * and antenna health as tag entries, and derives the effective range from the model and antenna
 * health. Each getter returns a default when the stack is empty or the key is absent. Each setter
 * ignores empty stacks and clamps or checks its value before writing. The cycle, toggle, drain and
 * damage helpers read through a getter, compute the next value, write it back and return what they
 * stored.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class RadioItemData {
    private static final String TAG_CHANNEL = "MhVoiceChannel";
    private static final String TAG_POWERED = "MhVoicePowered";
    private static final String TAG_BATTERY = "MhVoiceBattery";
    private static final String TAG_ANTENNA = "MhVoiceAntennaHealth";
    private static final String TAG_NETWORK_MODE = "MhVoiceNetworkMode";
    private static final String TAG_ENCRYPTION_KEY = "MhVoiceEncryptionKey";

    private RadioItemData() {
    }

    public static int getChannel(ItemStack stack) {
        if (stack.m_41619_()) {
            return RadioConstants.DEFAULT_CHANNEL;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_CHANNEL)) {
            return RadioConstants.DEFAULT_CHANNEL;
        }
        // Stored values outside 1 to 16 are clamped on read, so a stored 40 reads as 16.
        return RadioConstants.clampChannel(tag.m_128451_(TAG_CHANNEL));
    }

    public static void setChannel(ItemStack stack, int channel) {
        if (!stack.m_41619_()) {
            stack.m_41784_().m_128405_(TAG_CHANNEL, RadioConstants.clampChannel(channel));
        }
    }

    public static int changeChannel(ItemStack stack, int delta) {
        // Uses wrapChannel rather than clamping, so channel 16 with delta 1 gives 1, and channel 1
        // with delta -1 gives 16.
        int next = RadioConstants.wrapChannel(getChannel(stack) + delta);
        setChannel(stack, next);
        return next;
    }

    public static RadioNetworkMode getNetworkMode(ItemStack stack) {
        if (stack.m_41619_()) {
            return RadioNetworkMode.OPEN;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_NETWORK_MODE)) {
            return RadioNetworkMode.OPEN;
        }
        return RadioNetworkMode.fromNetworkId(tag.m_128451_(TAG_NETWORK_MODE));
    }

    public static void setNetworkMode(ItemStack stack, RadioNetworkMode mode) {
        if (!stack.m_41619_() && mode != null) {
            stack.m_41784_().m_128405_(TAG_NETWORK_MODE, mode.networkId());
        }
    }

    public static RadioNetworkMode cycleNetworkMode(ItemStack stack) {
        RadioNetworkMode next = getNetworkMode(stack).next();
        setNetworkMode(stack, next);
        return next;
    }

    public static RadioEncryptionKey getEncryptionKey(ItemStack stack) {
        if (stack.m_41619_()) {
            return RadioEncryptionKey.ALPHA;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_ENCRYPTION_KEY)) {
            return RadioEncryptionKey.ALPHA;
        }
        return RadioEncryptionKey.fromNetworkId(tag.m_128451_(TAG_ENCRYPTION_KEY));
    }

    public static void setEncryptionKey(ItemStack stack, RadioEncryptionKey key) {
        if (!stack.m_41619_() && key != null) {
            stack.m_41784_().m_128405_(TAG_ENCRYPTION_KEY, key.networkId());
        }
    }

    public static RadioEncryptionKey cycleEncryptionKey(ItemStack stack) {
        RadioEncryptionKey next = getEncryptionKey(stack).next();
        setEncryptionKey(stack, next);
        return next;
    }

    /**
     * A stack with no power key counts as switched on, but a battery at 0 always reads as
     * unpowered whatever the switch holds.
     */
    public static boolean isPowered(ItemStack stack) {
        if (stack.m_41619_() || getBatteryPermille(stack) <= 0) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TAG_POWERED) || tag.m_128471_(TAG_POWERED);
    }

    /**
     * Unlike isPowered, this ignores the battery, so it reports the switch position even when the
     * battery is drained.
     */
    public static boolean isPowerSwitchOn(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TAG_POWERED) || tag.m_128471_(TAG_POWERED);
    }

    public static void setPowered(ItemStack stack, boolean powered) {
        if (!stack.m_41619_()) {
            // Writing true stores false when the battery is at 0, so a drained radio cannot be
            // switched on.
            stack.m_41784_().m_128379_(TAG_POWERED, powered && getBatteryPermille(stack) > 0);
        }
    }

    public static boolean togglePowered(ItemStack stack) {
        // Flips the position read by isPowerSwitchOn. Switching on with an empty battery yields
        // false and stores false.
        boolean next = !isPowerSwitchOn(stack) && getBatteryPermille(stack) > 0;
        setPowered(stack, next);
        return next;
    }

    public static int getBatteryPermille(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_BATTERY)) {
            // A missing battery tag reads as the full 1000, so a radio with no stored data starts
            // charged.
            return RadioConstants.MAX_BATTERY_PERMILLE;
        }
        return RadioConstants.clampPermille(tag.m_128451_(TAG_BATTERY));
    }

    public static void setBatteryPermille(ItemStack stack, int batteryPermille) {
        if (stack.m_41619_()) {
            return;
        }
        int clamped = RadioConstants.clampPermille(batteryPermille);
        stack.m_41784_().m_128405_(TAG_BATTERY, clamped);
        // Reaching 0 also forces the power key to false, which keeps the stored switch in line
        // with isPowered.
        if (clamped <= 0) {
            stack.m_41784_().m_128379_(TAG_POWERED, false);
        }
    }

    public static int drainBattery(ItemStack stack, int amountPermille) {
        int current = getBatteryPermille(stack);
        // Negative amounts count as 0, so draining never adds charge. Draining 30 from 20 stores 0
        // and switches the power off.
        int next = Math.max(0, current - Math.max(0, amountPermille));
        setBatteryPermille(stack, next);
        return next;
    }

    public static int getAntennaHealthPermille(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_ANTENNA)) {
            // A missing antenna tag reads as full health, while an empty stack reads as 0.
            return RadioConstants.MAX_ANTENNA_HEALTH_PERMILLE;
        }
        return RadioConstants.clampPermille(tag.m_128451_(TAG_ANTENNA));
    }

    public static void setAntennaHealthPermille(ItemStack stack, int healthPermille) {
        if (!stack.m_41619_()) {
            stack.m_41784_().m_128405_(TAG_ANTENNA, RadioConstants.clampPermille(healthPermille));
        }
    }

    public static int damageAntenna(ItemStack stack, int amountPermille) {
        int current = getAntennaHealthPermille(stack);
        // Floors at zero like drainBattery; RadioEquipmentRuntimeEvents compares the values before
        // and after to detect a change.
        int next = Math.max(0, current - Math.max(0, amountPermille));
        setAntennaHealthPermille(stack, next);
        return next;
    }

    public static RadioModel getModel(ItemStack stack) {
        return RadioModel.fromStack(stack);
    }

    public static double effectiveRangeBlocks(ItemStack stack) {
        // Multiplies the model's base range by antennaRangeMultiplier; a base of 2500 at 500
        // permille health gives about 1568 blocks.
        return getModel(stack).baseRangeBlocks() * RadioConstants.antennaRangeMultiplier(getAntennaHealthPermille(stack));
    }
}
