// Stand-in for net.minecraftforge.registries.RegisterEvent: fired on mod buses once per registry.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ForgeRegistry<?> getForgeRegistry() {
        return registry;
    }

    /**
     * Picks the target by ForgeRegistry identity, where Forge's overloads take the registry's
     * ResourceKey; other registries are ignored in both.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ForgeRegistry<T> target, ResourceLocation name, Supplier<T> valueSupplier) {
        if (target == registry) {
            ((ForgeRegistry<T>) registry).register(name, valueSupplier.get());
        }
    }
}
