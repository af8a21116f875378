/*
 * Places the heavy strike launcher block as an ordinary BlockItem and only changes its hover text,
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

public final class HeavyStrikeLauncherBlockItem extends BlockItem {
    public HeavyStrikeLauncherBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Adds description in aqua, load in gray, booster in yellow and launch in green, in that
     * order, all before anything super adds.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.heavy_strike_launcher.description").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.heavy_strike_launcher.load").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.heavy_strike_launcher.booster").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.heavy_strike_launcher.launch").m_130940_(ChatFormatting.GREEN));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
