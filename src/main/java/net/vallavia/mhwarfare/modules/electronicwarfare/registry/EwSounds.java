/*
 * Registers the single chuyka_alert sound event, built from a ResourceLocation with the same
 * namespace and path as its registry entry. The deferred register is private, so register is the
 * only way callers can attach it to the mod bus.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EwSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhwarfare");
    public static final RegistryObject<SoundEvent> CHUYKA_ALERT = SOUND_EVENTS.register(
            "chuyka_alert",
            () -> SoundEvent.m_262824_(new ResourceLocation("mhwarfare", "chuyka_alert"))
    );

    private EwSounds() {
    }

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
