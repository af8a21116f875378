package net.vallavia.mhwarfare.modules.drones;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModCreativeTabs;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Module entry point. Registries attach to the mod event bus during construction; the shared
 * network channel is registered in common setup.
 */
public final class MHDrones {

    public MHDrones() {
        final IEventBus eventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModSounds.register(eventBus);
        ModBlocks.register(eventBus);
        ModItems.register(eventBus);
        ModBlockEntities.register(eventBus);
        ModEntities.register(eventBus);
        ModMenus.register(eventBus);
        ModCreativeTabs.register(eventBus);
        eventBus.addListener(this::commonSetup);
        MHWarfare.LOGGER.info("MH Drones registries initialized");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Common setup runs in parallel across mods, so channel registration goes to the main thread.
        event.enqueueWork(ModNetworking::register);
    }
}
