/*
 * Registers the single particle type used for Stinger trail smoke. The register is private, so
 * other code reaches the type only through STINGER_TRAIL_SMOKE, and register(IEventBus) must run
 * before that object can be resolved.
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrdnanceParticles {
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "mhwarfare");

    public static final RegistryObject<SimpleParticleType> STINGER_TRAIL_SMOKE =
            PARTICLES.register("stinger_trail_smoke", () -> new SimpleParticleType(false));

    private OrdnanceParticles() {
    }

    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
