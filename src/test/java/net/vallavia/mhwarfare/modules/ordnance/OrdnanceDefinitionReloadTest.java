/*
 * Runs the ordnance reload listener against an in-memory resource manager built from a map of
 * location string to JSON text. System.err is captured during the reload so that the rejection log
 * line can be checked. One valid file overrides a built-in, one file in another namespace inside a
 * subfolder adds a new definition, and one incomplete file is rejected while its built-in stays. A
 * second reload with no files must restore the built-in values and drop the added definition.
 */
package net.vallavia.mhwarfare.modules.ordnance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceCatalog;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionReloadListener;
import org.junit.jupiter.api.Test;

class OrdnanceDefinitionReloadTest {
    /**
     * The override sets mass 4.0 and blast radius 2.0, and the test asserts exactly these two
     * values.
     */
    private static final String RPG_OVERRIDE = """
            {"mass_kg": 4.0, "mass_class": "medium", "roles": ["drone_payload"],
             "damage": {"type": "blast", "base_damage": 10.0},
             "detonation": {"fuse": "impact", "blast_radius": 2.0}}""";

    @Test
    void dataFilesOverrideBuiltInsAndAMalformedFileIsRejectedWithALogLine() {
        TestHost.get();
        Map<String, String> files = new LinkedHashMap<>();
        files.put("mhwarfare:ordnance/rpg_7_round.json", RPG_OVERRIDE);
        // Unlike the override, this file has no damage or detonation block and an empty role list,
        // and the test expects it to be rejected.
        files.put("mhwarfare:ordnance/tm_62b.json", "{\"mass_kg\": 9.5, \"mass_class\": \"heavy\", \"roles\": []}");
        files.put("datapack:ordnance/nested/extra.json", RPG_OVERRIDE);

        String log = reload(files);

        assertEquals(4.0, OrdnanceDefinitionManager.getOrBuiltIn(OrdnanceCatalog.RPG_7_ROUND).massKilograms());
        // The file datapack:ordnance/nested/extra.json is looked up as datapack:nested/extra: the
        // ordnance/ folder and the .json ending are gone and the subfolder stays.
        assertEquals(2.0, OrdnanceDefinitionManager.getOrBuiltIn("datapack:nested/extra").detonation().blastRadiusBlocks());
        // The rejected tm_62b file leaves the catalog's own definition in place.
        assertEquals(OrdnanceCatalog.require(OrdnanceCatalog.TM_62B), OrdnanceDefinitionManager.getOrBuiltIn(OrdnanceCatalog.TM_62B));
        assertTrue(log.contains("Rejected ordnance definition mhwarfare:tm_62b"), log);

        // A reload without the files goes back to the built-in catalog.
        reload(Map.of());
        // 2.60 is the built-in mass the override replaced before.
        assertEquals(2.60, OrdnanceDefinitionManager.getOrBuiltIn(OrdnanceCatalog.RPG_7_ROUND).massKilograms());
        assertTrue(OrdnanceDefinitionManager.get("datapack:nested/extra").isEmpty());
    }

    private static String reload(Map<String, String> files) {
        ResourceManager manager = new ResourceManager() {
            @Override
            public Optional<Resource> m_213713_(ResourceLocation id) {
                // A single lookup matches the location's full namespace:path string against the
                // map keys and is empty for anything not in the map.
                return Optional.ofNullable(files.get(id.toString())).map(OrdnanceDefinitionReloadTest::resource);
            }

            @Override
            public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
                files.forEach((id, json) -> {
                    ResourceLocation location = new ResourceLocation(id);
                    // Because of the trailing slash, a listing of "ordnance" matches
                    // "ordnance/..." but not a path that only begins with the same letters. The
                    // caller's filter must also accept the location.
                    if (location.m_135815_().startsWith(path + "/") && filter.test(location)) {
                        found.put(location, resource(json));
                    }
                });
                return found;
            }

            @Override
            public Set<String> m_7187_() {
                // Both namespaces used by the test files are reported.
                return Set.of("mhwarfare", "datapack");
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each line printed during the reload reaches the buffer at once.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            PreparableReloadListener.reloadNow(new OrdnanceDefinitionReloadListener(), manager);
        } finally {
            // The real System.err comes back in finally, even if the reload throws.
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static Resource resource(String json) {
        // Each call of the supplier opens a new stream over the same bytes, so the resource can be
        // read more than once.
        return new Resource("datapack", () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }
}
