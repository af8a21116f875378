/*
 * Sets up the mortar module when constructed: it registers sounds, items, entities, menus and
 * creative tabs on the mod event bus, logs that, and subscribes commonSetup, which queues
 * MortarNetwork.register.
 */
package net.vallavia.mhwarfare.modules.mortars;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.mortars.network.MortarNetwork;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarCreativeTabs;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarEntities;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarItems;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarMenus;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class MHMortars {

    public MHMortars() {
        final IEventBus eventBus = FMLJavaModLoadingContext.get().getModEventBus();
        MortarSounds.register(eventBus);
        MortarItems.register(eventBus);
        MortarEntities.register(eventBus);
        MortarMenus.register(eventBus);
        MortarCreativeTabs.register(eventBus);
        // The listener receives FMLCommonSetupEvent later in mod loading, after this constructor
        // has returned.
        eventBus.addListener(this::commonSetup);
        MHWarfare.LOGGER.info("MH Mortars registries initialized");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers network registration to run as queued work after the event handler
        // instead of directly inside it.
        event.enqueueWork(MortarNetwork::register);
    }
}
