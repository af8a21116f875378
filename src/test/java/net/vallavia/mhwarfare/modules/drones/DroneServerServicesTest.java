/*
 * Checks two server services with the host running: chunk holding and far-player visibility for a
 * flying Molniya, and map refresh packets for a ground station. The first test reads
 * DroneChunkLoadingManager's count for the drone UUID while the drone flies and after it is
 * removed, and a second player named Watcher at 5000 64 1900 gives the far receiver. The second
 * installs a SimpleChannel observer that records each message, and the finally block resets it to
 * null.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapInvalidateS2CPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRefreshPatchS2CPacket;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import org.junit.jupiter.api.Test;

class DroneServerServicesTest {
    @Test
    void aFlyingDroneHoldsChunksAlongItsPathAndIsSentToFarPlayersUntilItIsGone() {
        ExampleHost host = ControlTestWorld.at(5000, 1300);
        // The check keeps a repeated run on the shared host from adding a second Watcher.
        if (!host.players.containsKey("Watcher")) TestHost.run("player Watcher 5000 64 1900");
        // The rail is placed, the frame is loaded with one use, and a second use launches it.
        TestHost.run("give drone_launch_rail", "useon 5000 63 1302", "give molniya_1_frame", "useon 5000 64 1302", "useon 5000 64 1302");
        Molniya1Entity drone = ControlTestWorld.newest(host, Molniya1Entity.class);
        String out = TestHost.run("tick 20");
        // After 20 ticks of flight, the manager must be holding at least one chunk for this
        // drone's UUID.
        assertTrue(DroneChunkLoadingManager.getLoadedChunkCount(drone.m_20148_()) > 0);
        // The output must show Watcher received the visibility packet and name this drone's UUID.
        assertTrue(out.contains("Watcher received LongRangeDroneVisibilityS2CPacket") && out.contains("entityUuid=" + drone.m_20148_()), out);

        drone.m_146870_();
        TestHost.run("tick 2");
        // Two ticks after the drone is removed, the count for its UUID must be back to zero.
        assertEquals(0, DroneChunkLoadingManager.getLoadedChunkCount(drone.m_20148_()));
    }

    @Test
    void placedBlocksAndExplosionsNearAStationRefreshItsMap() {
        ExampleHost host = ControlTestWorld.at(5000, 1400);
        TestHost.run("give ground_station", "useon 5002 63 1400", "useon 5002 64 1400", "tick 2", "click 1", "tick 10");
        List<Object> received = new ArrayList<>();
        // Every message sent through the channel is recorded, regardless of channel, direction or
        // player.
        SimpleChannel.setObserver((channel, direction, player, message) -> received.add(message));
        try {
            // Placing a launch rail at 5004 63 1403, two blocks from the station at 5002, must
            // produce both an invalidate and a refresh patch within 15 ticks.
            TestHost.run("give drone_launch_rail", "useon 5004 63 1403", "tick 15");
            assertTrue(received.stream().anyMatch(GroundStationMapInvalidateS2CPacket.class::isInstance));
            assertTrue(received.stream().anyMatch(GroundStationMapRefreshPatchS2CPacket.class::isInstance));
            // Cleared so that an invalidate left over from the placement cannot satisfy the
            // explosion check.
            received.clear();
            // Sets off an explosion with strength 2.0F and ExplosionInteraction.TNT at 4998.5 64
            // 1397.5, near the station, with null as its first argument.
            host.overworld.m_254849_(null, 4998.5, 64, 1397.5, 2.0F, Level.ExplosionInteraction.TNT);
            TestHost.run("tick 15");
            assertTrue(received.stream().anyMatch(GroundStationMapInvalidateS2CPacket.class::isInstance));
        } finally {
            SimpleChannel.setObserver(null);
            TestHost.run("close");
        }
    }
}
