/*
 * Item for the FP1 launch booster whose only added behavior is its tooltip: three translated
 * lines, colored aqua, gray and yellow, for the role, single-use and launcher-only texts.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class FP1LaunchBoosterItem extends Item {
    public FP1LaunchBoosterItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(
            final ItemStack stack,
            @Nullable final Level level,
            final List<Component> tooltip,
            final TooltipFlag flag
    ) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp1_launch_booster.role")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp1_launch_booster.single_use")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.fp1_launch_booster.launcher_only")
                .m_130940_(ChatFormatting.YELLOW));
        // The superclass call comes last, so any lines it adds appear below the three custom ones.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
