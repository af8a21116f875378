/*
 * Defines a battery accessory item tied to one RadioModel. Its charge lives in the stack's data
 * and is read through RadioBatteryItemData, which treats an untagged battery as full. The tooltip
 * and the bar both derive from that charge, using the same thresholds and scaling that
 * PortableRadioItem applies to a radio's battery. isCompatibleWith makes the same model check as
 * RadioAntennaItem.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RadioBatteryItem extends Item {
    private final RadioModel compatibleModel;

    public RadioBatteryItem(Properties properties, RadioModel compatibleModel) {
        super(properties.m_41487_(1));
        this.compatibleModel = compatibleModel == null ? RadioModel.BP_R148 : compatibleModel;
    }

    public RadioModel compatibleModel() {
        return this.compatibleModel;
    }

    /**
     * Requires a non-null, non-empty stack whose item is a PortableRadioItem and whose model from
     * RadioModel.fromStack is the bound one; a battery bound to BP_R148 rejects a radio of any
     * other model.
     */
    public boolean isCompatibleWith(ItemStack radioStack) {
        return radioStack != null
            && !radioStack.m_41619_()
            && radioStack.m_41720_() instanceof PortableRadioItem
            && RadioModel.fromStack(radioStack) == this.compatibleModel;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int charge = RadioBatteryItemData.getChargePermille(stack);
        // Charge is shown as whole percent, so 199 shows as 19 in red, and anything above 200 is
        // green.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_battery_charge", charge / 10).m_130940_(charge > 200 ? ChatFormatting.GREEN : ChatFormatting.RED));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_accessory_compatibility", Component.m_237115_(this.compatibleModel.translationKey())).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.radio_battery_hint").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return RadioBatteryItemData.getChargePermille(stack) < 1000;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // A full charge of 1000 gives 13, and an empty battery gives 0.
        return Math.round(13.0F * RadioBatteryItemData.getChargePermille(stack) / 1000.0F);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        float fullness = RadioBatteryItemData.getChargePermille(stack) / 1000.0F;
        return Mth.m_14169_(fullness / 3.0F, 1.0F, 1.0F);
    }
}
