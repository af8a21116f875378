/*
 * Hooks into the mod event bus on the client only. During client setup it attaches the client-side
 * pieces to the mortar registry objects: the 82mm mortar menu gets its screen factory, and the
 * mortar and shell entity types each get their GeckoLib renderer.
 */
package net.vallavia.mhwarfare.modules.mortars.client;

import net.vallavia.mhwarfare.modules.mortars.client.renderer.Mortar82mmRenderer;
import net.vallavia.mhwarfare.modules.mortars.client.renderer.MortarShell82mmO832duRenderer;
import net.vallavia.mhwarfare.modules.mortars.client.screen.Mortar82mmScreen;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarEntities;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientMortarEvents {
    private ClientMortarEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The work is queued with enqueueWork because Forge setup events can run in parallel. The
        // registry suppliers are resolved only inside this task, once registration has finished.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    MortarMenus.MORTAR_82MM.get(),
                    (menu, inventory, title) -> new Mortar82mmScreen(menu, inventory, title)
            );
            EntityRenderers.m_174036_(MortarEntities.MORTAR_82MM.get(), Mortar82mmRenderer::new);
            EntityRenderers.m_174036_(MortarEntities.MORTAR_SHELL_82MM_O832DU.get(), MortarShell82mmO832duRenderer::new);
        });
    }
}
