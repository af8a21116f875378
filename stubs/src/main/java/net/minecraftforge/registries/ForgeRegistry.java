// Stand-in for net.minecraftforge.registries.ForgeRegistry: one global registry of values by ResourceLocation.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Object registryKey;
    private final Map<String, V> byName = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> keys = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    ForgeRegistry(String name, Object registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public String getName() {
        return name;
    }

    public Object getRegistryKey() {
        return registryKey;
    }

    @Override
    public void register(String key, V value) {
        // A key with no namespace gets minecraft from the ResourceLocation constructor here; Forge
        // prefixes it with the active mod's id instead.
        register(new ResourceLocation(key), value);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        String id = key.toString();
        if (byName.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in registry " + name);
        }
        if (value == null) {
            throw new NullPointerException("Null value registered as " + id + " in registry " + name);
        }
        byName.put(id, value);
        keys.put(id, key);
        byValue.put(value, key);
        // Vanilla code looks the same values up through BuiltInRegistries (ItemStack save/load, ids): fill it too.
        @SuppressWarnings("unchecked")
        net.minecraft.core.MappedRegistry<V> vanilla = (net.minecraft.core.MappedRegistry<V>)
                net.minecraft.core.registries.BuiltInRegistries.registry(new ResourceLocation(name));
        if (vanilla.m_7745_(key) == null) vanilla.register(key, value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return key != null && byName.containsKey(key.toString());
    }

    @Override
    public synchronized boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public synchronized boolean isEmpty() {
        return byName.isEmpty();
    }

    public synchronized int size() {
        return byName.size();
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return key == null ? null : byName.get(key.toString());
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return value == null ? null : byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return new LinkedHashSet<>(keys.values());
    }

    @Override
    public synchronized Collection<V> getValues() {
        return new ArrayList<>(byName.values());
    }

    @Override
    public synchronized Iterator<V> iterator() {
        return List.copyOf(byName.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
