/*
 * Tests the jamming calculations and the server signal network. percent() asks
 * EwJammingService.evaluate for the interference on a line between two points, for one channel and
 * subject. The jamming tests place consoles through EwWorld, compare values at different offsets
 * and modes, and remove the consoles again. The network tests tick the server and read
 * SignalNetworkService for nodes and links, and search the tick output for
 * SignalLinkSnapshotS2CPacket lines sent to the owning player. sparingFriends changes one server
 * config value around a block of work.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import static net.vallavia.mhwarfare.modules.drones.registry.ModItems.ANTENNA_TIER_2;
import static net.vallavia.mhwarfare.modules.drones.registry.ModItems.SYCH_1_FRAME;
import static net.vallavia.mhwarfare.modules.drones.registry.ModItems.BATTERY_TIER_2;
import static net.vallavia.mhwarfare.modules.drones.registry.ModItems.FLIGHT_CONTROLLER_TIER_2;
import static net.vallavia.mhwarfare.modules.drones.registry.ModItems.SYCH_RELAY_MODULE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.SignalLinkSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneSignalNode;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.PlayerSignalNode;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalEnvironmentLoss;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteType;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingChannel;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService.JammingSubject;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationMode;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.registry.ModItems;
import net.vallavia.mhwarfare.modules.voice.server.RadioSignalCalculator;
import org.junit.jupiter.api.Test;

/** Jamming by an active station, and the signal network that carries drone links to their owners. */
class EwSignalTest {
    /**
     * Creates the named player on the first call only, then moves it to (x, 64, z) on every call,
     * so a reused player starts each test where that test expects.
     */
    private static ServerPlayer player(String name, double x, double z) {
        ExampleHost h = EwWorld.host();
        if (!h.players.containsKey(name)) {
            TestHost.run("player " + name + " " + x + " 64 " + z);
        }
        ServerPlayer p = h.players.get(name);
        p.m_7678_(x, 64, z, 0, 0);
        return p;
    }

    /**
     * The same subject is passed for both ends of the line, in dimension Level.f_46428_.
     */
    private static double percent(Vec3 from, Vec3 to, EwJammingChannel channel, JammingSubject subject) {
        MinecraftServer server = EwWorld.host().server;
        return EwJammingService.evaluate(server, Level.f_46428_, from, to, channel, subject, subject).percent();
    }

    /** Runs the work with the server setting jammerAffectsFriendlyUnits off, as a server owner would set it. */
    private static void sparingFriends(Runnable work) {
        MHWarfareConfig.SERVER.ewJammerAffectsFriendlyUnits.set(false);
        try {
            work.run();
        } finally {
            // Restored to true in finally, which is the value the other tests assume, even when
            // the work throws.
            MHWarfareConfig.SERVER.ewJammerAffectsFriendlyUnits.set(true);
        }
    }

    @Test
    void activeStationJamsLinesNearItByChannelAndDistanceButNotItsOwner() {
        ExampleHost h = EwWorld.host();
        EwControlConsoleBlockEntity console = EwWorld.console(4100, 0, true);
        // A subject with no owner match stands for a hostile link.
        JammingSubject hostile = JammingSubject.NONE;
        // A 20-block line running south to north that passes through the console at x 4100.
        Vec3 south = new Vec3(4100.5D, 64.5D, -10.0D);
        Vec3 north = new Vec3(4100.5D, 64.5D, 10.0D);
        double through = percent(south, north, EwJammingChannel.CONTROL, hostile);
        // The same line shifted 40 blocks east should be jammed less, but still above zero.
        double offset = percent(south.m_82520_(40, 0, 0), north.m_82520_(40, 0, 0), EwJammingChannel.CONTROL, hostile);
        assertTrue(through > offset && offset > 0.0D, through + " then " + offset);
        // At 300 blocks east the station has no effect.
        assertEquals(0.0D, percent(south.m_82520_(300, 0, 0), north.m_82520_(300, 0, 0), EwJammingChannel.CONTROL, hostile));
        // In the console's starting mode the video channel reads zero while telemetry is still
        // jammed.
        assertEquals(0.0D, percent(south, north, EwJammingChannel.VIDEO, hostile), "drone-control mode leaves video alone");
        assertTrue(percent(south, north, EwJammingChannel.TELEMETRY, hostile) > 0.0D);
        // The subject for the host player, who owns the console.
        JammingSubject owner = EwJammingService.subjectFor(h.server, h.player.m_20148_());
        assertTrue(percent(south, north, EwJammingChannel.CONTROL, owner) > 0.0D, "by default a station jams friendly links too");
        sparingFriends(() -> assertEquals(0.0D, percent(south, north, EwJammingChannel.CONTROL, owner), "the owner's own links are spared"));

        // Two cycles reach RADIO, and the tick lets the new mode take effect before the radio
        // channel is measured.
        console.cycleMode();
        console.cycleMode();
        EwWorld.ticks(1);
        assertEquals(EwStationMode.RADIO, console.getMode());
        assertTrue(percent(south, north, EwJammingChannel.RADIO, hostile) > 0.0D);
        EwWorld.remove(console);
    }

    @Test
    void dronesControlLinkIsJammedFiftyBlocksAwayButTheOwnersSpared() {
        ExampleHost h = EwWorld.host();
        EwControlConsoleBlockEntity console = EwWorld.console(4200, 0, true);
        TestHost.run("tp 4200 64 2");
        // The foe stands next to the host; both drones sit 50 blocks east of the console, the
        // foe's at z 0.5 and the host's at z 5.5.
        ServerPlayer foe = player("EwFoe", 4200, 3);
        Molniya1Entity foes = EwWorld.drone(4250.5D, 0.5D, foe.m_20148_());
        Molniya1Entity owners = EwWorld.drone(4250.5D, 5.5D, h.player.m_20148_());
        // Ticks run with friendly units spared, so the host's own drone must read exactly zero.
        sparingFriends(() -> EwWorld.ticks(12));
        SignalNetworkService network = SignalNetworkService.get(h.server);
        assertTrue(network.getDroneJammingSnapshot(foes.m_20148_()).controlPercent() > 0.0D);
        SignalLink foeLink = network.getDroneControlLink(foes.m_20148_()).orElseThrow();
        assertTrue(foeLink.interferencePercent() > 0.0D);
        assertEquals(0.0D, network.getDroneJammingSnapshot(owners.m_20148_()).controlPercent());
        assertEquals(0.0D, network.getDroneControlLink(owners.m_20148_()).orElseThrow().interferencePercent());
        foes.m_146870_();
        owners.m_146870_();
        EwWorld.remove(console);
    }

    @Test
    void aWallBeyondTheBlockANodeStandsOnStillCostsBuildingLoss() {
        ExampleHost h = EwWorld.host();
        // For the line from (4950.5, 64, -199.5) to (4950.5, 60, -179.5), the height drops 4 over
        // 20 blocks, so at z -190 it is near y 62.1, inside the column placed at y 60 to 63.
        h.overworld.m_7731_(new BlockPos(4950, 63, -200), Blocks.f_50069_.m_49966_(), 3);
        for (int y = 60; y < 64; y++) {
            h.overworld.m_7731_(new BlockPos(4950, y, -190), Blocks.f_50069_.m_49966_(), 3);
        }
        double loss = SignalEnvironmentLoss.evaluatePercent(h.server, Level.f_46428_, new Vec3(4950.5D, 64.0D, -199.5D), new Vec3(4950.5D, 60.0D, -179.5D));
        assertTrue(loss > 0.0D, "the line down past the wall at z=-190 is blocked: " + loss);
    }

    @Test
    void voiceRadioBetweenTwoPlayersReadsTheJamming() {
        ServerPlayer speaker = player("EwRadioA", 4300, -20);
        ServerPlayer listener = player("EwRadioB", 4300, 20);
        for (ServerPlayer p : new ServerPlayer[] {speaker, listener}) {
            // Both players get a radio in the radio slot; they are removed at the end so other
            // tests do not carry them.
            RadioEquipmentApi.get(p).orElseThrow().setStackInSlot(RadioEquipmentApi.RADIO_SLOT, new ItemStack(ModItems.PORTABLE_RADIO.get()));
        }
        // The cache is cleared before each calculation so the jammed reading is computed fresh and
        // not reused.
        RadioSignalCalculator.clearAll();
        int clear = RadioSignalCalculator.calculate(speaker, listener);
        // The console stands midway between the players; the same two mode cycles as in the first
        // test are made before it is switched on, and a tick applies them.
        EwControlConsoleBlockEntity console = EwWorld.console(4300, 0, false);
        console.cycleMode();
        console.cycleMode();
        console.toggleEnabled();
        EwWorld.ticks(1);
        RadioSignalCalculator.clearAll();
        int jammed = RadioSignalCalculator.calculate(speaker, listener);
        assertTrue(clear > 0 && jammed < clear, clear + " then " + jammed);
        EwWorld.remove(console);
        RadioSignalCalculator.clearAll();
        for (ServerPlayer p : new ServerPlayer[] {speaker, listener}) {
            RadioEquipmentApi.get(p).orElseThrow().setStackInSlot(RadioEquipmentApi.RADIO_SLOT, ItemStack.f_41583_);
        }
    }

    @Test
    void dronesAndPlayersJoinTheNetworkAndOwnersReceiveLinkSnapshots() {
        ExampleHost h = EwWorld.host();
        ServerPlayer pilot = player("EwPilot", 4400, 0);
        SignalNetworkService network = SignalNetworkService.get(h.server);
        Molniya1Entity drone = EwWorld.drone(4430.5D, 0.5D, pilot.m_20148_());
        assertInstanceOf(DroneSignalNode.class, network.getNode(drone.m_20148_()).orElseThrow());
        assertInstanceOf(PlayerSignalNode.class, network.getNode(pilot.m_20148_()).orElseThrow());
        SimpleChannel.takeReceived(pilot);
        String printed = TestHost.run("tick 12");
        SignalLink link = network.getDroneControlLink(drone.m_20148_()).orElseThrow();
        // With no station nearby, the drone 30 blocks from the pilot links directly, with the
        // pilot as source.
        assertEquals(SignalRouteType.DIRECT, link.routeType());
        assertEquals(pilot.m_20148_(), link.sourceNodeId());
        assertTrue(link.strengthPercent() > 0.0D);
        assertTrue(printed.contains("EwPilot received SignalLinkSnapshotS2CPacket[droneId=" + drone.m_20148_() + ", available=true"), printed);

        drone.m_146870_();
        // One tick after removal, the node is gone and the owner gets a snapshot marked
        // unavailable.
        printed = TestHost.run("tick");
        assertTrue(network.getNode(drone.m_20148_()).isEmpty(), "a removed drone leaves the network");
        assertTrue(printed.contains("droneId=" + drone.m_20148_() + ", available=false"), printed);
    }

    @Test
    void aJammedDirectPathMovesTheLinkOntoTheOwnersRelay() {
        ExampleHost h = EwWorld.host();
        ServerPlayer pilot = player("EwRelayPilot", 4800.5D, 0.5D);
        // The console lies on the straight line between the pilot at x 4800.5 and the drone at x
        // 4900.5, so the direct path is jammed.
        EwControlConsoleBlockEntity console = EwWorld.console(4850, 0, true);
        // The relay frame gets battery, antenna, flight controller and relay module, and is then
        // owned by the pilot with relay enabled.
        ItemStack frame = new ItemStack(SYCH_1_FRAME.get());
        DroneData.setComponent(frame, DroneComponentType.BATTERY, new ItemStack(BATTERY_TIER_2.get()));
        DroneData.setComponent(frame, DroneComponentType.ANTENNA, new ItemStack(ANTENNA_TIER_2.get()));
        DroneData.setComponent(frame, DroneComponentType.FLIGHT_CONTROLLER, new ItemStack(FLIGHT_CONTROLLER_TIER_2.get()));
        DroneData.setComponent(frame, DroneComponentType.RELAY_MODULE, new ItemStack(SYCH_RELAY_MODULE.get()));
        // The relay stands 60 blocks north of the console, off the jammed line, on a block placed
        // beneath it.
        h.overworld.m_7731_(new BlockPos(4850, 63, 60), Blocks.f_50069_.m_49966_(), 3);
        Sych1Entity relay = ModEntities.SYCH_1.get().m_20615_(h.overworld);
        relay.setFrameStack(frame);
        relay.setOwnerUUID(pilot.m_20148_());
        relay.setRelayEnabled(true);
        relay.m_6034_(4850.5D, 64.0D, 60.5D);
        h.overworld.m_7967_(relay);
        Molniya1Entity drone = EwWorld.drone(4900.5D, 0.5D, pilot.m_20148_());
        SimpleChannel.takeReceived(pilot);
        String printed = TestHost.run("tick 12");
        SignalLink link = SignalNetworkService.get(h.server).getDroneControlLink(drone.m_20148_()).orElseThrow();
        assertEquals(SignalRouteType.RELAY, link.routeType(), link.toString());
        // Exactly one connection, this drone, passes through the relay.
        assertEquals(1, SignalNetworkService.get(h.server).getRelayConnectionCount(relay.m_20148_()));
        assertTrue(printed.contains("droneId=" + drone.m_20148_() + ", available=true, routeType=RELAY"), printed);
        drone.m_146870_();
        relay.m_146870_();
        EwWorld.remove(console);
    }
}
