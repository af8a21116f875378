/*
 * Lists the radio models as enum constants, each with an id, a translation key, a short display
 * name, a base range in blocks and three multipliers named for standby, receive and transmit.
 * fromStack reads the model from an item stack, so callers get a usable model even for stacks that
 * hold no radio.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import net.minecraft.world.item.ItemStack;

public enum RadioModel {
    BP_R148("bp_r148", "radio_model.mhwarfare.bp_r148", "BP-R148", 2500.0D, 1.0D, 1.0D, 1.0D),
    /**
     * Against BP_R148, BP_R320 has 2.4 times the base range (6000 / 2500) and higher multipliers,
     * for example 1.75 versus 1.0 for transmit.
     */
    BP_R320("bp_r320", "radio_model.mhwarfare.bp_r320", "BP-R320", 6000.0D, 1.18D, 1.3D, 1.75D);

    private final String id;
    private final String translationKey;
    private final String shortName;
    private final double baseRangeBlocks;
    private final double standbyPowerMultiplier;
    private final double receivePowerMultiplier;
    private final double transmitPowerMultiplier;

    RadioModel(
            String id,
            String translationKey,
            String shortName,
            double baseRangeBlocks,
            double standbyPowerMultiplier,
            double receivePowerMultiplier,
            double transmitPowerMultiplier
    ) {
        this.id = id;
        this.translationKey = translationKey;
        this.shortName = shortName;
        this.baseRangeBlocks = baseRangeBlocks;
        this.standbyPowerMultiplier = standbyPowerMultiplier;
        this.receivePowerMultiplier = receivePowerMultiplier;
        this.transmitPowerMultiplier = transmitPowerMultiplier;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    public String shortName() {
        return shortName;
    }

    public double baseRangeBlocks() {
        return baseRangeBlocks;
    }

    public double standbyPowerMultiplier() {
        return standbyPowerMultiplier;
    }

    public double receivePowerMultiplier() {
        return receivePowerMultiplier;
    }

    public double transmitPowerMultiplier() {
        return transmitPowerMultiplier;
    }

    /**
     * Returns BP_R148 when the stack is null, fails the m_41619_ check, or holds an item that is
     * not a PortableRadioItem; otherwise the model comes from the radio item itself.
     */
    public static RadioModel fromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof PortableRadioItem radioItem)) {
            return BP_R148;
        }

        return radioItem.model();
    }
}
