// Stand-in for net.minecraft.world.entity.EntityType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builder defaults (0.6 by 1.8, tracking range 5, update interval 3) match the game's; ids come
 * from the Forge registry, else the built name.
 */
public class EntityType<T extends Entity> {
    /**
     * The marker here creates a bare anonymous Entity, not the game's Marker class.
     */
    public static final EntityType<Entity> f_147036_ = Builder.<Entity>m_20704_((type, level) -> new Entity(type, level) {
    }, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("marker");
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC)
        .m_20699_(0.5F, 1.975F).m_20712_("armor_stand");
    public static final EntityType<ItemEntity> f_20461_ = Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
        .m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20).m_20712_("item");
    public static final EntityType<AreaEffectCloud> f_19962_ = Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC)
        .m_20719_().m_20699_(6.0F, 0.5F).m_20702_(10).m_20717_(Integer.MAX_VALUE).m_20712_("area_effect_cloud");
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC)
        .m_20698_().m_20716_().m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2).m_20712_("player");
    /**
     * The zombie type creates a plain anonymous Mob, not a Zombie, so zombie-only behaviour is
     * absent.
     */
    public static final EntityType<Mob> f_20501_ = Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {
    }, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("zombie");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean fireImmune;
    private final boolean serialize;
    private final boolean summon;
    private final String builtName;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
        boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String builtName) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.builtName = builtName;
    }

    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public boolean m_20584_() {
        return serialize;
    }

    /** An entity re-created from its saved data: the type named by its id, then its load (so its own save data is read). */
    public static Optional<Entity> m_20642_(net.minecraft.nbt.CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> (Entity) type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * Unlike the game, whose registry gives a default key for unknown types, an unregistered type
     * here gets a key made from its built name.
     */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null && type.builtName != null) key = new ResourceLocation(type.builtName);
        return key;
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        // Ids missing from the Forge registry fall back to the five types above, with or without
        // the minecraft namespace; any other unknown id gives an empty result.
        if (type == null) {
            if (id.equals("minecraft:marker") || id.equals("marker")) type = f_147036_;
            else if (id.equals("minecraft:armor_stand") || id.equals("armor_stand")) type = f_20529_;
            else if (id.equals("minecraft:item") || id.equals("item")) type = f_20461_;
            else if (id.equals("minecraft:area_effect_cloud") || id.equals("area_effect_cloud")) type = f_19962_;
            else if (id.equals("minecraft:zombie") || id.equals("zombie")) type = f_20501_;
        }
        return Optional.ofNullable(type);
    }

    /** The registry id as a string ("namespace:path"), or the name given to build() when unregistered. */
    public String idString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? null : key.toString();
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            descriptionId = key == null ? "entity.unknown" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public EntityDimensions m_20680_() { return dimensions; }

    public int m_20681_() { return clientTrackingRange; }

    @Override
    public String toString() {
        String id = idString();
        return id == null ? "EntityType[" + builtName + "]" : id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20716_() {
            this.summon = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions,
                clientTrackingRange, updateInterval, name);
        }
    }
}
