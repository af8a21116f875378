// Stand-in for net.minecraft.client.multiplayer.ClientLevel (the client's copy of a level: entities by id, its
// players, level data; the host keeps it in step with the server level).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final Holder<DimensionType> dimensionType;
    private final LevelRenderer levelRenderer;
    private final ClientChunkCache chunkSource;

    /**
     * Connection, simulation distance, profiler, debug flag and biome zoom seed are ignored here;
     * the game's ClientLevel keeps them.
     */
    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
                       Holder<DimensionType> dimensionType, int viewDistance, int simulationDistance,
                       Supplier<ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean debug, long biomeZoomSeed) {
        super(dimension, true);
        this.dimensionType = dimensionType == null ? Holder.m_205709_(DimensionType.OVERWORLD) : dimensionType;
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
        if (levelData != null) {
            setGameTime(levelData.gameTime);
            m_104746_(levelData.dayTime);
            setDifficulty(levelData.difficulty);
        }
    }

    @Override
    public ClientChunkCache m_7726_() { return chunkSource; }

    public DimensionType m_6042_() { return dimensionType.m_203334_(); }
    public Holder<DimensionType> m_204156_() { return dimensionType; }
    public LevelLightEngine m_5518_() { return chunkSource.m_7827_(); }

    public void m_104637_(long gameTime) { setGameTime(gameTime); }

    public int m_151568_(int sectionIndex) { return (m_141937_() >> 4) + sectionIndex; }

    /**
     * Fixed here: full sky light and no block light everywhere, where the game reads its light
     * engine.
     */
    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    public void m_104746_(long dayTime) { this.dayTime = dayTime; }

    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    public void m_104630_(int id, AbstractClientPlayer player) {
        m_104627_(id, player);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity != null) {
            entity.m_142687_(reason);
            removeEntity(entity);
        }
    }

    public Iterable<Entity> m_104735_() { return allEntities(); }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof AbstractClientPlayer p && !p.m_213877_()) players.add(p);
        return players;
    }

    public void m_104804_() { tickEntities(); }

    public void m_194141_() { }

    public static class ClientLevelData {
        private final Difficulty difficulty;
        private final boolean flat;
        private long gameTime;
        private long dayTime;

        /**
         * hardcore is dropped, so nothing here can report it, unlike the game's class.
         */
        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean flat) {
            this.difficulty = difficulty;
            this.flat = flat;
        }

        public void m_104849_(long gameTime) { this.gameTime = gameTime; }
        public void m_104863_(long dayTime) { this.dayTime = dayTime; }
    }
}
