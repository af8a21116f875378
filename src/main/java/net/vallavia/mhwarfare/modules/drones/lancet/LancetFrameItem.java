/*
 * Turns the Lancet frame into an item whose only working use is a click on a drone launch rail. On
 * the server, that click hands the frame to the rail support code for loading. Clicks anywhere
 * else, and use in the air, send the player a red launcher-required status message from the server
 * side. The tooltip reads the mass and the reference figures from LancetData, so changing those
 * constants changes what players see.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.launch.DroneLaunchRailSupport;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class LancetFrameItem extends Item {
    public LancetFrameItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // A use with no player passes, so no message is sent and no load is attempted.
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockState clickedState = level.m_8055_(context.m_8083_());
        // Only a launch rail is a valid target; the check looks at the block's class, not at any
        // particular block state.
        if (clickedState.m_60734_() instanceof DroneLaunchRailBlock) {
            if (level instanceof ServerLevel serverLevel) {
                // On the server the outcome comes entirely from tryLoadLancet: a successful load
                // consumes the action, and a refused load fails it.
                return DroneLaunchRailSupport.tryLoadLancet(
                        serverLevel, context.m_8083_(), clickedState, player, context.m_43722_())
                        ? InteractionResult.CONSUME
                        : InteractionResult.FAIL;
            }
            // The client returns success without attempting a load; the loading itself happens on
            // the server side.
            return InteractionResult.SUCCESS;
        }
        // Sent only from the server, so each failed click produces a single message.
        if (!level.f_46443_) showLauncherRequired(player);
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack frameStack = player.m_21120_(hand);
        // Using the frame in the air never loads it. It only repeats the launcher message and
        // hands back the held stack.
        if (!level.f_46443_) {
            showLauncherRequired(player);
        }
        return InteractionResultHolder.m_19100_(frameStack);
    }

    private static void showLauncherRequired(Player player) {
        player.m_5661_(Component.m_237115_("message.mhwarfare.lancet.launcher_required")
                .m_130940_(ChatFormatting.RED), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.lancet.role").m_130940_(ChatFormatting.AQUA));
        // The mass is formatted with Locale.ROOT to one decimal, so it always uses a dot
        // separator, for example 12.0 for a non-empty stack.
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.lancet.mass",
                String.format(Locale.ROOT, "%.1f", LancetData.totalMassKilograms(stack)))
                .m_130940_(ChatFormatting.GRAY));
        // Speeds and range are rounded to whole numbers for display, giving 110 and 300 km/h.
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.lancet.speed_envelope",
                Math.round(LancetData.REFERENCE_LEVEL_SPEED_KILOMETERS_PER_HOUR),
                Math.round(LancetData.REFERENCE_DIVE_SPEED_KILOMETERS_PER_HOUR))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_(
                "tooltip.mhwarfare.lancet.mission_range",
                Math.round(LancetData.REFERENCE_MISSION_RANGE_KILOMETERS))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.lancet.power_system")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.lancet.payload_gameplay")
                .m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.lancet.catapult_only")
                .m_130940_(ChatFormatting.GOLD));
        // Called last, so the base item's lines come after the Lancet lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
