/*
 * Registers the two incoming-shell sound events under the mhwarfare namespace, each with a fixed
 * audible range of 1200. The private register is exposed only through register(IEventBus).
 */
package net.vallavia.mhwarfare.modules.mortars.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MortarSounds {
    /**
     * This field has to be declared above the sound fields: their initializers call fixed(), and
     * static fields initialize in textual order, so it would still be null otherwise.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhwarfare");

    public static final RegistryObject<SoundEvent> SHELL_INCOMING_WHISTLE = fixed("mortar_shell_incoming_whistle", 1200.0F);
    public static final RegistryObject<SoundEvent> SHELL_INCOMING_DIRECT = fixed("mortar_shell_incoming_direct", 1200.0F);

    private MortarSounds() {}

    /**
     * Uses the same string for the registry name and the sound's resource path, so each sound
     * needs a matching sounds.json key.
     */
    private static RegistryObject<SoundEvent> fixed(String name, float range) {
        ResourceLocation id = new ResourceLocation("mhwarfare", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262856_(id, range));
    }

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
