/*
 * Hooks ordnance definition reloading into the game's data reload cycle. On each reload event from
 * the FORGE bus, a fresh OrdnanceDefinitionReloadListener is handed to the event, so definitions
 * are re-read with other reloadable server data.
 */
package net.vallavia.mhwarfare.modules.ordnance.event;

import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OrdnanceReloadEvents {
    private OrdnanceReloadEvents() {
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A new listener instance is made on every event, so no listener state carries from one
        // reload to the next.
        event.addListener(new OrdnanceDefinitionReloadListener());
    }
}
