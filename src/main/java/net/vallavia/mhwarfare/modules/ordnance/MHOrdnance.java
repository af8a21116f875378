/*
 * Sets up the ordnance module when it is constructed. It gets the mod event bus from the Forge
 * loading context and passes it to the item, entity, particle, sound and creative-tab registry
 * classes, then logs a message.
 */
package net.vallavia.mhwarfare.modules.ordnance;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceCreativeTabs;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceEntities;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceParticles;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class MHOrdnance {
    public MHOrdnance() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // All five registry classes receive the same bus, in this fixed order. The info log runs
        // only if none of the register calls throws.
        OrdnanceItems.register(modEventBus);
        OrdnanceEntities.register(modEventBus);
        OrdnanceParticles.register(modEventBus);
        OrdnanceSounds.register(modEventBus);
        OrdnanceCreativeTabs.register(modEventBus);
        MHWarfare.LOGGER.info("MH Ordnance registries initialized");
    }
}
