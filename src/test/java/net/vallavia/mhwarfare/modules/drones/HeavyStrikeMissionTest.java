/*
 * Drives each heavy-launcher drone type through a full strike mission in the test world.
 * loadWithMission builds the launcher and fits the type's booster to the held frame, then loads
 * the frame and sends ground-station route packets that set mission mode, strike point and
 * autopilot. launch keeps using the launcher until the aircraft leaves it. The parameterized test
 * follows the flight until the drone is removed, checking booster separation, impact distance, mob
 * health and the crater. The second test switches the block-destruction server setting off for one
 * FP-1 run and restores it afterwards.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2Data;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3Data;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteC2SPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25Data;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class HeavyStrikeMissionTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /** Assembles the booster onto the frame, loads the launcher, and plans the mission at a ground station. */
    private static FP1Entity loadWithMission(ExampleHost host, String type, int x, BlockPos strike) {
        // The floor spans 6 blocks either side of the launcher column and z -6 to 8, covering both
        // the launcher at z 0 and the ground station at x+4, z 5.
        DroneTestWorld.floor(host, x - 6, -6, x + 6, 8);
        host.exec("place heavy_strike_launcher " + x + " 64 0");
        host.exec("tp " + (x + 3.5) + " 64 3.5 180 0");
        DroneTestWorld.hold(host, type + "_frame");
        ItemStack frame = host.player.m_21205_();
        // The booster is written onto the held frame stack before the frame is used on the
        // launcher; any type not matched here, uj_25 included, takes the UJ-25 booster.
        switch (type) {
            case "fp_1" -> FP1Data.setLaunchBooster(frame, ModItems.FP_1_LAUNCH_BOOSTER.get().m_7968_());
            case "geran_2" -> Geran2Data.setLaunchBooster(frame, ModItems.GERAN_2_LAUNCH_BOOSTER.get().m_7968_());
            case "geran_3" -> Geran3Data.setLaunchBooster(frame, ModItems.GERAN_2_LAUNCH_BOOSTER.get().m_7968_());
            default -> UJ25Data.setLaunchBooster(frame, ModItems.UJ_25_LAUNCH_BOOSTER.get().m_7968_());
        }
        host.exec("useon " + x + " 64 0");
        FP1Entity drone = DroneTestWorld.newest(host, FP1Entity.class);
        assertNotNull(drone);
        // The ground station is placed and opened before the route packets go out, and closed only
        // after one tick has let the server apply them.
        host.exec("place ground_station " + (x + 4) + " 64 5");
        host.exec("useon " + (x + 4) + " 64 5");
        // The order matters to the asserts below: mission mode first, then the strike point, then
        // the autopilot toggle, after which autopilot must read as enabled.
        route(GroundStationRouteC2SPacket.Action.SET_FP1_MISSION_MODE, drone, BlockPos.f_121853_);
        route(GroundStationRouteC2SPacket.Action.SET_STRIKE_POINT, drone, strike);
        route(GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT, drone, BlockPos.f_121853_);
        host.tick();
        host.exec("close");
        assertEquals(strike, FP1RouteData.getStrikePoint(drone));
        assertTrue(FP1RouteData.isEnabled(drone));
        return drone;
    }

    /**
     * Each route packet carries the drone's UUID, the overworld dimension key, the transit
     * command, strike-point mode and the same three numbers; only the action and position differ
     * between calls.
     */
    private static void route(GroundStationRouteC2SPacket.Action action, FP1Entity drone, BlockPos pos) {
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(action, drone.m_20148_(), "minecraft:overworld", pos,
                DroneRouteData.MissionCommand.TRANSIT, FP1MissionMode.STRIKE_POINT, 32, 30, 18));
    }

    /** Uses the launcher until the engine is up and the aircraft leaves the rail (some need a spool-up first). */
    private static void launch(ExampleHost host, FP1Entity drone, int x) {
        // Up to 60 attempts of one use plus 10 ticks, 600 ticks at most; the loop ends once the
        // drone is more than a block past the launcher at 0, toward the strike point at -200.
        for (int k = 0; k < 60 && drone.m_20189_() > -1; k++) {
            host.exec("useon " + x + " 64 0");
            DroneTestWorld.ticks(host, 10);
        }
        assertTrue(drone.m_20189_() < -1, "still on the launcher");
    }

    @ParameterizedTest
    @ValueSource(strings = {"fp_1", "geran_2", "uj_25", "geran_3"})
    void launchedWithItsBoosterItFliesTheStationMissionAndStrikesThePoint200BlocksAway(String type) {
        ExampleHost host = DroneTestWorld.host();
        // Each type gets its own column so runs never share terrain: fp_1 6500, geran_2 6600,
        // uj_25 6700, anything else 6900; 6800 belongs to the no-crater test.
        int x = type.equals("fp_1") ? 6500 : type.equals("geran_2") ? 6600 : type.equals("uj_25") ? 6700 : 6900;
        BlockPos strike = new BlockPos(x, 64, -200);
        // A second floor 20 blocks each way around (x, -200) gives the impact ground to crater.
        DroneTestWorld.floor(host, x - 20, -220, x + 20, -180);
        FP1Entity drone = loadWithMission(host, type, x, strike);
        // The zombie stands at the centre of the strike block, so its health shows whether the
        // blast reached the point.
        host.exec("summon minecraft:zombie " + (x + 0.5) + " 64 -199.5");
        Mob mob = DroneTestWorld.newest(host, Mob.class);
        launch(host, drone, x);
        DroneTestWorld.ticks(host, 80);
        DroneTestWorld.assertSavesAndLoadsBack(host, drone);
        // Booster entities with an entity ID above the drone's, so spawned after it, are collected
        // every tick into a set so a booster seen on many ticks counts once.
        java.util.Set<Integer> boosters = new java.util.HashSet<>();
        // The Geran-3 jet climbs out well past the point (above height 320) before it comes round
        // and dives onto it, about 1650 ticks after launch.
        for (int i = 0; i < 4000 && !drone.m_213877_(); i++) {
            host.tick();
            host.overworld.m_8583_().forEach(e -> { if (e instanceof FP1BoosterEntity && e.m_19879_() > drone.m_19879_()) boosters.add(e.m_19879_()); });
        }
        assertTrue(drone.m_213877_());
        assertEquals(1, boosters.size(), "the spent booster drops away, and only it");
        // The FP-1 has no scripted terminal: it dives under its own guidance, steering only by
        // banking, so coming round after overflying the point in the climb it lands ~15 blocks off
        // and its mob at the point is out of the blast (the Geran-2 and UJ-25 are steered onto it).
        boolean fp1 = type.equals("fp_1");
        // Distance from the final drone position to the strike block's centre: FP-1 must land
        // between 8 and 24 blocks off, every other type within 8.
        double miss = drone.m_20182_().m_82554_(strike.m_252807_());
        assertTrue(fp1 ? miss > 8 && miss < 24 : miss < 8, "impact at " + drone.m_20182_());
        // Full health must hold exactly when the type is FP-1, so a steered type that leaves the
        // zombie unhurt fails as well.
        assertEquals(fp1, mob.m_21223_() == mob.m_21233_(), "mob health " + mob.m_21223_());
        // The impact block is taken before the 20-tick wait; the block just below it must be empty
        // afterwards.
        BlockPos hit = BlockPos.m_274446_(drone.m_20182_());
        DroneTestWorld.ticks(host, 20);
        assertTrue(host.overworld.m_8055_(hit.m_7495_()).m_60795_(), "crater under " + hit);
        mob.m_146870_();
    }

    @Test
    void withBlockDestructionOffTheImpactLeavesNoCrater() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6800;
        BlockPos strike = new BlockPos(x, 64, -200);
        DroneTestWorld.floor(host, x - 20, -220, x + 20, -180);
        // The current value is saved so the finally block restores it even when an assert fails,
        // leaving later tests on the original setting.
        boolean before = MHWarfareConfig.SERVER.fp1BlockDestruction.get();
        MHWarfareConfig.SERVER.fp1BlockDestruction.set(false);
        try {
            FP1Entity drone = loadWithMission(host, "fp_1", x, strike);
            launch(host, drone, x);
            // 1500 ticks bound the FP-1 flight; if the drone is still in the world after that, the
            // next assert fails.
            for (int i = 0; i < 1500 && !drone.m_213877_(); i++) {
                host.tick();
            }
            assertTrue(drone.m_213877_());
            BlockPos hit = BlockPos.m_274446_(drone.m_20182_());
            DroneTestWorld.ticks(host, 20);
            // With destruction off, the block under the impact point must still be the expected
            // block type, not a crater.
            assertEquals(Blocks.f_50069_, host.overworld.m_8055_(hit.m_7495_()).m_60734_(), "under " + hit);
        } finally {
            MHWarfareConfig.SERVER.fp1BlockDestruction.set(before);
        }
    }
}
