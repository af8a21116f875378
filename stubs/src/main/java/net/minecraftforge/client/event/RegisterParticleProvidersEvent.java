// Stand-in for net.minecraftforge.client.event.RegisterParticleProvidersEvent (records providers per particle type).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
        // Calls the registration at once with a new empty SpriteSet, whereas Forge hands it to the
        // particle engine, which fills the sprites.
        PROVIDERS.put(type, registration.m_107419_(new SpriteSet()));
    }

    public static Map<ParticleType<?>, ParticleProvider<?>> registered() {
        return Collections.unmodifiableMap(PROVIDERS);
    }
}
