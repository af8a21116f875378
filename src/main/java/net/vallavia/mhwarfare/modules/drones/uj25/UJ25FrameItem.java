/*
 * Makes the UJ-25 frame an item that cannot be flown by using it. Using it on a block or in the
 * air only shows a yellow message that a launcher is required, then reports failure. Its tooltip
 * reads fuel and booster state from the stack through UJ25Data.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class UJ25FrameItem extends Item {
    public UJ25FrameItem(Properties properties) {
        super(properties);
    }

    /**
     * The context may carry no player, hence the null check. The warning is sent only on the
     * server side so it appears once, and FAIL is returned in every case.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player != null && !context.m_43725_().f_46443_) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.uj_25.launcher_required")
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
        return InteractionResult.FAIL;
    }

    /**
     * Same warning as the block path; the held stack goes back unchanged inside a failing result.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.uj_25.launcher_required")
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25.role").m_130940_(ChatFormatting.AQUA));
        // The fuel line gets the fraction times 100, rounded, so a fraction of 0.456 would show
        // 46.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.uj_25.fuel", Math.round(UJ25Data.fuelFraction(stack) * 100.0D))
                .m_130940_(ChatFormatting.GRAY));
        // Both the key and the colour come from hasLaunchBooster, which is queried twice. True
        // gives the green installed line; false gives the yellow missing line.
        tooltip.add(Component.m_237115_(UJ25Data.hasLaunchBooster(stack)
                ? "tooltip.mhwarfare.uj_25.booster_installed"
                : "tooltip.mhwarfare.uj_25.booster_missing")
                .m_130940_(UJ25Data.hasLaunchBooster(stack) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25.open_assembly").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.uj_25.heavy_launcher").m_130940_(ChatFormatting.YELLOW));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
