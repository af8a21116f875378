// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Implements the mod's mixin accessor ServerLevelEntitiesAccessor (entityManager), as Mixin makes it do at load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.vallavia.mhwarfare.modules.drones.mixin.ServerLevelEntitiesAccessor;

public class ServerLevel extends Level implements WorldGenLevel, ServerLevelEntitiesAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();
    private final List<ParticleRecord> sentParticles = new ArrayList<>();
    private long seed = 0x6D6877617266L;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public PersistentEntitySectionManager<Entity> mhwarfare$bulletEntities() {
        return entityManager;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        return (List<ServerPlayer>) (List<?>) super.m_6907_();
    }

    public Entity m_8791_(UUID uuid) {
        return getEntityByUuid(uuid);
    }

    public Iterable<Entity> m_8583_() {
        return allEntities();
    }

    public BlockPos m_220360_() {
        return BlockPos.f_121853_;
    }

    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        chunkSource.f_8325_.m_140199_(entity);
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        chunkSource.f_8325_.m_140331_(entity);
        super.removeEntity(entity);
    }

    public void m_8793_(BooleanSupplier hasTime) {
        tick();
        chunkSource.m_201698_(hasTime, true);
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if ((flags & 2) != 0) chunkSource.m_8450_(pos);
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        sentParticles.add(new ParticleRecord(particle, x, y, z, count));
        if (sentParticles.size() > 256) sentParticles.remove(0);
        return count;
    }

    public List<ParticleRecord> sentParticles() {
        return sentParticles;
    }

    public record ParticleRecord(ParticleOptions particle, double x, double y, double z, int count) {
    }
}
