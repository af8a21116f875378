/*
 * A plain-model storage block whose block entity holds energy. Using it while holding the item
 * checked in the handler offers 5,000,000 units to that entity. The player is told how much was
 * taken, or that the unit is full, and the item is used up only when energy was accepted.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.block;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwPowerUnitBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class EwPowerUnitBlock extends BaseEntityBlock {
    private static final int REDSTONE_BLOCK_ENERGY = 5_000_000;

    public EwPowerUnitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EwPowerUnitBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state,
                                     Level level,
                                     BlockPos pos,
                                     Player player,
                                     InteractionHand hand,
                                     BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Any other held item passes, so ordinary interaction with the block goes on as usual.
        if (!held.m_150930_(Items.f_42153_)) {
            return InteractionResult.PASS;
        }

        // On the flagged side it reports SUCCESS without touching the block entity, so the energy
        // change happens only on the other side.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof EwPowerUnitBlockEntity powerUnit)) {
            return InteractionResult.PASS;
        }

        // Example from the starting 1,500,000 stored: the first item adds 5,000,000 (6,500,000
        // stored), the second adds 3,500,000 (full at 10,000,000), and the third is refused.
        int accepted = powerUnit.addEnergy(REDSTONE_BLOCK_ENERGY);
        if (accepted <= 0) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.ew_power_unit.full"), true);
            return InteractionResult.CONSUME;
        }

        // The item is removed only when energy was accepted and the player's f_35937_ ability flag
        // is unset.
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        player.m_5661_(Component.m_237110_("message.mhwarfare.ew_power_unit.charged", accepted), true);
        return InteractionResult.CONSUME;
    }

}
