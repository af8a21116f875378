// Stand-in for net.minecraft.util.profiling.ProfilerFiller: profiler sections (no-op; f_18999_ is the inactive one).
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    ProfilerFiller f_18999_ = new ProfilerFiller() {
    };

    default void m_7242_() {
    }

    default void m_7241_() {
    }

    default void m_6180_(String name) {
    }

    default void m_6521_(Supplier<String> name) {
    }

    default void m_7238_() {
    }

    default void m_6182_(String name) {
    }

    default void m_6285_(String name) {
    }
}
