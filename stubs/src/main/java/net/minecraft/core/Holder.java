// Stand-in for net.minecraft.core.Holder: a (possibly registry-backed) reference to a value.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203633_();

    boolean m_203656_(TagKey<T> tag);

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203373_(ResourceLocation id);

    Optional<ResourceKey<T>> m_203543_();

    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T f_205722_) implements Holder<T> {
        @Override public T m_203334_() { return f_205722_; }
        @Override public boolean m_203633_() { return true; }
        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
        @Override public boolean m_203565_(ResourceKey<T> key) { return false; }
        @Override public boolean m_203373_(ResourceLocation id) { return false; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override public T m_203334_() { return value; }
        @Override public boolean m_203633_() { return value != null; }
        @Override public boolean m_203656_(TagKey<T> tag) { return owner.isInTag(key.m_135782_(), tag); }
        @Override public boolean m_203565_(ResourceKey<T> k) { return key == k || key.m_135782_().equals(k.m_135782_()); }
        @Override public boolean m_203373_(ResourceLocation id) { return key.m_135782_().equals(id); }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
