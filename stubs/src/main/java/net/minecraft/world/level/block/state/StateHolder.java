// Stand-in for net.minecraft.world.level.block.state.StateHolder (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> family;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    void setFamily(Map<Map<Property<?>, Comparable<?>>, S> family) {
        this.family = family;
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        }
        if (values.get(property).equals(value)) return (S) this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        // With no family set, every change to a different value throws here. Minecraft instead
        // looks the neighbouring state up in a table it fills for every state when the block's
        // states are built.
        S found = family == null ? null : family.get(next);
        if (found == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        }
        return found;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().m_61708_()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String nameOf(Property property, Comparable value) {
        return property.m_6940_(value);
    }
}
