/*
 * Gates placement of the jet interceptor catapult on
 * JetInterceptorCatapultBlock.hasPlacementClearance, asked with the level, the target position and
 * the context's m_8125_ value. When clearance is lacking, the player, if any, gets a red notice
 * through m_5661_ with the true flag. The method then returns FAIL, so BlockItem placement never
 * runs. The tooltip adds three fixed translated lines.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class JetInterceptorCatapultBlockItem extends BlockItem {
    public JetInterceptorCatapultBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * The clearance check runs before super.m_40576_, so a refused placement changes nothing in
     * the level and leaves the stack alone. A null player gets no message, but placement still
     * fails.
     */
    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!JetInterceptorCatapultBlock.hasPlacementClearance(context.m_43725_(), context.m_8083_(), context.m_8125_())) {
            if (context.m_43723_() != null) {
                context.m_43723_().m_5661_(
                        Component.m_237115_("message.mhwarfare.jet_interceptor_catapult.insufficient_clearance")
                                .m_130940_(ChatFormatting.RED),
                        true
                );
            }
            return InteractionResult.FAIL;
        }

        return super.m_40576_(context);
    }

    /**
     * Adds description in aqua, workflow in yellow and future_alexa in dark aqua ahead of the
     * inherited lines.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.jet_interceptor_catapult.description").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.jet_interceptor_catapult.workflow").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.jet_interceptor_catapult.future_alexa").m_130940_(ChatFormatting.DARK_AQUA));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
