package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceCatalog;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DroneDamageTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    private static Entity summon(ExampleHost host, String type, double x, double z) {
        host.exec("summon mhwarfare:" + type + " " + x + " 64 " + z);
        Entity drone = null;
        for (Entity e : host.overworld.m_8583_()) {
            if (e.m_6095_() == net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
                    new net.minecraft.resources.ResourceLocation("mhwarfare", type)) && (drone == null || e.m_19879_() > drone.m_19879_())) {
                drone = e;
            }
        }
        host.tick();
        return drone;
    }

    @ParameterizedTest
    @ValueSource(strings = {"sych_1", "wild_hornets", "fp_1"})
    void weaponHitsWearDownTheDronesParts(String type) {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 6300, 90, 6320, 110);
        host.exec("tp 6310.5 64 100.5");
        Entity drone = summon(host, type, 6310.5, 102.5);
        assertEquals(1.0F, DroneDamageSystemV2.condition(drone, DroneComponentV2.STRUCTURE));
        for (int i = 0; i < 10; i++) {
            host.exec("attack " + drone.m_19879_());
            host.tick();
        }
        float worst = 1.0F;
        for (DroneComponentV2 part : DroneComponentV2.values()) {
            worst = Math.min(worst, DroneDamageSystemV2.condition(drone, part));
        }
        assertTrue(worst < 1.0F);
        assertEquals("KINETIC", DroneDamageSystemV2.lastDamageType(drone));
        drone.m_146870_();
    }

    @Test
    void aMortarRoundGoingOffNextToAParkedDroneDamagesIt() {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 6300, 120, 6320, 140);
        Entity drone = summon(host, "fp_1", 6310.5, 130.5);
        OrdnanceDetonationService.detonate(host.overworld, host.player, new Vec3(6312.5, 64.2, 130.5),
                OrdnanceCatalog.require("mhwarfare:o_832du_mortar_round"), null);
        host.tick();
        assertTrue(drone.m_213877_() || DroneDamageSystemV2.structuralAuthority(drone) < 1.0,
                "structure " + DroneDamageSystemV2.structuralAuthority(drone));
        drone.m_146870_();
    }

    @Test
    void flyingIntoAWallCrashesTheAirframe() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6330;
        DroneTestWorld.floor(host, x - 3, -20, x + 3, 4);
        for (int y = 64; y < 72; y++) {
            for (int dx = -3; dx <= 3; dx++) host.exec("place minecraft:stone " + (x + dx) + " " + y + " -12");
        }
        host.exec("place drone_launch_rail " + x + " 64 0");
        host.exec("tp " + (x + 0.5) + " 64 2.5 180 0");
        DroneTestWorld.hold(host, "molniya_1_frame");
        host.exec("useon " + x + " 64 0");
        Molniya1Entity drone = DroneTestWorld.newest(host, Molniya1Entity.class);
        host.exec("useon " + x + " 64 0");
        DroneTestWorld.ticks(host, 40);
        assertTrue(drone.m_213877_() || drone.isCrashed() || drone.isImpactEmbedded(), "at " + drone.m_20182_());
        assertTrue(drone.m_213877_() || DroneDamageSystemV2.structuralAuthority(drone) < 1.0);
        drone.m_146870_();
    }

    @ParameterizedTest
    @ValueSource(strings = {"fp_1", "geran_2", "uj_25"})
    void aDroneShotToPiecesBreaksUpIntoDebris(String type) {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 6300, 150, 6320, 170);
        Entity drone = summon(host, type, 6310.5, 160.5);
        for (int i = 0; i < 40 && !drone.m_213877_(); i++) {
            drone.m_6469_(host.overworld.m_269111_().m_269036_(null, null), 10.0F);
            host.tick();
        }
        Class<? extends Entity> debris = switch (type) {
            case "fp_1" -> FP1VisualDebrisEntity.class;
            case "geran_2" -> Geran2VisualDebrisEntity.class;
            default -> UJ25VisualDebrisEntity.class;
        };
        assertTrue(DroneTestWorld.newest(host, debris) != null, "no debris of " + type);
        drone.m_146870_();
        for (Entity e : host.overworld.m_8583_()) {
            if (debris.isInstance(e)) e.m_146870_();
        }
    }
}
