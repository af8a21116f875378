/*
 * Drives the ground station through placement, drone listing and selection, map-clicked routes,
 * typed UUID links, break and removal drops, charge and repair, and FP-1 strike missions. Mouse
 * commands are offsets from the screen's f_97735_ and f_97736_, read with the field helper. The
 * map's centre sits at offset 260, 157, and each map pixel at zoom 2 counts half a block. Route
 * changes are checked on the server through DroneRouteData or FP1RouteData, and on the client
 * through GroundStationRouteClientState. A tick follows each change so it can cross over.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.client.screen.GroundStationScreen;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.data.DroneBatteryData;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapIdentity;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModBlocks;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.GroundStationDroneListData;
import org.junit.jupiter.api.Test;

class GroundStationTest {
    @Test
    void aPlacedStationListsTheDroneTakesATwoWaypointRouteFromItsMapAndReportsItBack() throws Exception {
        ExampleHost host = ControlTestWorld.at(5000, 600);
        // The frame is used on 5000 63 600 and the station on 5002 63 600; the checks that follow
        // show the station fills both y 64 and y 65 above the clicked block.
        TestHost.run("give sych_1_frame", "useon 5000 63 600", "give ground_station", "useon 5002 63 600");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        assertEquals(ModBlocks.GROUND_STATION.get(), host.overworld.m_8055_(new BlockPos(5002, 64, 600)).m_60734_());
        assertEquals(ModBlocks.GROUND_STATION.get(), host.overworld.m_8055_(new BlockPos(5002, 65, 600)).m_60734_());

        // Using the lower half opens the station screen, and the tick lets its menu reach the
        // client.
        TestHost.run("useon 5002 64 600", "tick");
        GroundStationScreen screen = assertInstanceOf(GroundStationScreen.class, ControlTestWorld.screen(host));
        GroundStationMenu menu = (GroundStationMenu) host.localPlayer.f_36096_;
        // Index 0 must be this drone, placed two blocks from the station.
        assertEquals(drone.m_20148_(), menu.getDroneUuid(0), "the nearest drone is listed first");
        // Read by reflection because every mouse position below is an offset from these two
        // values.
        int left = (Integer) field(screen, "f_97735_"), top = (Integer) field(screen, "f_97736_");
        // A press at offset 100, 58 with button 0, then click 1, must leave the server-side menu
        // with index 0 selected.
        TestHost.run("mouse " + (left + 100) + " " + (top + 58) + " 0", "tick", "click 1", "tick");
        assertEquals(0, ((GroundStationMenu) host.player.f_36096_).getSelectedIndex());

        // Right-clicks on the map, 20 pixels east and then 20 pixels south of its centre (the station) at zoom 2.
        TestHost.run("mouse " + (left + 280) + " " + (top + 157) + " 1", "mouse " + (left + 260) + " " + (top + 177) + " 1", "tick");
        // Twenty pixels at zoom 2 come to 10 blocks: 5002 + 10 gives the 5012 checked on the first
        // waypoint, and 600 + 10 gives the 610 checked on the second.
        List<BlockPos> waypoints = DroneRouteData.getWaypoints(drone);
        assertEquals(2, waypoints.size());
        assertEquals(5012, waypoints.get(0).m_123341_());
        assertEquals(610, waypoints.get(1).m_123343_());
        // The client's copy must match the server's route: two mission points, the second at the
        // same position.
        GroundStationRouteClientState.RouteSnapshot reported = GroundStationRouteClientState.get(drone.m_20148_());
        assertEquals(2, reported.missionPoints().size());
        assertEquals(waypoints.get(1), reported.missionPoints().get(1).position());

        // click 14 removes one point, leaving a single mission point in the client's report.
        TestHost.run("click 14", "tick");
        assertEquals(1, GroundStationRouteClientState.get(drone.m_20148_()).missionPoints().size());
        // click 15 empties the route on the server.
        TestHost.run("click 15", "tick");
        assertTrue(DroneRouteData.getWaypoints(drone).isEmpty());

        // The map snapshot is keyed by a station id built from the dimension and the lower block,
        // 5002 64 600.
        GroundStationMapClientState.MapSnapshot map = GroundStationMapClientState.get(
                GroundStationMapIdentity.stationId("minecraft:overworld", new BlockPos(5002, 64, 600)));
        assertEquals("minecraft:overworld", map.dimension());
        // A positive width shows map tiles reached the client.
        assertTrue(map.width() > 0, "map tiles came back");

        // click 0 and then click 6 must move this drone into ENGINE_STARTING.
        TestHost.run("click 0", "click 6", "tick");
        assertEquals(Sych1State.ENGINE_STARTING, drone.getDroneState());
        TestHost.run("close");
    }

    @Test
    void aTypedUuidConnectsAnOwnedDroneAndRefusesUnknownOrForeignOnes() {
        ExampleHost host = ControlTestWorld.at(5000, 700);
        // The summon runs before the frame is used, so the unowned drone joins the world ahead of
        // the player's own.
        TestHost.run("summon mhwarfare:sych_1 5003 64 703", "give sych_1_frame", "useon 5000 63 700",
                "give ground_station", "useon 5002 63 700", "useon 5002 64 700", "tick");
        Sych1Entity mine = ControlTestWorld.newest(host, Sych1Entity.class);
        // Taken as the entity whose id is one below the player's drone, which holds only if
        // nothing else joined the world between the two commands.
        Sych1Entity stranger = (Sych1Entity) host.overworld.m_6815_(mine.m_19879_() - 1);
        assertInstanceOf(GroundStationScreen.class, ControlTestWorld.screen(host));
        // Field 21 takes typed text and click 22 submits it; a random UUID matches no drone.
        String out = TestHost.run("type 21 " + java.util.UUID.randomUUID(), "click 22");
        assertTrue(out.contains("ground_station.uuid_not_found"), out);
        // The summoned drone exists but is not the player's, so the link is refused with
        // remote.not_owner.
        out = TestHost.run("type 21 " + stranger.m_20148_(), "click 22");
        assertTrue(out.contains("remote.not_owner"), out);
        // The player's own drone connects, and its UUID appears in the message arguments.
        out = TestHost.run("type 21 " + mine.m_20148_(), "click 22");
        assertTrue(out.contains("ground_station.uuid_connected[" + mine.m_20148_() + "]"), out);
        TestHost.run("close");
    }

    @Test
    void breakingTheStationDropsItOnceWithItsServiceItemsAndClearsItsDroneList() {
        ExampleHost host = ControlTestWorld.at(5000, 1800);
        TestHost.run("give sych_1_frame", "useon 5000 63 1800", "give ground_station", "useon 5002 63 1800", "useon 5002 64 1800", "tick");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        // slot 29 puts the two ingots into the station, as the two ingot drops counted below show;
        // the drone is then linked by UUID and the screen closed.
        TestHost.run("give minecraft:iron_ingot 2", "slot 29", "type 21 " + drone.m_20148_(), "click 22", "close");
        BlockPos lower = new BlockPos(5002, 64, 1800);
        // Links are stored under the lower block position, 5002 64 1800, and must hold exactly
        // this one drone.
        assertEquals(List.of(drone.m_20148_()), GroundStationDroneListData.get(host.overworld).getLinked(lower));

        // Breaking the upper half must clear both halves and empty the link list.
        TestHost.run("break 5002 65 1800", "tick");
        assertTrue(host.overworld.m_8055_(lower).m_60795_() && host.overworld.m_8055_(lower.m_7494_()).m_60795_());
        assertTrue(GroundStationDroneListData.get(host.overworld).getLinked(lower).isEmpty());
        List<ItemEntity> drops = host.overworld.m_45976_(ItemEntity.class, new AABB(lower).m_82400_(3.0D));
        // Drops within 3 blocks of the lower half are summed by stack size: exactly one station
        // item, plus the two Items.f_42416_ put in through slot 29.
        assertEquals(1, drops.stream().filter(e -> e.m_32055_().m_150930_(ModItems.GROUND_STATION.get())).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        assertEquals(2, drops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42416_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        drops.forEach(ItemEntity::m_146870_);
        drone.m_146870_();
    }

    @Test
    void aStationRemovedWithoutAPlayerDropsItsServiceItemsAndClearsItsDroneList() {
        ExampleHost host = ControlTestWorld.at(5000, 2000);
        TestHost.run("give sych_1_frame", "useon 5000 63 2000", "give ground_station", "useon 5002 63 2000", "useon 5002 64 2000", "tick");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        TestHost.run("give minecraft:iron_ingot 2", "slot 29", "type 21 " + drone.m_20148_(), "click 22", "close");
        BlockPos lower = new BlockPos(5002, 64, 2000);

        // Setting the lower half to air with place removes the station without a player breaking
        // it.
        TestHost.run("place minecraft:air 5002 64 2000", "tick");
        assertTrue(GroundStationDroneListData.get(host.overworld).getLinked(lower).isEmpty());
        List<ItemEntity> drops = host.overworld.m_45976_(ItemEntity.class, new AABB(lower).m_82400_(3.0D));
        // Only the service items are counted in this path; no station item count is checked.
        assertEquals(2, drops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42416_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        drops.forEach(ItemEntity::m_146870_);
        drone.m_146870_();
    }

    @Test
    void eitherHalfBrokenDropsNoStationInCreativeAndExactlyOneInSurvival() {
        ExampleHost host = ControlTestWorld.at(5000, 1900);
        AABB around = new AABB(new BlockPos(5002, 64, 1900)).m_82400_(3.0D);
        // expected builds up over the four breaks: each creative break adds 0 and each survival
        // break adds 1, ending at 2.
        int expected = 0;
        for (String mode : List.of("creative", "survival")) {
            for (int y : new int[] {64, 65}) {
                // The second survival station is placed where the first one's item lies.
                TestHost.run("/gamemode " + mode, "give ground_station", "useon 5002 63 1900", "break 5002 " + y + " 1900", "tick");
                expected += mode.equals("creative") ? 0 : 1;
                // Stack sizes of all item entities in the box are summed, so a double drop in
                // survival would show as one too many.
                assertEquals(expected, host.overworld.m_45976_(ItemEntity.class, around).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum(), mode + ", y " + y);
            }
        }
        host.overworld.m_45976_(ItemEntity.class, around).forEach(ItemEntity::m_146870_);
    }

    @Test
    void theStationChargesAndRepairsThroughItsServiceSlotsAndOpensTheFlightTerminal() {
        ExampleHost host = ControlTestWorld.at(5000, 1500);
        TestHost.run("give sych_1_frame");
        // The held frame gets ensureSych1 and then 10 Wh before it is placed; the setter's result
        // is asserted so a refused value fails at once.
        SimplifiedDroneAssemblyDefaults.ensureSych1(host.player.m_21205_());
        assertTrue(DroneBatteryData.setFrameStoredEnergyWattHours(host.player.m_21205_(), 10.0));
        TestHost.run("useon 5000 63 1500", "give ground_station", "useon 5002 63 1500", "useon 5002 64 1500", "tick");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        // The STRUCTURE condition is damaged by 0.5 so the repair check below can see a rise.
        DroneDamageSystem.damage(drone, DroneSubsystem.STRUCTURE, 0.5);
        // Service slots are picked out by the simple class name ServiceSlot, then indexed with the
        // menu's CHARGE and REPAIR slot constants.
        List<Slot> service = host.player.f_36096_.f_38839_.stream()
                .filter(slot -> slot.getClass().getSimpleName().equals("ServiceSlot")).toList();
        // Each service slot gets a stack of 2 through m_5852_, and one of each stack must be used
        // up below.
        service.get(GroundStationMenu.CHARGE_SERVICE_SLOT).m_5852_(new ItemStack(Items.f_42451_, 2));
        service.get(GroundStationMenu.REPAIR_SERVICE_SLOT).m_5852_(new ItemStack(Items.f_42416_, 2));
        TestHost.run("tick 5"); // the telemetry reaches the client's menu and the screen enables charge and repair
        double energy = DronePowerSystem.getSnapshot(drone).storedEnergyWattHours();
        double condition = DroneDamageSystem.getCondition(drone, DroneSubsystem.STRUCTURE);

        // click 11 charges and click 12 repairs in the same tick: energy must rise by exactly
        // CHARGE_PER_REDSTONE_WH, within 1e-3, and each slot is left with 1 of its 2 items.
        TestHost.run("click 11", "click 12", "tick");
        assertEquals(energy + GroundStationMenu.CHARGE_PER_REDSTONE_WH, DronePowerSystem.getSnapshot(drone).storedEnergyWattHours(), 1e-3);
        assertEquals(1, service.get(GroundStationMenu.CHARGE_SERVICE_SLOT).m_7993_().m_41613_());
        assertTrue(DroneDamageSystem.getCondition(drone, DroneSubsystem.STRUCTURE) > condition);
        assertEquals(1, service.get(GroundStationMenu.REPAIR_SERVICE_SLOT).m_7993_().m_41613_());

        // click 9 opens the flight terminal, seen as a DroneControlMenu on the player.
        TestHost.run("click 9", "tick");
        assertInstanceOf(DroneControlMenu.class, host.player.f_36096_);
        TestHost.run("close");
    }

    @Test
    void anFp1TakesWaypointsAndAStrikePointMissionFromTheStationMap() throws Exception {
        ExampleHost host = ControlTestWorld.at(5000, 1600);
        // The FP-1 sits at 5000 63 1603 and the station at 5002 63 1597; the screen is read right
        // after, so opening the station must have shown it.
        TestHost.run("give fp_1_frame", "useon 5000 63 1603", "give ground_station", "useon 5002 63 1597", "useon 5002 64 1597", "tick");
        FP1Entity drone = ControlTestWorld.newest(host, FP1Entity.class);
        GroundStationScreen screen = (GroundStationScreen) ControlTestWorld.screen(host);
        int left = (Integer) field(screen, "f_97735_"), top = (Integer) field(screen, "f_97736_");
        // After click 1 and 10 ticks come the same two map clicks as in the Sych-1 test; the FP-1
        // must keep them as two mission points on both server and client.
        TestHost.run("click 1", "tick 10", "mouse " + (left + 280) + " " + (top + 157) + " 1", "mouse " + (left + 260) + " " + (top + 177) + " 1", "tick");
        assertEquals(2, FP1RouteData.getMissionPoints(drone).size());
        assertEquals(2, GroundStationRouteClientState.get(drone.m_20148_()).missionPoints().size());

        // click 16 switches to strike-point mode, then one right-click at offset 264, 157, 4
        // pixels east of the centre, sets the strike point.
        TestHost.run("click 16", "tick", "mouse " + (left + 264) + " " + (top + 157) + " 1", "tick");
        assertEquals(FP1MissionMode.STRIKE_POINT, FP1RouteData.getMissionMode(drone));
        assertEquals(FP1MissionMode.STRIKE_POINT, GroundStationRouteClientState.get(drone.m_20148_()).fp1MissionMode());
        // Four pixels at zoom 2 is 2 blocks, so 5002 + 2 = 5004 at z 1597; y 63 comes from the
        // station's cached terrain, not from the click.
        assertEquals(new BlockPos(5004, 63, 1597), FP1RouteData.getStrikePoint(drone), "on the cached terrain");
        TestHost.run("close");
    }

    /**
     * Reads a possibly private field by its exact declared name, searching the object's own class
     * and then each superclass in turn, and throws NoSuchFieldException when no class in the chain
     * declares it.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // up the hierarchy
            }
        }
        throw new NoSuchFieldException(name);
    }
}
