/*
 * Gives the UJ-25 launch booster item its tooltip and nothing else. It adds lines under the role,
 * single_use and assembly_only keys, in aqua, gray and yellow.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class UJ25LaunchBoosterItem extends Item {
    public UJ25LaunchBoosterItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25_launch_booster.role").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25_launch_booster.single_use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25_launch_booster.assembly_only").m_130940_(ChatFormatting.YELLOW));
        // The base item's lines are appended after the custom ones.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
