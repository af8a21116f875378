/*
 * Item for the GERAN-3 frame that does nothing on its own when used and instead describes itself.
 * Using it leaves the held stack untouched and, when f_46443_ on the level is false, shows the
 * player a yellow message key saying a launcher is required. The tooltip builds its lines from
 * Geran3Data, reading the stored fuel fraction and whether a launch booster is fitted.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class Geran3FrameItem extends Item {

    public Geran3FrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The same stack object goes into the result, and this method never modifies it, so using
        // the frame consumes nothing.
        ItemStack stack = player.m_21120_(hand);

        if (!level.f_46443_) {
            // Server side only tells the player that a launcher is required.
            player.m_5661_(Component.m_237115_("message.mhwarfare.geran_3.launcher_required").m_130940_(ChatFormatting.YELLOW), true);
        }

        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_3.role").m_130940_(ChatFormatting.AQUA));
        // Fuel is shown as a whole percentage: a fraction of 0.456 becomes 45.6, and Math.round
        // gives 46.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.geran_3.fuel", Math.round(Geran3Data.fuelFraction(stack) * 100.0D)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_3.engine").m_130940_(ChatFormatting.GRAY));
        // Both the key and the colour come from hasLaunchBooster, which is read twice: green when
        // a booster is installed, yellow when it is missing.
        tooltip.add(Component.m_237115_(Geran3Data.hasLaunchBooster(stack) ? "tooltip.mhwarfare.geran_3.booster_installed" : "tooltip.mhwarfare.geran_3.booster_missing")
                .m_130940_(Geran3Data.hasLaunchBooster(stack) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_3.open_assembly").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.geran_3.heavy_launcher").m_130940_(ChatFormatting.YELLOW));
        // The superclass lines are appended after these six custom lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
