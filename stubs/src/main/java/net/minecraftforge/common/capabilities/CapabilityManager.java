// Stand-in for net.minecraftforge.common.capabilities.CapabilityManager: one Capability per type name.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new LinkedHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> capability = (Capability<T>) providers.computeIfAbsent(realName, Capability::new);
        // Registering the same type twice just returns the existing capability here, whereas Forge
        // throws on a second registration.
        if (registering) {
            capability.markRegistered();
        }
        return capability;
    }

    public synchronized <T> Capability<T> register(Class<T> type) {
        return get(type.getName(), true);
    }

    public synchronized List<Capability<?>> getCapabilities() {
        return List.copyOf(providers.values());
    }
}
