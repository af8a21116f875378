/*
 * Checks client setup against the common registries. For each kind of content, it compares the
 * sorted keys the mod registered with the keys reached back from the client-side registration
 * tables. Equal sets mean every menu, entity, particle and block entity has its client
 * counterpart, and no counterpart exists without registered content. It also pins the count of key
 * mappings and checks that each one was registered.
 */
package net.vallavia.mhwarfare.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.vallavia.mhwarfare.TestHost;
import org.junit.jupiter.api.Test;

/** Client setup: every screen, renderer, particle provider and key mapping the mod defines is registered. */
class ClientRegistrationsTest {
    /**
     * Keeps only keys whose m_135827_ equals "mhwarfare" and collects them as strings in a
     * TreeSet. Both sides of each comparison then use the same sorted string form, and order does
     * not matter.
     */
    private static <V> Set<String> own(IForgeRegistry<V> registry) {
        return registry.getKeys().stream().filter(k -> k.m_135827_().equals("mhwarfare"))
                .map(Object::toString).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Maps each client-side value back to its registry key. String.valueOf turns a value the
     * registry does not know into "null", so a stray value shows up as a set mismatch instead of
     * throwing.
     */
    private static <V> Set<String> keysOf(IForgeRegistry<V> registry, Set<?> values) {
        return values.stream().map(v -> String.valueOf(registry.getKey(cast(v)))).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The value sets are typed Set<?>, so each element needs this unchecked cast before getKey
     * will accept it.
     */
    @SuppressWarnings("unchecked")
    private static <V> V cast(Object o) {
        return (V) o;
    }

    @Test
    void everyMenuTypeHasAScreenAndEveryEntityTypeARenderer() {
        TestHost.get();
        // The fixed counts are there so that removing content fails the test. The set equality
        // alone would also pass if a menu and its screen disappeared together.
        assertEquals(25, own(ForgeRegistries.MENU_TYPES).size());
        // The screen table is not filtered by namespace, so a screen registered for a menu type
        // outside the mod would also break this equality.
        assertEquals(own(ForgeRegistries.MENU_TYPES), keysOf(ForgeRegistries.MENU_TYPES, MenuScreens.registered().keySet()));
        assertEquals(31, own(ForgeRegistries.ENTITY_TYPES).size());
        assertEquals(own(ForgeRegistries.ENTITY_TYPES), keysOf(ForgeRegistries.ENTITY_TYPES, EntityRenderers.registered().keySet()));
        assertEquals(own(ForgeRegistries.PARTICLE_TYPES), keysOf(ForgeRegistries.PARTICLE_TYPES, RegisterParticleProvidersEvent.registered().keySet()));
        // Exactly one client reload listener is expected.
        assertEquals(1, RegisterClientReloadListenersEvent.registered().size());
    }

    @Test
    void blockEntityRenderersCoverEveryBlockEntityButThePowerUnit() {
        TestHost.get();
        Set<String> expected = own(ForgeRegistries.BLOCK_ENTITY_TYPES);
        // remove returns false when the key is absent, so the test also fails if the power unit's
        // block entity stops being registered.
        assertTrue(expected.remove("mhwarfare:ew_power_unit"), expected.toString());
        assertEquals(expected, keysOf(ForgeRegistries.BLOCK_ENTITY_TYPES, BlockEntityRenderers.registered().keySet()));
        // After the power unit is removed, four block entities remain, so the mod registers five
        // in all.
        assertEquals(4, expected.size());
    }

    @Test
    void everyKeyMappingOfTheModIsRegisteredOnce() {
        TestHost.get();
        // Defined mappings are every KeyMapping whose m_90860_ starts with "key.mhwarfare.".
        // Registered mappings come from the event's list.
        Set<String> defined = KeyMapping.all().stream().map(KeyMapping::m_90860_)
                .filter(n -> n.startsWith("key.mhwarfare.")).collect(Collectors.toCollection(TreeSet::new));
        Set<String> registered = RegisterKeyMappingsEvent.registered().stream().map(KeyMapping::m_90860_)
                .collect(Collectors.toCollection(TreeSet::new));
        // The size is taken from the raw list before the TreeSet merges duplicates. Together with
        // the set equality, this catches a mapping registered twice.
        assertEquals(18, RegisterKeyMappingsEvent.registered().size());
        assertEquals(defined, registered);
        // Spot-checks one mapping from several features, so a whole group going missing is
        // reported by name.
        assertTrue(registered.containsAll(Set.of("key.mhwarfare.open_drone_assembly", "key.mhwarfare.open_drone_registry",
                "key.mhwarfare.p1_sun_detonate", "key.mhwarfare.weapon_reload", "key.mhwarfare.stinger_reload",
                "key.mhwarfare.local_push_to_talk")), registered.toString());
    }
}
