/*
 * Wires the weapons module into mod loading: constructing it fetches the mod event bus and passes
 * it to the entity, item, sound and particle registries in that order, then logs that the
 * registries are initialized.
 */
package net.vallavia.mhwarfare.modules.weapons;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponEntities;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponItems;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponParticles;
import net.vallavia.mhwarfare.modules.weapons.registry.WeaponSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class MHWeapons {
    public MHWeapons() {
        final IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        WeaponEntities.register(bus);
        WeaponItems.register(bus);
        WeaponSounds.register(bus);
        WeaponParticles.register(bus);
        MHWarfare.LOGGER.info("MH Weapons registries initialized");
    }
}
