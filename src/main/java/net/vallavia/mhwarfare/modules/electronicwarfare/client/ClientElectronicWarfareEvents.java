/*
 * Registers, during client setup, the screen factories that open EwControlConsoleScreen and
 * ChuykaDetectorScreen for their two menu types.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.ChuykaDetectorScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.EwControlConsoleScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Listens on the mod event bus and is loaded only on the physical client.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientElectronicWarfareEvents {
    private ClientElectronicWarfareEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because the setup event itself
        // may run in parallel with other mods' setup.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    EwMenus.EW_CONTROL_CONSOLE.get(),
                    (menu, inventory, title) -> new EwControlConsoleScreen(menu, inventory, title));
            MenuScreens.m_96206_(
                    EwMenus.CHUYKA_4_0.get(),
                    (menu, inventory, title) -> new ChuykaDetectorScreen(menu, inventory, title));
        });
    }
}
