// Stand-in for net.minecraft.world.level.Level (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private int blockChanges; // counted for the host, which copies the blocks to the client when they change
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private DamageSources damageSources;
    private Scoreboard scoreboard;
    private Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension == null ? f_46428_ : dimension;
        this.f_46443_ = isClientSide;
    }

    private static long key(BlockPos pos) {
        return key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    // The placed blocks of one chunk column, as a chunk packet carries them.
    public Map<BlockPos, BlockState> blocksInChunk(net.minecraft.world.level.ChunkPos chunk) {
        Map<BlockPos, BlockState> found = placedBlocks();
        found.keySet().removeIf(pos -> pos.m_123341_() >> 4 != chunk.f_45578_ || pos.m_123343_() >> 4 != chunk.f_45579_);
        return found;
    }

    // Every placed block, as a save writes them.
    public Map<BlockPos, BlockState> placedBlocks() {
        Map<BlockPos, BlockState> found = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long k = e.getKey();
            found.put(new BlockPos((int) (k >> 38), (int) (k << 52 >> 52), (int) (k << 26 >> 38)), e.getValue());
        }
        return found;
    }

    // A block read back from a save or sent to a client, set in place without updates or placement, as a loading chunk holds it.
    public void loadBlock(BlockPos pos, BlockState state) {
        if (state.m_60795_()) blocks.remove(key(pos));
        else blocks.put(key(pos), state);
        blockChanges++;
    }

    public int blockChanges() {
        return blockChanges;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (long) (y & 0xFFF);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.builtin();
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public Scoreboard m_6188_() {
        if (scoreboard == null) scoreboard = new Scoreboard();
        return scoreboard;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * The partial tick is ignored and the current level returned; the game blends last tick's
     * level toward this one by that fraction, as it also does for thunder.
     */
    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    public float m_46661_(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public void m_46734_(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void m_46707_(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    public boolean m_46470_() {
        return m_46661_(1.0F) > 0.9F;
    }

    /**
     * The biome is not consulted here; the game also needs the biome at that spot to have rain
     * rather than snow or none.
     */
    public boolean m_46758_(BlockPos pos) {
        return m_46471_() && m_45527_(pos);
    }

    /**
     * Fixed at zero here; the game derives it from the time of day, rain and thunder.
     */
    public int m_7445_() {
        return 0;
    }

    @Override
    public int m_141928_() {
        // Fixed for every dimension here; the game takes height and minimum from the dimension
        // type, which differ in the Nether.
        return 384;
    }

    @Override
    public int m_141937_() {
        return -64;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and the first non-air block from the top counts, whereas
        // the game's types skip some blocks, such as leaves for MOTION_BLOCKING_NO_LEAVES.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = blocks.get(key(x, y, z));
            if (state != null && !state.m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    public ChunkSource m_7726_() {
        return null;
    }

    public net.minecraft.world.level.lighting.LevelLightEngine m_5518_() {
        ChunkSource source = m_7726_();
        return source == null ? new net.minecraft.world.level.lighting.LevelLightEngine() : source.m_7827_();
    }

    public boolean m_143340_(BlockPos pos) {
        // Every position counts as loaded here, unlike the game, which asks whether its chunk is
        // loaded.
        return true;
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Comparators next to the block get no update here, unlike the game.
     */
    public void m_46717_(BlockPos pos, Block block) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions above or below the build height read as plain air here, where the game returns
        // void air.
        BlockState state = blocks.get(key(pos));
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        long k = key(at);
        BlockState old = m_8055_(at);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(k);
        else blocks.put(k, state);
        blockChanges++;
        if (old.m_60734_() != state.m_60734_()) {
            old.m_60753_(this, at, state, (flags & 64) != 0);
        }
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(k);
            if (existing == null || existing.m_58901_()) {
                BlockEntity created = entityBlock.m_142194_(at, state);
                if (created != null) m_151523_(created);
            } else {
                existing.m_155250_(state);
            }
        }
        if (old.m_60734_() != state.m_60734_()) state.m_60696_(this, at, old, (flags & 64) != 0);
        // Flag 1 is not acted on: neighbours get no neighbourChanged call here, though the game
        // sends one to each of the six when that flag is set.
        m_7260_(at, old, state, flags);
        // The neighbours' shapes (unless flag 16); the game clears flag 32 for them, so one that turns to air drops its loot.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                BlockPos near = at.m_121945_(direction);
                BlockState was = m_8055_(near), now = was.m_60734_().m_7417_(was, direction.m_122424_(), state, this, near, at);
                if (now == was || now.m_60795_() && f_46443_) continue;
                if (now.m_60795_()) m_7740_(near, true, null, recursionLeft - 1);
                else m_6933_(near, now, flags & -34, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Always air here; the game puts the position's fluid block in its place, so a waterlogged
        // block leaves water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_7740_(pos, dropBlock, null, 512);
    }

    public boolean m_7740_(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (dropBlock) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        // Always sets air; the game sets the block's fluid in its place and, before that, shows
        // the break particles and sound.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(key(pos));
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity previous = blockEntities.put(key(pos), blockEntity);
        if (previous != null && previous != blockEntity) previous.m_7651_();
        blockEntity.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(key(pos));
        if (removed != null) removed.m_7651_();
    }

    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) return true;
        for (AABB local : shape.m_83299_()) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            for (Entity entity : entitiesById.values()) {
                if (!entity.m_213877_() && entity.f_19850_ && entity.m_20191_().m_82381_(box)) return false;
            }
        }
        return true;
    }

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_) - 1, x1 = (int) Math.floor(box.f_82291_) + 1;
        int y0 = (int) Math.floor(box.f_82289_) - 1, y1 = (int) Math.floor(box.f_82292_) + 1;
        int z0 = (int) Math.floor(box.f_82290_) - 1, z1 = (int) Math.floor(box.f_82293_) + 1;
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > blocks.size() * 4L) {
            for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
                long k = e.getKey();
                int x = (int) (k >> 38);
                int y = (int) (k << 52 >> 52);
                int z = (int) (k << 26 >> 38);
                if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) collide(shapes, new BlockPos(x, y, z), e.getValue(), box);
            }
        } else {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    for (int z = z0; z <= z1; z++) {
                        BlockState state = blocks.get(key(x, y, z));
                        if (state != null) collide(shapes, new BlockPos(x, y, z), state, box);
                    }
        }
        return shapes;
    }

    private void collide(List<VoxelShape> out, BlockPos pos, BlockState state, AABB box) {
        VoxelShape shape = state.m_60812_(this, pos);
        for (AABB local : shape.m_83299_()) {
            AABB moved = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (moved.m_82381_(box)) out.add(Shapes.m_83064_(moved));
        }
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Only blocks count here; the game's check also counts entities with hard collision and
        // the world border.
        return !m_186434_(entity, box).iterator().hasNext();
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    // Adds an entity; one read back from a save joins as loaded from disk, as Forge's event tells.
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.m_213877_()) return false;
        if (entitiesByUuid.containsKey(entity.m_20148_()) && entitiesByUuid.get(entity.m_20148_()) != entity) return false;
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this, loadedFromDisk);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entitiesById.remove(entity.m_19879_()) != null) {
            entitiesByUuid.remove(entity.m_20148_());
            entity.onRemovedFromWorld();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Entity m_6815_(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntityByUuid(UUID uuid) {
        return uuid == null ? null : entitiesByUuid.get(uuid);
    }

    public Player m_46003_(UUID uuid) {
        return getEntityByUuid(uuid) instanceof Player player ? player : null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) if (entity instanceof Player player && !player.m_213877_()) players.add(player);
        return players;
    }

    public Iterable<Entity> allEntities() {
        return new ArrayList<>(entitiesById.values());
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_() || !type.isInstance(entity)) continue;
            T typed = type.cast(entity);
            if (entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(typed))) out.add(typed);
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity == except || entity.m_213877_()) continue;
            if (entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(entity))) out.add(entity);
        }
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    public void m_7605_(Entity entity, byte event) {
    }

    public void tickEntities() {
            for (Entity entity : new ArrayList<>(entitiesById.values())) {
                if (entity.m_213877_() || entity instanceof Player) continue;
                entity.tickInLevel();
            }
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_()) removeEntity(entity);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (blockEntity.m_58901_()) continue;
            BlockPos pos = blockEntity.m_58899_();
            BlockState state = m_8055_(pos);
            if (!(state.m_60734_() instanceof EntityBlock entityBlock)) continue;
            BlockEntityTicker ticker = entityBlock.m_142354_(this, state, blockEntity.m_58903_());
            if (ticker != null) ticker.m_155252_(this, pos, state, blockEntity);
        }
        blockEntities.values().removeIf(BlockEntity::m_58901_);
    }

    public void tick() {
        gameTime++;
        // Day time advances on each tick here; the game holds it still when the doDaylightCycle
        // rule is off.
        dayTime++;
        tickEntities();
        tickBlockEntities();
    }

    // ---- explosions ----

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_255391_(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion m_255391_(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z,
                               float radius, boolean fire, ExplosionInteraction interaction) {
        // As the game's default game rules have it: block and mob explosions' drops decay, TNT's do not.
        Explosion.BlockInteraction blockInteraction = interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP
                : interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.MOB
                ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
        // MOB here ignores the mobGriefing rule, which in the game turns a mob's blast into KEEP
        // when the rule is off.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blockInteraction);
        // No ExplosionEvent.Start is posted first, so the blast cannot be cancelled here as Forge
        // allows.
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    // ---- effects: no-ops ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        BLOW
    }
}
