// Stand-in for net.minecraft.core.registries.BuiltInRegistries: one in-memory MappedRegistry per registry key, created on
// first use (registry(key)); Forge's registries and DeferredRegister fill these same instances.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final MappedRegistry<Item> f_257033_ = registry(Registries.f_256913_);
    public static final MappedRegistry<Block> f_256975_ = registry(Registries.f_256747_);

    private BuiltInRegistries() {
    }

    /**
     * Vanilla has a fixed set of built-in registries and keeps data-driven ones such as damage
     * types out of it; here any key gets an empty MappedRegistry on first lookup.
     */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key.m_135782_(), k -> new MappedRegistry<>(key));
    }

    public static MappedRegistry<?> registry(ResourceLocation registryName) {
        MappedRegistry<?> r = REGISTRIES.get(registryName);
        return r != null ? r : registry(ResourceKey.m_135788_(registryName));
    }

    public static Collection<MappedRegistry<?>> all() {
        return REGISTRIES.values();
    }
}
