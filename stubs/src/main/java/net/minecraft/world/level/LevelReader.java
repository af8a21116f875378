// Stand-in for net.minecraft.world.level.LevelReader (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean m_5776_();

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    default boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    default int m_5736_() {
        return 63;
    }

    default boolean m_45527_(BlockPos pos) {
        return m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    int m_6924_(Heightmap.Types type, int x, int z);

    /**
     * Every position gives plains in this stub, unlike the game, which looks up the biome there.
     */
    default Holder<Biome> m_204166_(BlockPos pos) {
        return Holder.m_205709_(Biome.PLAINS);
    }
}
