/*
 * Checks that each deferred registry of the drones module has entries and that each entry is bound
 * once the host is up. Entries are gathered from six DeferredRegisters and from every public field
 * of ModSounds. Each one is then checked with isPresent, using its id as the failure message so a
 * failure names the entry.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlockEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModCreativeTabs;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.registry.ModSounds;
import org.junit.jupiter.api.Test;

class DroneRegistriesTest {
    @Test
    void everyDronesRegistryEntryIsFilledAtStart() throws Exception {
        // Called only so the host is booted before any registry is read; the returned host is not
        // needed.
        TestHost.get();
        List<RegistryObject<?>> entries = new ArrayList<>();
        for (DeferredRegister<?> register : List.of(ModItems.ITEMS, ModBlocks.BLOCKS, ModBlockEntities.BLOCK_ENTITY_TYPES,
                ModEntities.ENTITY_TYPES, ModMenus.MENU_TYPES, ModCreativeTabs.CREATIVE_MODE_TAB)) {
            // An empty register fails here, since otherwise the presence loop below would pass
            // with nothing from it checked.
            assertTrue(register.getEntries().size() > 0, register.toString());
            entries.addAll(register.getEntries());
        }
        // ModSounds is read by reflection, and each public field is cast to RegistryObject, so a
        // public field of any other type would fail the cast.
        for (Field field : ModSounds.class.getFields()) {
            entries.add((RegistryObject<?>) field.get(null));
        }
        for (RegistryObject<?> entry : entries) {
            assertTrue(entry.isPresent(), entry.getId().toString());
        }
    }
}
