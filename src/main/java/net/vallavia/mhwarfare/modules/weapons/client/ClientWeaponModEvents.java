/*
 * Registers client-only resources on the mod event bus: a sprite-set provider that builds
 * PistolSmokeParticle for the PM_SMOKE type that ClientWeaponHandling spawns, the four weapon key
 * mappings that ClientWeaponInputEvents reads, and the spent casing renderer.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import net.vallavia.mhwarfare.modules.weapons.registry.WeaponEntities;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponParticles;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientWeaponModEvents {
    private ClientWeaponModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // The provider ignores the options argument and passes the position, velocity and sprite
        // set straight to the particle.
        event.registerSpriteSet(WeaponParticles.PM_SMOKE.get(), sprites ->
                (options, level, x, y, z, dx, dy, dz) ->
                        new PistolSmokeParticle(level, x, y, z, dx, dy, dz, sprites));
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WeaponKeyMappings.RELOAD);
        event.register(WeaponKeyMappings.EJECT_MAGAZINE);
        event.register(WeaponKeyMappings.SAFETY);
        event.register(WeaponKeyMappings.INSPECT);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Renderer registration goes through enqueueWork so it runs on the main thread rather than
        // during parallel setup.
        event.enqueueWork(() -> EntityRenderers.m_174036_(
                WeaponEntities.SPENT_CASING.get(),
                SpentCasingRenderer::new
        ));
    }
}
