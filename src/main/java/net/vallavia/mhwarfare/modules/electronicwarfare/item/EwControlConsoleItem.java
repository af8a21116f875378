/*
 * Reads a console health value from an item stack's stored block-entity data and turns it into
 * display state: a 0–13 fill length, a red-to-green colour, and tooltip lines. Every override goes
 * through getConsoleHealth, so a stack without that data always reads as full health 1000 and
 * shows as intact.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class EwControlConsoleItem extends BlockItem {
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";
    private static final String CONSOLE_HEALTH_TAG = "ConsoleHealth";

    public EwControlConsoleItem(final Block block, final Item.Properties properties) {
        super(block, properties);
    }

    /**
     * A missing BlockEntityTag or a missing ConsoleHealth key yields 1000. A stored value is
     * clamped to 0–1000, so 1200 reads as 1000 and -5 reads as 0.
     */
    public static int getConsoleHealth(final ItemStack stack) {
        final CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128441_(BLOCK_ENTITY_TAG)) {
            return 1000;
        }

        final CompoundTag blockEntity = root.m_128469_(BLOCK_ENTITY_TAG);
        if (!blockEntity.m_128441_(CONSOLE_HEALTH_TAG)) {
            return 1000;
        }
        return Mth.m_14045_(blockEntity.m_128451_(CONSOLE_HEALTH_TAG), 0, 1000);
    }

    @Override
    public boolean m_142522_(final ItemStack stack) {
        // Returns true only for a damaged stack, whose health is below 1000.
        return getConsoleHealth(stack) < 1000;
    }

    @Override
    public int m_142158_(final ItemStack stack) {
        // Scales health onto 0–13 with rounding. For example, 500 gives 6.5, which rounds to 7,
        // and 1000 gives 13.
        return Math.round(13.0F * getConsoleHealth(stack) / 1000.0F);
    }

    @Override
    public int m_142159_(final ItemStack stack) {
        // At health 500 the fraction is 0.5 and the hue is 0.5/3, midway between the red and green
        // ends.
        final float fraction = getConsoleHealth(stack) / 1000.0F;
        // Hue runs from red (destroyed) to green (intact)
        return Mth.m_14169_(fraction / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(
            final ItemStack stack,
            @Nullable final Level level,
            final List<Component> tooltip,
            final TooltipFlag flag
    ) {
        final int health = getConsoleHealth(stack);
        // Each threshold is an exclusive upper bound. So 299 is red, 300 to 649 is gold, and 650
        // and up is green.
        final ChatFormatting colour = health <= 0
                ? ChatFormatting.DARK_RED
                : health < 300
                ? ChatFormatting.RED
                : health < 650
                ? ChatFormatting.GOLD
                : ChatFormatting.GREEN;

        // Integer division shows health in tenths, so 995 shows 99 and 5 shows 0. Yet only a
        // health of 0 or below adds the destroyed line.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.ew_component.condition", health / 10)
                .m_130940_(colour));
        if (health <= 0) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.ew_console.destroyed")
                    .m_130940_(ChatFormatting.RED));
        }
    }
}
