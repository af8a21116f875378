// Stand-in for net.minecraft.core.MappedRegistry: the in-memory registry (insertion-ordered map, holders, tags).
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new HashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public synchronized void register(ResourceLocation id, T value) {
        // A second value for an id replaces the first here; Minecraft throws IllegalStateException
        // on a duplicate key or value and on registering after the registry is frozen.
        T old = byId.put(id, value);
        if (old != null) {
            byValue.remove(old);
        }
        byValue.put(value, id);
        holder(id).bindValue(value);
    }

    private Holder.Reference<T> holder(ResourceLocation id) {
        return holders.computeIfAbsent(id, k -> new Holder.Reference<>(this, ResourceKey.m_135785_(key, k)));
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public ResourceLocation m_7981_(T value) { return value == null ? null : byValue.get(value); }
    @Override public T m_7745_(ResourceLocation id) { return id == null ? null : byId.get(id); }
    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    @Override public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> k) { return holder(k.m_135782_()); }
    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        return byId.containsKey(k.m_135782_()) ? Optional.of(m_246971_(k)) : Optional.empty();
    }

    @Override
    public synchronized boolean isInTag(T value, TagKey<T> tag) {
        ResourceLocation id = m_7981_(value);
        Set<ResourceLocation> members = tags.get(tag);
        return id != null && members != null && members.contains(id);
    }

    public synchronized boolean isInTag(ResourceLocation id, TagKey<T> tag) {
        Set<ResourceLocation> members = tags.get(tag);
        return members != null && members.contains(id);
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, Collection<ResourceLocation> members) {
        tags.computeIfAbsent(tag, k -> new HashSet<>()).addAll(members);
    }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    public int size() { return byId.size(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + " (" + byId.size() + ")]"; }
}
