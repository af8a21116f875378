/*
 * Sets up the electronic warfare module when the mod constructs it. It hands the mod event bus to
 * the block, item, block entity, menu and sound registries, then sets up the module's network.
 * After that it puts instances of the signal network, station damage and diagnostics command
 * handlers on the global Forge bus, and logs one line when it is done.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import com.mojang.logging.LogUtils;

import net.vallavia.mhwarfare.modules.electronicwarfare.command.MHWarfareDiagnosticsCommands;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationDamageEvents;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlockEntities;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwSounds;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkEvents;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

public final class MHElectronicWarfare {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Everything runs in the constructor, so all registration happens once, when the mod loader
     * creates this class.
     */
    public MHElectronicWarfare() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each registry gets the same mod event bus, so its entries take part in that bus's
        // registration phase. The network setup takes no bus.
        EwBlocks.register(modEventBus);
        EwItems.register(modEventBus);
        EwBlockEntities.register(modEventBus);
        EwMenus.register(modEventBus);
        EwSounds.register(modEventBus);
        ElectronicWarfareNetwork.register();

        // These handlers listen on the game-wide Forge bus, not the mod bus. Fresh instances are
        // passed, so their non-static handler methods are the ones subscribed.
        MinecraftForge.EVENT_BUS.register(new SignalNetworkEvents());
        MinecraftForge.EVENT_BUS.register(new EwStationDamageEvents());
        MinecraftForge.EVENT_BUS.register(new MHWarfareDiagnosticsCommands());
        LOGGER.info("MH Warfare Electronic Warfare module initialized");
    }
}
