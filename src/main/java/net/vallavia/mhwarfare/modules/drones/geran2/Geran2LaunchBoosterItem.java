/*
 * Launch booster item whose only behaviour here is its tooltip of three translated lines about its
 * role, single use and launcher-only restriction. Geran2Data recognises booster stacks by checking
 * for this class, so only stacks of this item can be stored on a frame.
 */
package net.vallavia.mhwarfare.modules.drones.geran2;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class Geran2LaunchBoosterItem extends Item {
    public Geran2LaunchBoosterItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2_launch_booster.role").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2_launch_booster.single_use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_2_launch_booster.launcher_only")
                .m_130940_(ChatFormatting.YELLOW));
        // The custom lines are added before calling the parent, so they appear ahead of any lines
        // the parent adds.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
