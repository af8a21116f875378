// Stand-in for net.minecraftforge.registries.DeferredRegister: queues entries and registers them when the registry's RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;
    private boolean registeredOnBus;
    // The class that created this register, so the host can count what each part of a mod registered.
    private final Class<?> owner;
    /**
     * Every register created stays in this static list, read through all(); Forge's
     * DeferredRegister keeps no such list.
     */
    private static final List<DeferredRegister<?>> ALL = new ArrayList<>();

    private DeferredRegister(ForgeRegistry<T> registry, String modid, Class<?> owner) {
        this.registry = registry;
        this.modid = modid;
        this.owner = owner;
        ALL.add(this);
    }

    private static Class<?> caller() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(type -> type != DeferredRegister.class).findFirst().orElse(DeferredRegister.class));
    }

    public static List<DeferredRegister<?>> all() {
        return java.util.Collections.unmodifiableList(ALL);
    }

    public Class<?> owner() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>((ForgeRegistry<B>) registry, modid, caller());
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(RegistryManager.forKey(key), modid, caller());
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation key = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(key, registry);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().toString().equals(key.toString())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        if (registeredOnBus) {
            throw new IllegalStateException("DeferredRegister for " + registry.getName() + " was already registered on a bus");
        }
        registeredOnBus = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) {
            return;
        }
        seenRegisterEvent = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            registry.register(entry.getKey().getId(), value);
            entry.getKey().bind(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        // Returns a snapshot copy, so entries registered later do not appear in it; Forge returns
        // a live unmodifiable view of its entries.
        List<RegistryObject<T>> result = new ArrayList<>(entries.keySet());
        return java.util.Collections.unmodifiableList(result);
    }

    public String getNamespace() {
        return modid;
    }

    public ForgeRegistry<T> getRegistry() {
        return registry;
    }
}
