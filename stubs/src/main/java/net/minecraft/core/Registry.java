// Stand-in for net.minecraft.core.Registry: id <-> value lookup with holders and tag membership (see MappedRegistry).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Vanilla Registry has no isInTag or bindTag; its tag checks go through holders.
 */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    boolean isInTag(T value, TagKey<T> tag);

    void bindTag(TagKey<T> tag, java.util.Collection<ResourceLocation> members);
}
