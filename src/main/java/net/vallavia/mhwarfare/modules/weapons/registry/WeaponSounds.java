/*
 * Registers the mod's sound events, each through the fixed helper, which pairs a name in the
 * "mhwarfare" namespace with a float passed as range. The fire sounds use 96 and their distant
 * counterparts 256, the supersonic crack uses 32, and every insert, reload, eject, dry,
 * round-load, safety, bolt and ready sound uses 10. The register itself stays private, so other
 * code reaches a sound only through its public field, after register has been called with the mod
 * event bus.
 */
package net.vallavia.mhwarfare.modules.weapons.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WeaponSounds {

    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhwarfare");

    /**
     * Each weapon's fire sound has a separate distant variant registered with the larger range
     * value of 256.
     */
    public static final RegistryObject<SoundEvent> MAKAROV_PM_FIRE =
            fixed("makarov_pm_fire", 96.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_FIRE_DISTANT =
            fixed("makarov_pm_fire_distant", 256.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_INSERT =
            fixed("makarov_pm_insert", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_INSERT_OPEN =
            fixed("makarov_pm_insert_open", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_RELOAD =
            fixed("makarov_pm_reload", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_RELOAD_OPEN =
            fixed("makarov_pm_reload_open", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_EJECT =
            fixed("makarov_pm_eject", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_DRY =
            fixed("makarov_pm_dry", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_ROUND_LOAD =
            fixed("makarov_pm_round_load", 10.0f);

    public static final RegistryObject<SoundEvent> MAKAROV_PM_SAFETY =
            fixed("makarov_pm_safety", 10.0f);

    /**
     * The AK74 set mirrors the Makarov set for fire and distant fire, but has no open, dry or
     * round-load variants and adds bolt and ready.
     */
    public static final RegistryObject<SoundEvent> AK74_FIRE =
            fixed("ak74_fire", 96.0f);

    public static final RegistryObject<SoundEvent> AK74_FIRE_DISTANT =
            fixed("ak74_fire_distant", 256.0f);

    public static final RegistryObject<SoundEvent> AK74_INSERT =
            fixed("ak74_insert", 10.0f);

    public static final RegistryObject<SoundEvent> AK74_RELOAD =
            fixed("ak74_reload", 10.0f);

    public static final RegistryObject<SoundEvent> AK74_EJECT =
            fixed("ak74_eject", 10.0f);

    public static final RegistryObject<SoundEvent> AK74_SAFETY =
            fixed("ak74_safety", 10.0f);

    public static final RegistryObject<SoundEvent> AK74_BOLT =
            fixed("ak74_bolt", 10.0f);

    public static final RegistryObject<SoundEvent> AK74_READY =
            fixed("ak74_ready", 10.0f);

    /**
     * Not tied to either weapon; its range of 32 sits between the handling value of 10 and the
     * firing value of 96.
     */
    public static final RegistryObject<SoundEvent> BULLET_SUPERSONIC_CRACK =
            fixed("bullet_supersonic_crack", 32.0f);

    private WeaponSounds() {}

    /**
     * The same name serves as both the registry key and the ResourceLocation path, so "ak74_bolt"
     * resolves to mhwarfare:ak74_bolt in both places; the id is built eagerly, but the SoundEvent
     * is created only when the supplier runs during registration.
     */
    private static RegistryObject<SoundEvent> fixed(String name, float range) {
        ResourceLocation id = new ResourceLocation("mhwarfare", name);

        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262856_(id, range));
    }

    /**
     * Call once with the mod event bus; none of the sound fields hold a value before the sound
     * registration event.
     */
    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
