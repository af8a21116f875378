// Stand-in for net.minecraftforge.registries.RegistryObject: a named entry that is filled when its registry event runs.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ForgeRegistry<?> registry;
    /**
     * Only DeferredRegister's bind fills this; Forge also updates it from the registry after
     * registration.
     */
    private T value;

    RegistryObject(ResourceLocation name, ForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    void bind(T boundValue) {
        value = boundValue;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    public boolean isPresent() {
        return value != null;
    }

    public ForgeRegistry<?> getRegistry() {
        return registry;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
