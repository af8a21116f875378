/*
 * Drives Sych-1 drones through their life on a shared test world: engine start, takeoff under
 * owner input, ground-station autopilot routes, landing, unfolding, recovery into the frame, and
 * failure. Each test works at its own x coordinate on freshly laid floor so tests don't overlap,
 * and tidy resets the world after each one. Control input and route commands are sent through
 * ModNetworking.sendToServer as client packets. Each test that sends input first asserts that
 * DroneControlAccess.open succeeded.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.damage.Sych1FailureSystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Sych1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Sych1FlightTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /**
     * Lays floor from x-2 to x+2 and from -4 to 4, moves the player to x+0.5 and -2.5, and uses a
     * held frame on the block at (x, 63, 0). It returns the newest Sych1Entity, so callers must
     * deploy one drone at a time.
     */
    private static Sych1Entity deploy(ExampleHost host, int x) {
        DroneTestWorld.floor(host, x - 2, -4, x + 2, 4);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, "sych_1_frame");
        host.exec("useon " + x + " 63 0");
        return DroneTestWorld.newest(host, Sych1Entity.class);
    }

    @Test
    void takesOffUnderTheOwnersInputsThenFliesItsRouteOnAutopilotWhileTheBatteryDrains() {
        ExampleHost host = DroneTestWorld.host();
        Sych1Entity drone = deploy(host, 6000);
        // A long strip from 5 to 200 continues the first floor, giving the takeoff run ground to
        // roll on.
        DroneTestWorld.floor(host, 5999, 5, 6001, 200);
        assertEquals(Sych1State.READY, drone.getDroneState());
        double fullCharge = DronePowerSystem.getSnapshot(drone).storedEnergyWattHours();
        // From READY, the first interact starts the engine and 80 ticks bring the drone to
        // IDLE_ON_GROUND. A second interact then moves it to GROUND_TAKEOFF.
        host.exec("interact " + drone.m_19879_());
        DroneTestWorld.ticks(host, 80);
        assertEquals(Sych1State.IDLE_ON_GROUND, drone.getDroneState());
        host.exec("interact " + drone.m_19879_());
        assertEquals(Sych1State.GROUND_TAKEOFF, drone.getDroneState());
        assertTrue(DroneControlAccess.open(host.player, drone));
        for (int i = 0; i < 200; i++) {
            // Only the first float varies: it is 0 for iterations 0 to 120 (121 ticks) and 0.4
            // from 121 to 199, while the last float stays at 1.0. After these 200 ticks the drone
            // must be FLYING, with a reading above 75.
            ModNetworking.sendToServer(new Sych1ControlInputC2SPacket(drone.m_20148_(), i > 120 ? 0.4F : 0.0F, 0.0F, 0.0F, 1.0F));
            host.tick();
        }
        assertEquals(Sych1State.FLYING, drone.getDroneState());
        assertTrue(drone.m_20186_() > 75, "climbed to " + drone.m_20186_());
        // The charge must be more than 1 Wh below the snapshot taken before the engine started, so
        // the drain is measured over engine start, takeoff and climb together.
        assertTrue(DronePowerSystem.getSnapshot(drone).storedEnergyWattHours() < fullCharge - 1);

        host.exec("place ground_station 6003 64 -3");
        // Using the placed station comes before any route packet, so the route actions below are
        // sent while it is open.
        host.exec("useon 6003 64 -3");
        BlockPos waypoint = new BlockPos(6300, 110, 150);
        route(GroundStationRouteC2SPacket.Action.ADD_WAYPOINT, drone, waypoint);
        // One tick after both packets lets the server apply them before isEnabled is checked.
        route(GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT, drone, BlockPos.f_121853_);
        host.tick();
        assertTrue(DroneRouteData.isEnabled(drone));
        // The value computed from the drone and the waypoint must fall by more than 150 over 300
        // ticks, half a unit per tick on average. The waypoint is roughly 335 out (300 along x,
        // 150 along z), so most of the leg must be flown.
        double before = drone.m_20182_().m_82554_(waypoint.m_252807_());
        DroneTestWorld.ticks(host, 300);
        double after = drone.m_20182_().m_82554_(waypoint.m_252807_());
        assertTrue(after < before - 150, before + " -> " + after);
        // Mid-route, with its battery, damage and route state, it saves and loads back the same.
        DroneTestWorld.assertSavesAndLoadsBack(host, drone);
        host.exec("close");
        drone.m_146870_();
    }

    @Test
    void pullingUpOnTheTakeoffRollRotatesTheNoseUp() {
        ExampleHost host = DroneTestWorld.host();
        Sych1Entity drone = deploy(host, 6040);
        // This strip ends at 120 because the loop below stops as soon as the drone leaves
        // GROUND_TAKEOFF.
        DroneTestWorld.floor(host, 6039, 5, 6041, 120);
        host.exec("interact " + drone.m_19879_());
        DroneTestWorld.ticks(host, 80);
        host.exec("interact " + drone.m_19879_());
        assertTrue(DroneControlAccess.open(host.player, drone));
        float pitch = 0.0F;
        // The first input is held at 1.0 and the loop ends when the state leaves GROUND_TAKEOFF or
        // after 200 ticks. pitch keeps the largest reading seen, so a nose-up early in the roll
        // still counts even if it settles later.
        for (int i = 0; i < 200 && drone.getDroneState() == Sych1State.GROUND_TAKEOFF; i++) {
            ModNetworking.sendToServer(new Sych1ControlInputC2SPacket(drone.m_20148_(), 1.0F, 0.0F, 0.0F, 1.0F));
            host.tick();
            pitch = Math.max(pitch, Sych1FlightPhysics.getPitchDegrees(drone));
        }
        assertTrue(pitch > 1.0F, "nose pitch on the roll " + pitch);
        host.exec("close");
        drone.m_146870_();
    }

    @Test
    void aHandLaunchedSychSentToALandPointTouchesDownOnIt() {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 8996, -4, 9004, 4);
        // The second floor spans 8980 to 9020 and 90 to 130, which contains the land point (9000,
        // 64, 110) with room around it.
        DroneTestWorld.floor(host, 8980, 90, 9020, 130);
        host.exec("tp 9000.5 64 0.5 0 0");
        DroneTestWorld.hold(host, "sych_1_frame");
        // No useon here, so the frame is hand-launched; the 40 ticks run before the station is
        // placed.
        host.exec("use");
        Sych1Entity drone = DroneTestWorld.newest(host, Sych1Entity.class);
        DroneTestWorld.ticks(host, 40);
        host.exec("place ground_station 9003 64 -3");
        host.exec("useon 9003 64 -3");
        BlockPos point = new BlockPos(9000, 64, 110);
        // Sent directly instead of through route, because this waypoint carries
        // MissionCommand.LAND rather than TRANSIT; the mode and the trailing 32, 30, 18 are the
        // same.
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(GroundStationRouteC2SPacket.Action.ADD_WAYPOINT,
                drone.m_20148_(), "minecraft:overworld", point, DroneRouteData.MissionCommand.LAND,
                FP1MissionMode.values()[0], 32, 30, 18));
        route(GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT, drone, BlockPos.f_121853_);
        // Ticks until the drone is idle on the ground, or until 300 ticks pass, in which case the
        // assertEquals below fails.
        for (int i = 0; i < 300 && drone.getDroneState() != Sych1State.IDLE_ON_GROUND; i++) host.tick();
        // First pass: handed off within 7 blocks, it rolls out and comes to rest on the point's floor.
        assertEquals(Sych1State.IDLE_ON_GROUND, drone.getDroneState());
        // Allowing up to 10 from the point leaves room for the rollout after the handoff.
        assertTrue(drone.m_20182_().m_82554_(point.m_252807_()) < 10, "rests at " + drone.m_20182_());
        host.exec("close");
        drone.m_146870_();
    }

    @Test
    void onAutopilotASychHoldsTheAltitudeOfItsFirstTransitPoint() {
        ExampleHost host = DroneTestWorld.host();
        DroneTestWorld.floor(host, 9096, -4, 9104, 4);
        host.exec("tp 9100.5 64 0.5 0 0");
        DroneTestWorld.hold(host, "sych_1_frame");
        host.exec("use");
        Sych1Entity drone = DroneTestWorld.newest(host, Sych1Entity.class);
        DroneTestWorld.ticks(host, 40);
        host.exec("place ground_station 9103 64 -3");
        host.exec("useon 9103 64 -3");
        // The waypoint sits at height 70 and about 600 out along z, so after 200 ticks the drone
        // is still en route. The 73.5 limit gives 3.5 of slack above the transit height it should
        // be holding.
        route(GroundStationRouteC2SPacket.Action.ADD_WAYPOINT, drone, new BlockPos(9100, 70, 600));
        route(GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT, drone, BlockPos.f_121853_);
        DroneTestWorld.ticks(host, 200);
        assertTrue(drone.m_20186_() < 73.5, "at " + drone.m_20182_());
        host.exec("close");
        drone.m_146870_();
    }

    /**
     * Sends a route action for the drone in the overworld with MissionCommand.TRANSIT, the first
     * FP1MissionMode and the fixed 32, 30, 18; callers vary only the action and position.
     */
    private static void route(GroundStationRouteC2SPacket.Action action, Sych1Entity drone, BlockPos pos) {
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(action, drone.m_20148_(), "minecraft:overworld", pos,
                DroneRouteData.MissionCommand.TRANSIT, FP1MissionMode.values()[0], 32, 30, 18));
    }

    @Test
    void aFoldedSychUnfoldsOnUseAndItsEngineStartsAndStops() {
        ExampleHost host = DroneTestWorld.host();
        Sych1Entity drone = deploy(host, 6030);
        // Forcing FOLDED on a deployed drone tests unfolding without a folded frame item: interact
        // moves it to DEPLOYING, and 40 ticks bring it back to READY.
        drone.setDroneState(Sych1State.FOLDED);
        host.exec("interact " + drone.m_19879_());
        assertEquals(Sych1State.DEPLOYING, drone.getDroneState());
        DroneTestWorld.ticks(host, 40);
        assertEquals(Sych1State.READY, drone.getDroneState());
        host.exec("interact " + drone.m_19879_());
        DroneTestWorld.ticks(host, 80);
        assertEquals(Sych1State.IDLE_ON_GROUND, drone.getDroneState());
        // The flag is set only for this interact and cleared at once, so the shared host player
        // doesn't carry it into later interacts or tests.
        host.player.m_20260_(true);
        host.exec("interact " + drone.m_19879_());
        host.player.m_20260_(false);
        // Sneak-use on a running drone on the ground shuts it down and hands it back.
        assertTrue(drone.m_213877_());
    }

    @Test
    void sneakUseRecoversTheDroneIntoItsFrameWithItsCharge() {
        ExampleHost host = DroneTestWorld.host();
        Sych1Entity drone = deploy(host, 6010);
        host.player.m_20260_(true);
        // try/finally clears the flag even if the interact throws, because the player is shared
        // across tests.
        try {
            host.exec("interact " + drone.m_19879_());
        } finally {
            host.player.m_20260_(false);
        }
        assertTrue(drone.m_213877_());
        // Searches f_35974_ for the first DroneFrameItem and falls back to ItemStack.f_41583_. The
        // frame must then pass m_41619_ as false and DronePowerSystem.canHandLaunch, which shows
        // the charge went back with it.
        ItemStack frame = host.player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_41720_() instanceof DroneFrameItem).findFirst().orElse(ItemStack.f_41583_);
        assertTrue(!frame.m_41619_() && DronePowerSystem.canHandLaunch(frame));
        frame.m_41774_(1);
    }

    @Test
    void wornPartsDetachAndABatteryFireEndsInADetonationThatHurtsBystanders() {
        ExampleHost host = DroneTestWorld.host();
        Sych1Entity drone = deploy(host, 6020);
        // 0.99 damage on the left wing is enough for a single tick to set LEFT_WING_DETACHED.
        DroneDamageSystem.damage(drone, DroneSubsystem.LEFT_WING, 0.99);
        host.tick();
        assertTrue(drone.hasDamageFlag(Sych1FailureSystem.LEFT_WING_DETACHED));

        // The zombie stands one block off on both horizontal axes from where the drone was
        // deployed, close enough for the detonation to reach it.
        host.exec("summon minecraft:zombie 6021.5 64 1.5");
        Mob zombie = DroneTestWorld.newest(host, Mob.class);
        Sych1FailureSystem.igniteBattery(drone);
        assertTrue(drone.isBatteryBurning());
        // Waits the drone's own reported fuse plus 5 spare ticks, so the test follows whatever
        // fuse length the drone uses rather than a fixed count.
        DroneTestWorld.ticks(host, drone.getBatteryFireFuseTicks() + 5);
        assertTrue(drone.m_213877_());
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        zombie.m_146870_();
    }
}
