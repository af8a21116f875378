// Stand-in for net.minecraft.util.profiling.ProfilerFiller: profiler sections (no-op; f_18999_ is the inactive one).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller f_18999_ = new ProfilerFiller() {
    };
}
