// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
// Implements the mod's mixin accessor ServerLevelEntitiesAccessor (entityManager), as Mixin makes it do at load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.vallavia.mhwarfare.modules.drones.mixin.ServerLevelEntitiesAccessor;

public class ServerLevel extends Level implements WorldGenLevel, ServerLevelEntitiesAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();
    /**
     * A fixed seed here, whereas the game's level returns the seed from the world's generation
     * settings.
     */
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

    /** The server's one scoreboard, as every level of the game shares it. */
    @Override
    public net.minecraft.world.scores.Scoreboard m_6188_() {
        return server.m_129896_();
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public long m_7328_() {
        return seed;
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

    /**
     * Always one fixed position in this stub; the game returns the spawn point stored in the
     * world's level data.
     */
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

    // The level's chunks as the save holds them: game time, placed blocks (a palette of states and x, y, z, index
    // quadruples), each block entity's data and each saved entity's full data with its type id.
    public CompoundTag saveChunks() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Time", m_46467_());
        ListTag palette = new ListTag();
        Map<BlockState, Integer> indices = new HashMap<>();
        List<Integer> placed = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : placedBlocks().entrySet()) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(e.getValue().m_60734_());
            if (id == null) continue;
            Integer index = indices.computeIfAbsent(e.getValue(), state -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Name", id.toString());
                CompoundTag properties = new CompoundTag();
                state.m_61148_().forEach((property, value) -> properties.m_128359_(property.m_61708_(), StateHolder.nameOf(property, value)));
                entry.m_128365_("Properties", properties);
                palette.add(entry);
                return palette.size() - 1;
            });
            placed.addAll(List.of(e.getKey().m_123341_(), e.getKey().m_123342_(), e.getKey().m_123343_(), index));
        }
        tag.m_128365_("Palette", palette);
        tag.m_128385_("Blocks", placed.stream().mapToInt(Integer::intValue).toArray());
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : blockEntities()) {
            if (blockEntity.m_58901_()) continue;
            CompoundTag data = blockEntity.m_187482_();
            data.m_128405_("x", blockEntity.m_58899_().m_123341_());
            data.m_128405_("y", blockEntity.m_58899_().m_123342_());
            data.m_128405_("z", blockEntity.m_58899_().m_123343_());
            blockEntities.add(data);
        }
        tag.m_128365_("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        for (Entity entity : allEntities()) {
            CompoundTag data = new CompoundTag();
            if (entity.m_20223_(data)) entities.add(data);
        }
        tag.m_128365_("Entities", entities);
        return tag;
    }

    // Reads the chunks back: blocks set in place, block entities made by their block and given their load, entities
    // re-created through their type's load.
    public void loadChunks(CompoundTag tag) {
        setGameTime(tag.m_128454_("Time"));
        ListTag palette = tag.m_128437_("Palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.m_128728_(i);
            BlockState state = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(entry.m_128461_("Name"))).m_49966_();
            for (Property<?> property : state.m_61148_().keySet()) {
                state = with(state, property, entry.m_128469_("Properties").m_128461_(property.m_61708_()));
            }
            states.add(state);
        }
        int[] placed = tag.m_128465_("Blocks");
        for (int i = 0; i + 3 < placed.length; i += 4) loadBlock(new BlockPos(placed[i], placed[i + 1], placed[i + 2]), states.get(placed[i + 3]));
        ListTag blockEntities = tag.m_128437_("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag data = blockEntities.m_128728_(i);
            BlockPos pos = new BlockPos(data.m_128451_("x"), data.m_128451_("y"), data.m_128451_("z"));
            BlockState state = m_8055_(pos);
            BlockEntity blockEntity = state.m_60734_() instanceof EntityBlock block ? block.m_142194_(pos, state) : null;
            if (blockEntity == null) continue;
            blockEntity.m_142466_(data);
            m_151523_(blockEntity);
        }
        ListTag entities = tag.m_128437_("Entities", Tag.TAG_COMPOUND);
        // Each joins as a loading chunk adds it (loaded from disk), tracked like any other.
        for (int i = 0; i < entities.size(); i++) EntityType.m_20642_(entities.m_128728_(i), this).ifPresent(entity -> {
            if (addEntity(entity, true)) chunkSource.f_8325_.m_140199_(entity);
        });
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name) {
        return property.m_6215_(name).map(value -> state.m_61124_(property, value)).orElse(state);
    }

    public void m_8793_(BooleanSupplier hasTime) {
        tick();
        chunkSource.m_201698_(hasTime, true);
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The flags are tested here; the game's ServerLevel queues the change whatever the flags,
        // since Level.setBlock only calls it when flag 2 is set.
        if ((flags & 2) != 0) chunkSource.m_8450_(pos);
    }

    /**
     * Nothing is sent in this stub and the count comes back as given; the game sends a particle
     * packet to each player in range and returns how many players got it.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        return count;
    }
}
