/*
 * Damages several drone types on the shared host and checks the result. It covers melee hits, a
 * pistol shot at one wing, a mortar blast, a wall impact after a rail launch, breaking into
 * debris, and floating or sinking in water. Each test builds its own floor or pool at a separate x
 * and z so the tests do not meet. Each test removes what it spawned, and tidy runs after every
 * test.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.entity.FP1VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25VisualDebrisEntity;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceCatalog;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineState;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DroneDamageTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /**
     * Summons the named type and picks the entity of that exact registry type with the highest id,
     * which is the one just created. It ticks once before returning, so the drone has run its
     * first update.
     */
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
        // A freshly summoned drone starts with full structure.
        assertEquals(1.0F, DroneDamageSystemV2.condition(drone, DroneComponentV2.STRUCTURE));
        for (int i = 0; i < 10; i++) {
            host.exec("attack " + drone.m_19879_());
            host.tick();
        }
        // Takes the lowest condition over all components, because the test does not fix which part
        // a hit damages.
        float worst = 1.0F;
        for (DroneComponentV2 part : DroneComponentV2.values()) {
            worst = Math.min(worst, DroneDamageSystemV2.condition(drone, part));
        }
        assertTrue(worst < 1.0F);
        // The damage system must record melee hits as KINETIC.
        assertEquals("KINETIC", DroneDamageSystemV2.lastDamageType(drone));
        drone.m_146870_();
    }

    @Test
    void aPistolShotAtASych1sWingDamagesThatWing() {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 6300, 180, 6320, 200);
        host.exec("tp 6310.5 64 185.5 0 0");
        DroneTestWorld.hold(host, "sych_1_frame");
        host.exec("useon 6310 63 188");
        Sych1Entity drone = DroneTestWorld.newest(host, Sych1Entity.class);
        ItemStack magazine = DroneTestWorld.hold(host, "makarov_pm_magazine");
        // Loads one PM cartridge into the magazine, then puts that magazine into the pistol stack,
        // which becomes the held item.
        MakarovMagazineState.push(magazine, CartridgeProfile.PM);
        MakarovPMState.setMagazine(DroneTestWorld.hold(host, "makarov_pm"), magazine);
        // From six blocks off its left side (yaw y: left is (cos y, 0, sin y)), aim at the wing a
        // metre out from the fuselage, 0.4 above the drone's feet.
        double yaw = Math.toRadians(drone.m_146908_());
        Vec3 left = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 wing = drone.m_20182_().m_82549_(left).m_82520_(0.0, 0.4, 0.0);
        // The shooter stands six blocks further out along the left direction, level with the wing.
        Vec3 eye = wing.m_82549_(left.m_82490_(6.0));
        // Pitch is the angle whose tangent is the height drop from 64 plus m_20192_() to the wing,
        // over the 6-block run. For example, a drop of 1.2 gives atan2(1.2, 6), about 11.3
        // degrees.
        double pitch = Math.toDegrees(Math.atan2(64.0 + host.player.m_20192_() - wing.f_82480_, 6.0));
        // The yaw is the drone's yaw plus 90 degrees. Locale.ROOT keeps a decimal point in the
        // numbers whatever the default locale is.
        host.exec(String.format(java.util.Locale.ROOT, "tp %.4f 64 %.4f %.4f %.4f", eye.f_82479_, eye.f_82481_,
                drone.m_146908_() + 90.0F, pitch));
        host.exec("key key.attack");
        // Three ticks give the shot time to travel and hit.
        host.exec("tick 3");
        assertTrue(DroneDamageSystem.getCondition(drone, DroneSubsystem.LEFT_WING) < 1.0);
        // Only the left wing should be hurt, and the structure is left at full.
        assertEquals(1.0, DroneDamageSystem.getCondition(drone, DroneSubsystem.STRUCTURE));
        drone.m_146870_();
    }

    @Test
    void aMortarRoundGoingOffNextToAParkedDroneDamagesIt() {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 6300, 120, 6320, 140);
        Entity drone = summon(host, "fp_1", 6310.5, 130.5);
        // The round goes off two blocks along x from the drone, just above floor height.
        OrdnanceDetonationService.detonate(host.overworld, host.player, new Vec3(6312.5, 64.2, 130.5),
                OrdnanceCatalog.require("mhwarfare:o_832du_mortar_round"), null);
        host.tick();
        // The blast may destroy the drone outright, so either removal or reduced structure counts
        // as a pass.
        assertTrue(drone.m_213877_() || DroneDamageSystemV2.structuralAuthority(drone) < 1.0,
                "structure " + DroneDamageSystemV2.structuralAuthority(drone));
        drone.m_146870_();
    }

    @Test
    void flyingIntoAWallCrashesTheAirframe() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6330;
        DroneTestWorld.floor(host, x - 3, -20, x + 3, 4);
        // Builds a stone wall, seven blocks wide and eight high, twelve blocks from the rail along
        // z.
        for (int y = 64; y < 72; y++) {
            for (int dx = -3; dx <= 3; dx++) host.exec("place minecraft:stone " + (x + dx) + " " + y + " -12");
        }
        host.exec("place drone_launch_rail " + x + " 64 0");
        // The player stands behind the rail facing yaw 180, toward negative z and the wall.
        host.exec("tp " + (x + 0.5) + " 64 2.5 180 0");
        DroneTestWorld.hold(host, "molniya_1_frame");
        host.exec("useon " + x + " 64 0");
        Molniya1Entity drone = DroneTestWorld.newest(host, Molniya1Entity.class);
        // The second use on the rail launches the frame placed by the first use.
        host.exec("useon " + x + " 64 0");
        DroneTestWorld.ticks(host, 40);
        // After 40 ticks the drone must be gone, crashed or embedded in the wall, and the next
        // assert requires its structure to have dropped.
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
        // Deals up to 40 hits of 10 damage, one per tick, and stops as soon as the drone is
        // removed.
        for (int i = 0; i < 40 && !drone.m_213877_(); i++) {
            drone.m_6469_(host.overworld.m_269111_().m_269036_(null, null), 10.0F);
            host.tick();
        }
        // Each type breaks into its own debris entity, and any type not named here falls to the
        // UJ-25 debris.
        Class<? extends Entity> debris = switch (type) {
            case "fp_1" -> FP1VisualDebrisEntity.class;
            case "geran_2" -> Geran2VisualDebrisEntity.class;
            default -> UJ25VisualDebrisEntity.class;
        };
        assertTrue(DroneTestWorld.newest(host, debris) != null, "no debris of " + type);
        drone.m_146870_();
        // Removes the debris as well, because it remains in the world after the drone is gone.
        for (Entity e : host.overworld.m_8583_()) {
            if (debris.isInstance(e)) e.m_146870_();
        }
    }

    @Test
    void aGeran3InWaterCrashesAndSinksSlowly() {
        ExampleHost host = DroneTestWorld.host();
        // Fills a 9 by 9 layer at y 63 with water.
        for (int x = 6356; x <= 6364; x++) {
            for (int z = 236; z <= 244; z++) host.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_49990_.m_49966_(), 2);
        }
        host.exec("summon mhwarfare:geran_3 6360.5 63.5 240.5");
        Geran3Entity drone = DroneTestWorld.newest(host, Geran3Entity.class);
        DroneTestWorld.ticks(host, 10);
        // Ten ticks after a summon at 63.5, the drone must count as crashed. Its feet must sit
        // between 62.5 and 63.2, which shows it is sinking slowly rather than dropping.
        assertTrue(drone.isCrashed() && drone.m_20186_() > 62.5 && drone.m_20186_() < 63.2, "at " + drone.m_20182_());
        drone.m_146870_();
    }

    @Test
    void aSych1DownInWaterFloatsWithAThirdOfItUnderTheSurface() {
        ExampleHost host = DroneTestWorld.host();
        for (int x = 6376; x <= 6384; x++) {
            for (int z = 236; z <= 244; z++) host.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_49990_.m_49966_(), 2);
        }
        host.exec("summon mhwarfare:sych_1 6380.5 63.5 240.5");
        Sych1Entity drone = DroneTestWorld.newest(host, Sych1Entity.class);
        DroneTestWorld.ticks(host, 40);
        // A water source's surface is 8/9 of a block above its floor.
        assertEquals(63.0 + 8.0 / 9.0 - drone.m_20206_() * 0.30, drone.m_20186_(), 0.05, "at " + drone.m_20182_());
        drone.m_146870_();
    }
}
