// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: the context of the mod being loaded.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    static FMLJavaModLoadingContext current;
    private static FMLJavaModLoadingContext fallback;

    private final FMLModContainer container;

    FMLJavaModLoadingContext(FMLModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        if (current != null) {
            return current;
        }
        if (fallback != null) {
            return fallback;
        }
        throw new IllegalStateException("No mod is being loaded: call FMLModContainer.constructMod() or FMLJavaModLoadingContext.setCurrent()");
    }

    public static void setCurrent(FMLModContainer container) {
        fallback = container == null ? null : new FMLJavaModLoadingContext(container);
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }

    public FMLModContainer getContainer() {
        return container;
    }
}
