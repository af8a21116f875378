// Stand-in for net.minecraft.server.level.ServerPlayerGameMode: a player's game mode and its breaking of a block as the game does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public boolean m_143473_(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        type.m_46398_(f_9245_.m_150110_());
        return true;
    }

    public GameType m_9290_() {
        return gameMode;
    }

    /** destroyBlock: Forge's break event, the block's playerWillDestroy, its removal (onRemove runs), then its drops unless creative. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9245_.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        Block block = state.m_60734_();
        ItemStack tool = f_9245_.m_21205_().m_41777_();
        block.m_5707_(level, pos, state, f_9245_);
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Unlike the game's destroyBlock, this stub does not check that the held tool can harvest
        // the block and does not wear the tool, so any mode but creative gets the drops.
        if (removed && gameMode != GameType.CREATIVE) block.m_6240_(level, f_9245_, pos, state, blockEntity, tool);
        return removed;
    }
}
