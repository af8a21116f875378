/*
 * Client-only mod-bus handlers that register the Stinger reload key mapping, the trail smoke
 * particle provider, and the renderers for the missile and its debris entities.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceEntities;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceParticles;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Dist.CLIENT limits this subscription to the client, so the renderer, particle and key classes
 * referenced here are only touched there.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientOrdnanceEvents {
    private ClientOrdnanceEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(StingerKeyMappings.RELOAD);
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // Each sprite set is handed to StingerTrailSmokeParticle.Provider's constructor.
        event.registerSpriteSet(
                OrdnanceParticles.STINGER_TRAIL_SMOKE.get(),
                StingerTrailSmokeParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Renderer registration goes through enqueueWork so it runs on the main thread, because
        // setup events may be dispatched to mods in parallel.
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(
                    OrdnanceEntities.STINGER_MISSILE.get(),
                    StingerMissileRenderer::new);
            EntityRenderers.m_174036_(
                    OrdnanceEntities.STINGER_MISSILE_DEBRIS.get(),
                    StingerMissileDebrisRenderer::new);
        });
    }
}
