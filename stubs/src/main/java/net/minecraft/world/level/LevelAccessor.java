// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean isMoving);

    MinecraftServer m_7654_();
}
