/*
 * Registers the drone module's client-side pieces, only on the client distribution and through the
 * mod event bus. During client setup it pairs each menu type with its screen constructor and each
 * entity type with its renderer constructor, and it gives the ground station block a render layer.
 * It also registers the three key mappings held as static fields in ModKeyMappings. Finally it
 * adds a resource reload listener that stops drone sounds and clears the FP1 long-range audio
 * state. The handlers share no state; Forge finds and calls them through the class annotation.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import net.vallavia.mhwarfare.modules.drones.client.radar.LysRadarRenderer;
import net.vallavia.mhwarfare.modules.drones.client.radar.LysRadarScreen;
import net.vallavia.mhwarfare.modules.drones.client.renderer.AlexaSpatiumRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.AlexaSpatiumVisualDebrisRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.BabaYagaPayloadRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.BabaYagaRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.FP1BoosterRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.FP1Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.FP1VisualDebrisRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Geran2BoosterRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Geran2Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Geran2VisualDebrisRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Geran3Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Geran3VisualDebrisRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.HornetRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Khizhak13Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.LancetRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.MavicMiniPayloadRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.MavicRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Molniya1Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.P1SunRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.RemoteExplosionVisualRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.Sych1Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.UJ25BoosterRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.UJ25Renderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.UJ25VisualDebrisRenderer;
import net.vallavia.mhwarfare.modules.drones.client.renderer.WildHornetsRenderer;
import net.vallavia.mhwarfare.modules.drones.client.screen.AlexaSpatiumControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneRegistryScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.FP1AssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.GroundStationScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.HornetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.LancetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1AssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.RemoteControllerLinkScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.UJ25ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.sound.DroneSoundManager;
import net.vallavia.mhwarfare.modules.drones.client.sound.FP1LongRangeAudioClient;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Bus.MOD routes lifecycle and registration events here rather than game events. Dist.CLIENT keeps
 * this class out of a dedicated server, where the screen, renderer and key classes it references
 * do not exist.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Only holds static handlers, so it is never instantiated.
     */
    private ClientModEvents() {
    }

    /**
     * Client setup is the point where every RegistryObject below already holds its value, so the
     * .get() calls resolve instead of failing on an empty registry object.
     */
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers run in parallel with other mods. enqueueWork defers the
        // lambda to the main thread, so the shared vanilla tables written here (MenuScreens,
        // EntityRenderers, ItemBlockRenderTypes) are not touched concurrently.
        event.enqueueWork(() -> {
            // The radar gets both a menu screen and an entity renderer, because it is opened as a
            // menu and also drawn in the world as an entity.
            MenuScreens.m_96206_(
                    ModMenus.RADAR_LYS_M.get(),
                    LysRadarScreen::new
            );

            // The renderer is passed as a constructor reference, not an instance, so the renderer
            // object is built by the rendering code when it is needed.
            EntityRenderers.m_174036_(
                    ModEntities.RADAR_LYS_M.get(),
                    LysRadarRenderer::new
            );
            // Without this call the ground station block keeps the default chunk layer; here it is
            // drawn in the layer returned by RenderType.m_110463_.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GROUND_STATION.get(), RenderType.m_110463_());

            // Each call keys a different menu type, so their relative order does not matter.
            // Adding a new menu means adding a matching line here with the screen class whose
            // constructor fits that menu's type.
            MenuScreens.m_96206_(ModMenus.DRONE_ASSEMBLY_MENU.get(), DroneAssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.DRONE_CONTROL.get(), DroneControlScreen::new);
            MenuScreens.m_96206_(ModMenus.WILD_HORNETS_ASSEMBLY_MENU.get(), WildHornetsAssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.GROUND_STATION.get(), GroundStationScreen::new);
            MenuScreens.m_96206_(ModMenus.WILD_HORNETS_CONTROL.get(), WildHornetsControlScreen::new);
            MenuScreens.m_96206_(ModMenus.REMOTE_CONTROLLER_LINK.get(), RemoteControllerLinkScreen::new);
            MenuScreens.m_96206_(ModMenus.DRONE_REGISTRY.get(), DroneRegistryScreen::new);
            MenuScreens.m_96206_(ModMenus.MAVIC_ASSEMBLY_MENU.get(), MavicAssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.MAVIC_CONTROL.get(), MavicControlScreen::new);
            MenuScreens.m_96206_(ModMenus.P1_SUN_ASSEMBLY.get(), P1SunAssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.P1_SUN_CONTROL.get(), P1SunControlScreen::new);
            MenuScreens.m_96206_(ModMenus.MOLNIYA_1_ASSEMBLY.get(), Molniya1AssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.MOLNIYA_1_CONTROL.get(), Molniya1ControlScreen::new);
            MenuScreens.m_96206_(ModMenus.HORNET_CONTROL.get(), HornetControlScreen::new);
            MenuScreens.m_96206_(ModMenus.LANCET_CONTROL.get(), LancetControlScreen::new);
            MenuScreens.m_96206_(ModMenus.UJ_25_CONTROL.get(), UJ25ControlScreen::new);
            MenuScreens.m_96206_(ModMenus.ALEXA_SPATIUM_CONTROL.get(), AlexaSpatiumControlScreen::new);
            MenuScreens.m_96206_(ModMenus.FP_1_ASSEMBLY.get(), FP1AssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.BABA_YAGA_ASSEMBLY.get(), BabaYagaAssemblyScreen::new);
            MenuScreens.m_96206_(ModMenus.BABA_YAGA_CONTROL.get(), BabaYagaControlScreen::new);

            // Boosters, visual debris, payloads and the remote explosion visual are separate
            // entity types, and each is bound to its own renderer class here alongside the drone
            // bodies. A new entity type needs its own line, just as a new menu does.
            EntityRenderers.m_174036_(ModEntities.SYCH_1.get(), Sych1Renderer::new);
            EntityRenderers.m_174036_(ModEntities.KHIZHAK_13_REBOFF.get(), Khizhak13Renderer::new);
            EntityRenderers.m_174036_(ModEntities.WILD_HORNETS.get(), WildHornetsRenderer::new);
            EntityRenderers.m_174036_(ModEntities.MAVIC.get(), MavicRenderer::new);
            EntityRenderers.m_174036_(ModEntities.MAVIC_MINI_PAYLOAD.get(), MavicMiniPayloadRenderer::new);
            EntityRenderers.m_174036_(ModEntities.P1_SUN.get(), P1SunRenderer::new);
            EntityRenderers.m_174036_(ModEntities.MOLNIYA_1.get(), Molniya1Renderer::new);
            EntityRenderers.m_174036_(ModEntities.HORNET.get(), HornetRenderer::new);
            EntityRenderers.m_174036_(ModEntities.LANCET.get(), LancetRenderer::new);
            EntityRenderers.m_174036_(ModEntities.FP_1.get(), FP1Renderer::new);
            EntityRenderers.m_174036_(ModEntities.FP_1_BOOSTER.get(), FP1BoosterRenderer::new);
            EntityRenderers.m_174036_(ModEntities.FP_1_VISUAL_DEBRIS.get(), FP1VisualDebrisRenderer::new);
            EntityRenderers.m_174036_(ModEntities.GERAN_2.get(), Geran2Renderer::new);
            EntityRenderers.m_174036_(ModEntities.GERAN_2_BOOSTER.get(), Geran2BoosterRenderer::new);
            EntityRenderers.m_174036_(ModEntities.GERAN_2_VISUAL_DEBRIS.get(), Geran2VisualDebrisRenderer::new);
            EntityRenderers.m_174036_(ModEntities.GERAN_3.get(), Geran3Renderer::new);
            EntityRenderers.m_174036_(ModEntities.GERAN_3_VISUAL_DEBRIS.get(), Geran3VisualDebrisRenderer::new);
            EntityRenderers.m_174036_(ModEntities.UJ_25.get(), UJ25Renderer::new);
            EntityRenderers.m_174036_(ModEntities.ALEXA_SPATIUM.get(), AlexaSpatiumRenderer::new);
            EntityRenderers.m_174036_(ModEntities.ALEXA_SPATIUM_VISUAL_DEBRIS.get(), AlexaSpatiumVisualDebrisRenderer::new);
            EntityRenderers.m_174036_(ModEntities.UJ_25_BOOSTER.get(), UJ25BoosterRenderer::new);
            EntityRenderers.m_174036_(ModEntities.UJ_25_VISUAL_DEBRIS.get(), UJ25VisualDebrisRenderer::new);
            EntityRenderers.m_174036_(ModEntities.BABA_YAGA.get(), BabaYagaRenderer::new);
            EntityRenderers.m_174036_(ModEntities.BABA_YAGA_PAYLOAD.get(), BabaYagaPayloadRenderer::new);
            EntityRenderers.m_174036_(ModEntities.REMOTE_EXPLOSION_VISUAL.get(), RemoteExplosionVisualRenderer::new);
        });
    }

    /**
     * Bindings only appear in the controls screen and have their key choice saved with the game
     * options if they are registered through this event.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        // The same static instances from ModKeyMappings are registered, so anything that reads
        // those fields sees the key the player actually bound.
        event.register(ModKeyMappings.OPEN_DRONE_ASSEMBLY);
        event.register(ModKeyMappings.P1_SUN_DETONATE);
        event.register(ModKeyMappings.OPEN_DRONE_REGISTRY);
    }

    /**
     * Resource reloads, such as switching resource packs, fire the listener added here on the
     * client.
     */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(final RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, whose reload is a single step
        // that receives the resource manager. That gives a body that runs on each reload without a
        // separate preparation stage.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            // Playing drone sounds and the FP1 long-range audio state are dropped together on each
            // reload, so nothing from the old resources carries over into the reloaded set.
            DroneSoundManager.stopAll();
            FP1LongRangeAudioClient.clear();
        });
    }
}
