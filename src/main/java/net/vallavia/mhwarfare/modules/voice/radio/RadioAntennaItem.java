/*
 * Defines an antenna accessory item, created with 4 passed to m_41487_ and bound to one
 * RadioModel. isCompatibleWith accepts only a non-empty PortableRadioItem stack whose model, as
 * resolved by RadioModel.fromStack, equals that bound model. The tooltip names the model and adds
 * a hint line.
 */
package net.vallavia.mhwarfare.modules.voice.radio;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RadioAntennaItem extends Item {
    private final RadioModel compatibleModel;

    public RadioAntennaItem(Properties properties, RadioModel compatibleModel) {
        super(properties.m_41487_(4));
        // A null model falls back to BP_R148, so compatibleModel() never returns null.
        this.compatibleModel = compatibleModel == null ? RadioModel.BP_R148 : compatibleModel;
    }

    public RadioModel compatibleModel() {
        return this.compatibleModel;
    }

    public boolean isCompatibleWith(ItemStack radioStack) {
        return radioStack != null
            && !radioStack.m_41619_()
            && radioStack.m_41720_() instanceof PortableRadioItem
            && RadioModel.fromStack(radioStack) == this.compatibleModel;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.radio_accessory_compatibility", Component.m_237115_(this.compatibleModel.translationKey())).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.radio_antenna_hint").m_130940_(ChatFormatting.GRAY));
    }
}
