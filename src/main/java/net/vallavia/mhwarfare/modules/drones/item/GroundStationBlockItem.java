/*
 * Places a two-block-tall ground station as a matched LOWER/UPPER pair in one use, or falls back
 * to ordinary BlockItem handling when the item's block is not a GroundStationBlock. m_6225_ checks
 * height, world border, player permission, replaceability and obstruction for both cells before
 * any write. On the client it returns SUCCESS with no changes. On the server it writes lower then
 * upper, reads both back and restores the earlier states if the pair is not intact. Only a
 * complete pair triggers the block's m_6402_ hook, the placement sound and item use.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;

import net.vallavia.mhwarfare.modules.drones.block.GroundStationBlock;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public final class GroundStationBlockItem extends BlockItem {
    public GroundStationBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Any failed check returns FAIL before a write, and a failed write is rolled back, so this
     * path does not leave a lone half behind.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(m_40614_() instanceof GroundStationBlock)) {
            return super.m_6225_(context);
        }

        Level level = context.m_43725_();
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        BlockPos lowerPos = placeContext.m_8083_();
        // The upper cell is m_7494_ of the lower cell, and both cells go through every check
        // below.
        BlockPos upperPos = lowerPos.m_7494_();
        ItemStack stack = context.m_43722_();
        Player player = context.m_43723_();

        // Rejects when the lower cell is below m_141937_, when the upper cell is at or above
        // m_151558_, or when either cell is outside the world border. It also rejects when a
        // present player may not edit either cell; with a null player the permission part is
        // skipped.
        if (lowerPos.m_123342_() < level.m_141937_() || upperPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(lowerPos)
                || !level.m_6857_().m_61937_(upperPos)
                || player != null && (!player.m_36204_(lowerPos, placeContext.m_43719_(), stack)
                || !player.m_36204_(upperPos, placeContext.m_43719_(), stack))) {
            return InteractionResult.FAIL;
        }

        BlockState previousLower = level.m_8055_(lowerPos);
        BlockState previousUpper = level.m_8055_(upperPos);
        // Both existing states must accept replacement under this context; they are also kept for
        // the rollback below.
        if (!previousLower.m_60629_(placeContext) || !previousUpper.m_60629_(placeContext)) {
            return InteractionResult.FAIL;
        }

        // The station faces the placing player.
        BlockState lower = m_40614_().m_49966_()
                .m_61124_(GroundStationBlock.FACING, placeContext.m_8125_().m_122424_())
                .m_61124_(GroundStationBlock.HALF, DoubleBlockHalf.LOWER);
        // The upper half copies the lower state's facing and differs only in HALF.
        BlockState upper = lower.m_61124_(GroundStationBlock.HALF, DoubleBlockHalf.UPPER);
        if (!level.m_45752_(lower, lowerPos, CollisionContext.m_82749_())
                || !level.m_45752_(upper, upperPos, CollisionContext.m_82749_())) {
            return InteractionResult.FAIL;
        }

        // The client stops here with SUCCESS after the same checks, leaving every write to the
        // server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        boolean placedLower = level.m_7731_(lowerPos, lower, 3);
        // The upper write is attempted only if the lower write returned true.
        boolean placedUpper = placedLower && level.m_7731_(upperPos, upper, 3);
        // The write results are not trusted alone: both cells are read back and must hold this
        // block with the expected half. Otherwise both get their pre-placement states back, upper
        // first, and nothing is consumed.
        if (!placedLower || !placedUpper
                || !level.m_8055_(lowerPos).m_60713_(m_40614_())
                || level.m_8055_(lowerPos).m_61143_(GroundStationBlock.HALF) != DoubleBlockHalf.LOWER
                || !level.m_8055_(upperPos).m_60713_(m_40614_())
                || level.m_8055_(upperPos).m_61143_(GroundStationBlock.HALF) != DoubleBlockHalf.UPPER) {
            // Roll back a half-built station.
            level.m_7731_(upperPos, previousUpper, 3);
            level.m_7731_(lowerPos, previousLower, 3);
            return InteractionResult.FAIL;
        }

        ((GroundStationBlock) m_40614_()).m_6402_(level, lowerPos, lower, player, stack);
        // The sound type's two float values v and p become (v + 1) / 2 and p * 0.8; for v = 1.0
        // and p = 1.0 that gives 1.0 and 0.8.
        level.m_5594_(null, lowerPos, lower.m_60827_().m_56777_(), SoundSource.BLOCKS,
                (lower.m_60827_().m_56773_() + 1.0F) / 2.0F, lower.m_60827_().m_56774_() * 0.8F);
        // A null player counts as lacking f_35937_, so a placement with no player still uses up
        // one item.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        return InteractionResult.CONSUME;
    }

    /**
     * The capacity argument is the fixed value 120; it is not read from the stack or the block.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ground_station.description").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.ground_station.capacity", 120).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ground_station.place").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.mhwarfare.ground_station.service").m_130940_(ChatFormatting.GREEN));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
