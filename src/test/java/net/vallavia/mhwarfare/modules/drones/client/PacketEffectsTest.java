/*
 * Checks that each server-to-client packet sent with ModNetworking.sendToPlayer lands in the
 * client state it drives, then reads that state back through static accessors. Camera shake is
 * seen indirectly: angles() posts a ComputeCameraAngles event that starts at zero yaw, pitch and
 * roll, and any nonzero result means a shake handler changed it. Each test first moves the shared
 * host player to its own spot with at(), so that state left near one test's coordinates does not
 * meet another's.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.client.effects.ExplosionCameraShakeManager;
import net.vallavia.mhwarfare.modules.drones.client.effects.FP1ImpactFeedbackManager;
import net.vallavia.mhwarfare.modules.drones.client.fiber.ClientFiberCables;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.client.p1sun.P1SunTargetClientState;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityClient;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.ExplosionCameraShakeS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1ImpactFeedbackS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapDataS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteSyncS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LongRangeDroneVisibilityS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunTargetsS2CPacket;
import org.junit.jupiter.api.Test;

/** Server packets reach the client effect and HUD state they drive. */
class PacketEffectsTest {
    /**
     * Dimension key sent in the visibility and fiber snapshot packets; built from namespace and
     * path.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    /**
     * Closes any open screen, teleports the shared player to the centre of column (x, z) at y 64,
     * then ticks once so the move is in place before packets arrive; for example, at(8040, 50)
     * goes to 8040.5 64 50.5.
     */
    private static ExampleHost at(int x, int z) {
        ExampleHost h = TestHost.get();
        TestHost.run("close", "tp " + (x + 0.5) + " 64 " + (z + 0.5), "tick");
        return h;
    }

    private static float[] angles() {
        // The event starts at zero angles with a partial tick of 0, so any listener that adds
        // shake leaves a nonzero value behind.
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(null, null, 0.0, 0F, 0F, 0F);
        MinecraftForge.EVENT_BUS.post(event);
        return new float[] {event.getYaw(), event.getPitch(), event.getRoll()};
    }

    private static boolean shaken() {
        float[] a = angles();
        // Exact comparison with 0F is enough, because an untouched angle stays exactly at the
        // value it started with.
        return a[0] != 0F || a[1] != 0F || a[2] != 0F;
    }

    @Test
    void explosionShakeAndImpactFeedbackMoveTheCameraUntilTheyFade() {
        ExampleHost h = at(8040, 50);
        // Both managers are cleared so that a pulse left over from an earlier test cannot make the
        // unshaken baseline fail.
        ExplosionCameraShakeManager.clear();
        FP1ImpactFeedbackManager.clear();
        assertFalse(shaken());
        // Explosion five blocks east of the player, who stands at x 8040.5.
        ModNetworking.sendToPlayer(h.player, new ExplosionCameraShakeS2CPacket(8045, 64, 50, 13));
        assertTrue(shaken());
        // Eighteen ticks are enough for this pulse to end.
        TestHost.run("tick 18");
        assertFalse(shaken(), "the mortar pulse lives 18 ticks");
        // A non-finite origin is dropped; an impact beyond 176 blocks does not shake.
        ModNetworking.sendToPlayer(h.player, new ExplosionCameraShakeS2CPacket(Double.NaN, 64, 50, 13));
        // x 8240 is about 200 blocks from the player, so together with the NaN packet above,
        // neither of the two packets may shake the camera.
        ModNetworking.sendToPlayer(h.player, new FP1ImpactFeedbackS2CPacket(8040 + 200, 64, 50, 1F));
        assertFalse(shaken());
        // Ten blocks away, well inside range, so this impact does shake.
        ModNetworking.sendToPlayer(h.player, new FP1ImpactFeedbackS2CPacket(8050, 64, 50, 1F));
        assertTrue(shaken());
        // Twenty-two ticks let the impact feedback fade out completely.
        TestHost.run("tick 22");
        assertFalse(shaken());
    }

    @Test
    void longRangeVisibilityMakesProxiesAndAnEmptySetClearsThem() {
        ExampleHost h = at(8040, 60);
        UUID drone = UUID.randomUUID();
        CompoundTag snapshot = new CompoundTag();
        // One entry for a drone about 540 blocks north of the player and 200 high, with id 99_001,
        // a unit direction, zero angles and an empty tag.
        ModNetworking.sendToPlayer(h.player, new LongRangeDroneVisibilityS2CPacket(OVERWORLD, List.of(
                new LongRangeDroneVisibilityS2CPacket.Entry(new ResourceLocation("mhwarfare", "geran_2"), 99_001, drone,
                        new Vec3(8040, 200, 600), new Vec3(1, 0, 0), 0F, 0F, 0F, snapshot))));
        assertTrue(LongRangeDroneVisibilityClient.hasNormalWorldProxies());
        // An empty list for the same dimension replaces the earlier set rather than merging with
        // it, so every proxy goes away.
        ModNetworking.sendToPlayer(h.player, new LongRangeDroneVisibilityS2CPacket(OVERWORLD, List.of()));
        assertFalse(LongRangeDroneVisibilityClient.hasNormalWorldProxies());
    }

    @Test
    void fiberSnapshotsAreCommittedOnTheNextClientTickAndBrokenCablesDropTheirRoute() {
        ExampleHost h = at(8040, 70);
        UUID cable = UUID.randomUUID();
        FiberCableSnapshotS2CPacket.Segment intact = new FiberCableSnapshotS2CPacket.Segment(cable, 0,
                new Vec3(8040, 65, 70), new Vec3(8040, 70, 120), -1, -1, false, 0);
        ModNetworking.sendToPlayer(h.player, new FiberCableSnapshotS2CPacket(OVERWORLD, List.of(intact)));
        // The snapshot is only committed on the next client tick, so asserting before this tick
        // would still see the old cable set.
        TestHost.run("tick");
        assertTrue(ClientFiberCables.hasLongRangeVisuals());
        // Same cable UUID and index as before, now flagged broken with 40, so it replaces the
        // intact segment rather than adding a second one.
        FiberCableSnapshotS2CPacket.Segment broken = new FiberCableSnapshotS2CPacket.Segment(cable, 0,
                new Vec3(8040, 65, 70), new Vec3(8040, 70, 120), -1, -1, true, 40);
        ModNetworking.sendToPlayer(h.player, new FiberCableSnapshotS2CPacket(OVERWORLD, List.of(broken)));
        TestHost.run("tick");
        assertFalse(ClientFiberCables.hasLongRangeVisuals());
    }

    @Test
    void groundStationTilesRoutesAndP1SunTargetsReachTheirClientState() {
        ExampleHost h = at(8040, 80);
        UUID station = UUID.randomUUID();
        // The tile carries four colour values and four short values; only the centre and the
        // number of colours that arrive are checked below.
        ModNetworking.sendToPlayer(h.player, new GroundStationMapDataS2CPacket(station, "minecraft:overworld", 8040, 80, 1,
                2, 2, new int[] {1, 2, 3, 4}, new short[] {63, 63, 64, 64}, true));
        GroundStationMapClientState.MapSnapshot tile = GroundStationMapClientState.get(station);
        assertEquals(8040, tile.centerX());
        assertEquals(4, tile.colors().length);

        UUID drone = UUID.randomUUID();
        DroneRouteData.MissionPoint point = new DroneRouteData.MissionPoint(new BlockPos(8100, 90, 80),
                DroneRouteData.MissionCommand.LOITER, 30, 5, 20);
        // The active index of -3 checks the clamping of negative values.
        ModNetworking.sendToPlayer(h.player, new GroundStationRouteSyncS2CPacket(drone, true, -3, List.of(point),
                FP1MissionMode.STRIKE_POINT, new BlockPos(8120, 64, 80)));
        GroundStationRouteClientState.RouteSnapshot route = GroundStationRouteClientState.get(drone);
        assertTrue(route.enabled());
        assertEquals(0, route.activeIndex(), "a negative index is stored as 0");
        assertEquals(List.of(point), route.missionPoints());

        UUID target = UUID.randomUUID();
        // Targets are stored under the drone UUID that the packet names, so the read below must
        // use that same id.
        ModNetworking.sendToPlayer(h.player, new P1SunTargetsS2CPacket(drone, List.of(new P1SunTargetsS2CPacket.TargetEntry(
                target, 5, "mhwarfare:geran_2", 8100, 150, 80, 1, 0, 0, 60, true))));
        assertEquals(target, P1SunTargetClientState.get(drone).get(0).uuid());
        // An unknown drone id reads as an empty list rather than null.
        assertTrue(P1SunTargetClientState.get(UUID.randomUUID()).isEmpty(), "targets of another drone read as empty");
    }
}
