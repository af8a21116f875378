// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener: a resource reload step (prepare, then apply
// after the barrier). reloadNow runs one listener synchronously against a resource manager (what the host calls).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                    ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        listener.m_5540_(PreparationBarrier.IMMEDIATE, manager, ProfilerFiller.f_18999_, ProfilerFiller.f_18999_, Runnable::run, Runnable::run).join();
    }

    interface PreparationBarrier {
        PreparationBarrier IMMEDIATE = new PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };

        <T> CompletableFuture<T> m_6769_(T value);
    }
}
