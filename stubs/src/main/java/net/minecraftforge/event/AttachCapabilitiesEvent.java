// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent: collects capability providers for a new object.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.GenericEvent;

public class AttachCapabilitiesEvent<T> extends GenericEvent<T> {
    private final T obj;
    private final Map<String, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> keys = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    public AttachCapabilitiesEvent(Class<T> type, T obj) {
        super(type);
        this.obj = obj;
    }

    public T getObject() {
        return obj;
    }

    public void addCapability(ResourceLocation key, ICapabilityProvider cap) {
        String id = key.toString();
        if (caps.containsKey(id)) {
            throw new IllegalStateException("Duplicate Capability Key: " + key + " " + cap);
        }
        caps.put(id, cap);
        keys.put(id, key);
    }

    /**
     * Each call returns a fresh unmodifiable copy, so capabilities added later don't show in it.
     * Forge instead returns one unmodifiable view over its live map.
     */
    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() {
        Map<ResourceLocation, ICapabilityProvider> result = new LinkedHashMap<>();
        for (Map.Entry<String, ICapabilityProvider> entry : caps.entrySet()) {
            result.put(keys.get(entry.getKey()), entry.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public List<Runnable> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
