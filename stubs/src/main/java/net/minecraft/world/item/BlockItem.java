// Stand-in for net.minecraft.world.item.BlockItem (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState previous = level.m_8055_(pos);
        if (!m_7429_(context, state)) return InteractionResult.FAIL;
        BlockState placed = level.m_8055_(pos);
        Player player = context.m_43723_();
        // Forge's place event, as the game fires it for a player's placement: a cancelled placement is taken back.
        if (!level.f_46443_ && player != null && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, placed,
                        level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_())), player))) {
            level.m_7731_(pos, previous, 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        // Unlike Minecraft, a placement here plays no sound, sends no game event and applies no
        // block-entity data from the stack.
        if (placed.m_60734_() == state.m_60734_()) {
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Only survival at the spot is checked here; Minecraft also refuses a state whose shape would
     * collide with an entity.
     */
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        return state != null && state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return context.m_43725_().m_7731_(context.m_8083_(), state, 11);
    }
}
