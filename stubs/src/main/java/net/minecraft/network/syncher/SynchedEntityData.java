// Stand-in for net.minecraft.network.syncher.SynchedEntityData: an entity's synced fields by accessor id, with dirty
// tracking, packing (DataValue list) and assigning on the other side.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        // There is no upper bound here, whereas Minecraft rejects ids above 254, since 255 ends
        // the packed value list on the wire.
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return serializer.m_135021_(id);
    }

    private static int nextId(Class<?> owner) {
        Integer known = NEXT_ID.get(owner);
        if (known != null) {
            return known;
        }
        Class<?> c = owner.getSuperclass();
        while (c != null) {
            Integer n = NEXT_ID.get(c);
            if (n != null) {
                return n;
            }
            c = c.getSuperclass();
        }
        return 0;
    }

    public Entity entity() {
        return entity;
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (items.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        items.put(id, new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data id " + accessor.m_135015_() + " for " + entity);
        }
        return item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_276349_(accessor, value, false);
    }

    public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            // This stub only sets the dirty flags, while Minecraft's packDirty gathers the changed
            // items and clears their flags.
            item.dirty = true;
            dirty = true;
        }
    }

    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items.values()) {
            if (!java.util.Objects.equals(item.value, item.initial)) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    public List<DataValue<?>> allValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) out.add(item.value());
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_135356_(List<DataValue<?>> values) {
        // Unlike Minecraft, a serializer mismatch is skipped silently instead of throwing, and the
        // entity is never told which fields were updated.
        for (DataValue<?> v : values) {
            DataItem item = items.get(v.f_252469_());
            if (item != null && item.accessor.m_135016_() == v.f_252511_()) {
                item.value = v.f_252525_();
            }
        }
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() {
            return DataValue.m_252847_(accessor, value);
        }
    }

    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        public static <T> DataValue<T> m_252847_(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> s = accessor.m_135016_();
            return new DataValue<>(accessor.m_135015_(), s, s.m_7020_(value));
        }

        public void m_252897_(FriendlyByteBuf buf) {
            buf.writeByte(f_252469_);
            buf.m_130130_(SerializerIds.idOf(f_252511_));
            f_252511_.m_6856_(buf, f_252525_);
        }

        public static DataValue<?> m_252860_(FriendlyByteBuf buf, int id) {
            EntityDataSerializer<?> s = SerializerIds.byId(buf.m_130242_());
            return read(buf, id, s);
        }

        private static <T> DataValue<T> read(FriendlyByteBuf buf, int id, EntityDataSerializer<T> s) {
            return new DataValue<>(id, s, s.m_6709_(buf));
        }
    }

    private static final class SerializerIds {
        /**
         * Wire ids are positions in this list, so they need not match Minecraft's serializer
         * numbering.
         */
        private static final List<EntityDataSerializer<?>> ALL = List.of(EntityDataSerializers.f_135027_, EntityDataSerializers.f_135028_,
            EntityDataSerializers.f_244073_, EntityDataSerializers.f_135029_, EntityDataSerializers.f_135030_, EntityDataSerializers.f_135031_,
            EntityDataSerializers.f_135033_, EntityDataSerializers.f_135035_, EntityDataSerializers.f_135038_, EntityDataSerializers.f_135039_,
            EntityDataSerializers.f_135040_, EntityDataSerializers.f_135041_, EntityDataSerializers.f_135042_);

        static int idOf(EntityDataSerializer<?> s) {
            int i = ALL.indexOf(s);
            if (i < 0) throw new IllegalArgumentException("Unregistered entity data serializer");
            return i;
        }

        static EntityDataSerializer<?> byId(int id) {
            return ALL.get(id);
        }
    }
}
