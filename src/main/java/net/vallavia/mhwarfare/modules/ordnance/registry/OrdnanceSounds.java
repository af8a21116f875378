/*
 * Registers the Stinger's sound events through one helper that pairs each name with a fixed range.
 * The values run from 16 for the search and lock tones to 640 for the motor loop, forty times
 * larger. Because the register is private, register(IEventBus) is the only way to attach it.
 */
package net.vallavia.mhwarfare.modules.ordnance.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrdnanceSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhwarfare");

    public static final RegistryObject<SoundEvent> STINGER_SEARCH_TONE = fixed("stinger_search_tone", 16.0F);
    public static final RegistryObject<SoundEvent> STINGER_LOCK_TONE = fixed("stinger_lock_tone", 16.0F);
    public static final RegistryObject<SoundEvent> STINGER_COLD_LAUNCH = fixed("stinger_cold_launch", 96.0F);
    public static final RegistryObject<SoundEvent> STINGER_MOTOR_LOOP = fixed("stinger_motor_loop", 640.0F);

    private OrdnanceSounds() {
    }

    /**
     * The ResourceLocation is built once and captured, so the supplier reuses the same id and the
     * passed range each time it runs.
     */
    private static RegistryObject<SoundEvent> fixed(String name, float range) {
        ResourceLocation id = new ResourceLocation("mhwarfare", name);
        return SOUNDS.register(name, () -> SoundEvent.m_262856_(id, range));
    }

    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
