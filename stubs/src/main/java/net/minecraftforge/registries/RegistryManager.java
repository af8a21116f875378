// Stand-in for net.minecraftforge.registries.RegistryManager: all registries in registration order; the host fires their RegisterEvents.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * One static list takes the place of Forge's separate ACTIVE, VANILLA and FROZEN registry
 * managers.
 */
public final class RegistryManager {
    private static final List<ForgeRegistry<?>> REGISTRIES = new ArrayList<>();

    private RegistryManager() {
    }

    static synchronized <V> ForgeRegistry<V> create(String name, Object registryKey) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(name, registryKey);
        REGISTRIES.add(registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> forKey(Object registryKey) {
        ForgeRegistries.init();
        if (registryKey instanceof ForgeRegistry<?> registry) {
            return (ForgeRegistry<V>) registry;
        }
        for (ForgeRegistry<?> registry : REGISTRIES) {
            if (Objects.equals(registry.getRegistryKey(), registryKey) || registry.getName().equals(keyName(registryKey))) {
                return (ForgeRegistry<V>) registry;
            }
        }
        return create(keyName(registryKey), registryKey);
    }

    private static String keyName(Object registryKey) {
        if (registryKey instanceof ResourceKey<?> key) {
            return key.m_135782_().toString();
        }
        return String.valueOf(registryKey);
    }

    public static synchronized List<ForgeRegistry<?>> getRegistries() {
        return List.copyOf(REGISTRIES);
    }

    // Posts one RegisterEvent per registry (blocks first, then items, then the rest in creation order) on each bus.
    public static void postRegisterEvents(IEventBus... buses) {
        ForgeRegistries.init();
        for (ForgeRegistry<?> registry : getRegistries()) {
            RegisterEvent event = new RegisterEvent(registry);
            for (IEventBus bus : buses) {
                bus.post(event);
            }
        }
    }
}
