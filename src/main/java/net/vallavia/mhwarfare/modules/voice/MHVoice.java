/*
 * Builds the voice module when the mod is constructed. It fetches the mod event bus and hands it
 * to the item and menu registries, then registers the voice network, which takes no bus, and
 * finally logs a loading message.
 */
package net.vallavia.mhwarfare.modules.voice;

import com.mojang.logging.LogUtils;

import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.registry.ModItems;
import net.vallavia.mhwarfare.modules.voice.registry.ModMenus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

public final class MHVoice {
    /**
     * Shared mod id, also used by the client event subscribers to bind to this mod.
     */
    public static final String MODID = "mhwarfare";

    public static final Logger LOGGER = LogUtils.getLogger();

    @SuppressWarnings("removal")
    public MHVoice() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModItems.register(modBus);
        ModMenus.register(modBus);
        VoiceNetwork.register();

        LOGGER.info("MH Voice v0.11.0 player controls, voice activation and optimized transport is loading");
    }
}
