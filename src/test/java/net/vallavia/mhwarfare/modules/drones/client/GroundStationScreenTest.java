/*
 * Checks the ground station's screen path on the shared host. Using a placed station opens
 * GroundStationScreen with matching GroundStationMenu instances on client and server, and the
 * radar tab switches the server's RadarSnapshotS2CPacket feed on and off. widget is also used by
 * the drone key tests to find a button by its label.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.client.screen.GroundStationScreen;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshotS2CPacket;
import org.junit.jupiter.api.Test;

/** Opening a menu on the server opens its screen; clicking a widget sends what the screen's code sends. */
class GroundStationScreenTest {
    /**
     * Returns the child index of the first AbstractWidget whose m_6035_ text equals the label,
     * which is the form the host's click verb takes. If none matches, the test fails.
     */
    static int widget(ExampleHost h, String label) {
        List<? extends GuiEventListener> children = h.minecraft.f_91080_.m_6702_();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof AbstractWidget w && w.m_6035_().getString().equals(label)) return i;
        }
        throw new AssertionError("no widget " + label);
    }

    @Test
    void rightClickedStationOpensItsScreenAndTheRadarTabTurnsTheRadarFeedOn() {
        ExampleHost h = TestHost.get();
        h.overworld.m_7731_(new BlockPos(8020, 63, 20), Blocks.f_50069_.m_49966_(), 2);
        String out = TestHost.run("close", "place mhwarfare:ground_station 8020 64 20", "tp 8020.5 65 21.5", "useon 8020 64 20", "screen");
        assertTrue(out.contains("screen GroundStationScreen"), out);
        assertInstanceOf(GroundStationScreen.class, h.minecraft.f_91080_);
        GroundStationMenu client = (GroundStationMenu) h.localPlayer.f_36096_;
        assertInstanceOf(GroundStationMenu.class, h.player.f_36096_);
        // Client and server menus must agree on f_38840_, showing both sides opened the same menu.
        assertEquals(client.f_38840_, h.player.f_36096_.f_38840_);
        // Long.MIN_VALUE marks that no radar frame has arrived yet; it must have changed once the
        // tab is open.
        assertEquals(Long.MIN_VALUE, client.radarReceivedTick());

        List<Object> radar = new ArrayList<>();
        // Only radar snapshots are collected. finally removes the observer and closes the screen.
        SimpleChannel.setObserver((c, d, p, m) -> { if (m instanceof RadarSnapshotS2CPacket) radar.add(m); });
        try {
            // Twelve ticks after the click give the server time to send at least one frame.
            TestHost.run("click " + widget(h, "screen.mhwarfare.radar.tab"), "tick 12");
            assertTrue(radar.size() >= 1, "the server sends radar frames once the radar tab is open");
            assertNotEquals(Long.MIN_VALUE, client.radarReceivedTick());
            // Leaving the radar tab (button 901) turns the feed off again.
            TestHost.run("click " + widget(h, "screen.mhwarfare.ground_station.tab.control"));
            radar.clear();
            // The list is cleared after leaving the tab, and 25 ticks, over twice the wait that
            // produced frames, must pass with none sent.
            TestHost.run("tick 25");
            assertEquals(0, radar.size());
        } finally {
            SimpleChannel.setObserver(null);
            TestHost.run("close");
        }
    }
}
