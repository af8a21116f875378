/*
 * Places the drone launch rail block as an ordinary BlockItem and only changes its hover text,
 * adding four fixed translated lines ahead of the inherited tooltip.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class DroneLaunchRailBlockItem extends BlockItem {
    public DroneLaunchRailBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Appends description in gray, load in yellow, launch in green and future_blyskavka in dark
     * aqua, all before anything super adds.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.drone_launch_rail.description").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.drone_launch_rail.load").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.drone_launch_rail.launch").m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.drone_launch_rail.future_blyskavka").m_130940_(ChatFormatting.DARK_AQUA));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
