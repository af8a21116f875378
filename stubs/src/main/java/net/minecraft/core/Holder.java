// Stand-in for net.minecraft.core.Holder: a (possibly registry-backed) reference to a value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203633_();

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T f_205722_) implements Holder<T> {
        @Override public T m_203334_() { return f_205722_; }
        @Override public boolean m_203633_() { return true; }
        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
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

        /**
         * Returns null while unbound; Minecraft throws IllegalStateException.
         */
        @Override public T m_203334_() { return value; }
        @Override public boolean m_203633_() { return value != null; }
        @Override public boolean m_203656_(TagKey<T> tag) { return owner.isInTag(key.m_135782_(), tag); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
