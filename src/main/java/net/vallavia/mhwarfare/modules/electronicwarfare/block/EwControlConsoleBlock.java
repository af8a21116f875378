/*
 * A two-part console block whose lower half holds all state: only the lower half gets a block
 * entity and a ticker. Clicks on either half go to the lower half's block entity. Holding the item
 * checked in the interaction handler feeds energy into the console, but only once it has a power
 * unit. Any other click opens the console's menu. Ownership goes to the placing player, or else to
 * the first player who interacts. Removing the lower half drops the console's contents.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.block;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class EwControlConsoleBlock extends BaseEntityBlock {
    /**
     * Marks a state as upper or lower half. The interaction, ticker, block entity and removal code
     * all branch on it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    /**
     * Energy offered to the console for one charge item. The console decides how much of it to
     * accept.
     */
    private static final int REDSTONE_BLOCK_ENERGY = 5_000_000;

    public EwControlConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the lower half, so a state built from the defaults counts as the
        // controller half.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement always yields the lower half.
        return this.m_49966_().m_61124_(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void m_6402_(net.minecraft.world.level.Level level,
                         net.minecraft.core.BlockPos pos,
                         BlockState state,
                         @Nullable LivingEntity placer,
                         ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level.f_46443_) {
            return;
        }
        // Ownership is only assigned when a player placed the block and the block entity already
        // exists at this position. Other placers leave the owner unset until the first
        // interaction.
        if (placer instanceof Player player && level.m_7702_(pos) instanceof EwControlConsoleBlockEntity console) {
            console.assignOwner(player);
        }
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{HALF});
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The upper half has no block entity, so any lookup at an upper position finds nothing.
        // This is why the interaction handler redirects to the lower position.
        if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        return new EwControlConsoleBlockEntity(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the side the level flag marks, or for the upper half. The
        // server tick therefore runs once per console, on its lower half.
        if (level.f_46443_ || state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        // m_152132_ receives the requested type and the console's registered type, plus a lambda
        // that casts the entity and forwards to serverTick.
        return m_152132_(type,
                (BlockEntityType)EwBlockEntities.EW_CONTROL_CONSOLE.get(),
                (levelArg, pos, blockState, blockEntity) -> EwControlConsoleBlockEntity.serverTick(levelArg,
                        pos,
                        blockState,
                        (EwControlConsoleBlockEntity)blockEntity));
    }

    public InteractionResult m_6227_(BlockState state,
                                     Level level,
                                     BlockPos pos,
                                     Player player,
                                     InteractionHand hand,
                                     BlockHitResult hit) {
        // Clicks on the upper half use pos.m_7495_() as the controller position, where the lower
        // half's block entity lives. A click on the lower half uses pos itself.
        BlockPos controllerPos = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        ItemStack held = player.m_21120_(hand);
        // Charging branch. On the flagged side it answers SUCCESS straight away, so only the other
        // side looks up the entity and changes anything.
        if (held.m_150930_(Items.f_42153_)) {
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }

            BlockEntity blockEntity = level.m_7702_(controllerPos);
            if (!(blockEntity instanceof EwControlConsoleBlockEntity console)) {
                return InteractionResult.PASS;
            }

            // An unowned console is claimed by whoever charges it, even if the charge then fails.
            if (console.getOwnerUuid() == null) {
                console.assignOwner(player);
            }

            // Without a power unit the player gets a message and the item is kept.
            if (!console.hasPowerUnit()) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.ew_station.install_power_unit"), true);
                return InteractionResult.CONSUME;
            }

            int accepted = console.addEnergy(REDSTONE_BLOCK_ENERGY);
            // If nothing was accepted, the player is told the unit is full and the item is kept.
            // Example: if addEnergy returns 0, no item is used.
            if (accepted <= 0) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.ew_power_unit.full"), true);
                return InteractionResult.CONSUME;
            }

            // One item is removed only after a positive acceptance, and only when the player's
            // f_35937_ ability flag is unset.
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            // The message carries the amount actually accepted, which can be less than 5,000,000.
            player.m_5661_(Component.m_237110_("message.mhwarfare.ew_power_unit.charged", accepted), true);
            return InteractionResult.CONSUME;
        }

        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(controllerPos);
        // Opening the menu also claims an unowned console.
        if (blockEntity instanceof EwControlConsoleBlockEntity console && console.getOwnerUuid() == null) {
            console.assignOwner(player);
        }
        if (player instanceof ServerPlayer serverPlayer && blockEntity instanceof MenuProvider menuProvider) {
            // The controller position goes with the screen request, so the menu is tied to the
            // lower half even when the upper half was clicked.
            NetworkHooks.openScreen(serverPlayer, menuProvider, controllerPos);
            return InteractionResult.CONSUME;
        }
        // PASS is returned if the entity is missing or is not a MenuProvider.
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only runs when the lower half is replaced by a different block, not when it just changes
        // state. The console's contents are dropped and nearby blocks are updated before the
        // superclass removes the entity. Removing the upper half does neither.
        if (!state.m_60713_(newState.m_60734_()) && state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof EwControlConsoleBlockEntity console) {
                Containers.m_19002_(level, pos, console);
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

}
