/*
 * Boots the shared host once and checks the mod's startup wiring. It confirms that both config
 * specs load with their default values, that sample items, an entity type and a menu type are
 * registered, that four network channels exist, and that the console can advance the world.
 */
package net.vallavia.mhwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootLoadsBothConfigSpecsWithTheirDefaults() {
        // TestHost.get boots on the first call only, so this test works in any order relative to
        // the others.
        TestHost.get();
        assertTrue(MHWarfareConfig.SERVER_SPEC.isLoaded());
        assertTrue(MHWarfareConfig.CLIENT_SPEC.isLoaded());
        // Comparing against the spec's own default means this holds whatever that default is.
        assertEquals(MHWarfareConfig.SERVER.remoteViewEnabled.getDefault(), MHWarfareConfig.SERVER.remoteViewEnabled.get());
        assertEquals(1.0, MHWarfareConfig.CLIENT.cameraShakeIntensity.get());
    }

    @Test
    void everyModuleFillsItsRegistriesAndChannels() {
        TestHost.get();
        for (String item : new String[] {"sych_1_frame", "makarov_pm", "mortar_82mm", "stinger_launcher", "portable_radio", "ew_control_console"}) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("mhwarfare", item)), item);
        }
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("mhwarfare", "sych_1")));
        assertTrue(ForgeRegistries.MENU_TYPES.containsKey(new ResourceLocation("mhwarfare", "ground_station")));
        // The count covers every registered channel, so adding or removing a channel anywhere
        // breaks this.
        assertEquals(4, NetworkRegistry.channels().size());
        // run resets the captured output first, so only this command's text is searched.
        String out = TestHost.run("tick 20");
        assertTrue(out.contains("ticked 20"), out);
    }
}
