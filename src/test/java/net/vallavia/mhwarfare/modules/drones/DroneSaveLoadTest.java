/*
 * Spawns one entity of each listed mhwarfare drone type, saves it to a tag, loads that tag into a
 * second fresh entity of the same type and checks the second saves the same tag. The two angle
 * readings are compared with a 1.0E-4 tolerance. The Rotation key is then dropped from both tags,
 * and the rest must be equal.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import examplehost.ExampleHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.vallavia.mhwarfare.TestHost;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DroneSaveLoadTest {
    @ParameterizedTest
    @ValueSource(strings = {"sych_1", "wild_hornets", "khizhak_13_reboff", "mavic", "p1_sun", "molniya_1", "hornet",
            "lancet", "fp_1", "geran_2", "geran_3", "uj_25", "alexa_spatium", "baba_yaga", "radar_lys_m"})
    void everyDroneSavesAndLoadsBackTheSame(String key) {
        ExampleHost host = TestHost.get();
        // Each source string is a registry path under the mhwarfare namespace, so all fifteen
        // types run through the same steps.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mhwarfare", key));
        Entity drone = type.m_20615_(host.overworld);
        assertNotNull(drone, key);
        // The third value adds key.length() to 10.5, so types with names of different lengths
        // start at different spots, e.g. 10.5 + 6 = 16.5 for sych_1.
        drone.m_7678_(6000.5, 80, 10.5 + key.length(), 0, 0);
        host.overworld.m_7967_(drone);
        // One tick after adding the entity runs it once in the world before its state is saved.
        host.tick();
        CompoundTag saved = drone.m_20240_(new CompoundTag());
        // A second entity from the same type takes the saved tag, so any field that load does not
        // restore shows up when this one is saved again.
        Entity loaded = type.m_20615_(host.overworld);
        loaded.m_20258_(saved);
        CompoundTag again = loaded.m_20240_(new CompoundTag());
        // -0.0 and 0.0 degrees are the same attitude; compare the angles as numbers.
        assertEquals(drone.m_146908_(), loaded.m_146908_(), 1.0E-4, key);
        assertEquals(drone.m_146909_(), loaded.m_146909_(), 1.0E-4, key);
        // Rotation is removed only after the angle checks above, and every remaining key must
        // match exactly.
        saved.m_128473_("Rotation");
        again.m_128473_("Rotation");
        assertEquals(saved, again, key);
        drone.m_146870_();
    }
}
