/*
 * Registers the single custom particle type, PM_SMOKE, through a private deferred register that is
 * exposed to an event bus only via register(bus).
 */
package net.vallavia.mhwarfare.modules.weapons.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WeaponParticles {

    private static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "mhwarfare");

    public static final RegistryObject<SimpleParticleType> PM_SMOKE =
            TYPES.register("pm_smoke", () -> new SimpleParticleType(false));

    private WeaponParticles() {}

    /**
     * Call once with the mod bus; PM_SMOKE.get() yields nothing until the particle registration
     * event has run.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
