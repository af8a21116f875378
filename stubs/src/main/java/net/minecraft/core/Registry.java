// Stand-in for net.minecraft.core.Registry: id <-> value lookup with holders and tag membership (see MappedRegistry).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    Optional<ResourceKey<T>> m_7854_(T value);

    T m_7745_(ResourceLocation id);

    T m_6246_(ResourceKey<T> key);

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Holder<T> m_263177_(T value);

    boolean isInTag(T value, TagKey<T> tag);

    void bindTag(TagKey<T> tag, java.util.Collection<ResourceLocation> members);

    Stream<T> m_123024_();

    default boolean m_142003_(ResourceKey<T> key) {
        return m_7804_(key.m_135782_());
    }

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }
}
