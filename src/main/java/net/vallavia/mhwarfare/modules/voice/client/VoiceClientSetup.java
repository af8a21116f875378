package net.vallavia.mhwarfare.modules.voice.client;

import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.client.screen.RadioEquipmentScreen;
import net.vallavia.mhwarfare.modules.voice.registry.ModMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client setup of the voice module: binds the radio equipment screen to its menu and loads the
 * client voice settings before anything can save them.
 */
@Mod.EventBusSubscriber(modid = MHVoice.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VoiceClientSetup {
    private VoiceClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenus.RADIO_EQUIPMENT.get(), RadioEquipmentScreen::new);
            VoiceClientController.getInstance().initialize();
        });
    }
}
