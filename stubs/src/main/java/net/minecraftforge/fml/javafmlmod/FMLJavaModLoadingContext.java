// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: the context of the mod being loaded.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    /**
     * One static field shared by all threads, where Forge keeps the loading context per thread.
     */
    static FMLJavaModLoadingContext current;

    private final FMLModContainer container;

    FMLJavaModLoadingContext(FMLModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        if (current != null) {
            return current;
        }
        throw new IllegalStateException("No mod is being loaded: call FMLModContainer.constructMod()");
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }
}
