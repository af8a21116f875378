/*
 * Drives the Chuyka detector item with scripted host commands. Using the item opens
 * ChuykaDetectorMenu and its screen, and ticking lets the client snapshot list drone video
 * signals. A mouse click on a list row selects a signal, and click commands then toggle a remote
 * view session and the power. The second test sneak-uses the detector with a battery in the off
 * hand, which adds a fixed amount of charge and uses the battery up. EwWorld supplies the host,
 * the drones and the tick helper.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaClientState;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.ChuykaDetectorScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import org.junit.jupiter.api.Test;

/** The Chuyka 4.0 passive detector: power, band sweep, selection, intercepted video and its battery. */
class ChuykaDetectorTest {
    @Test
    void detectorListsAnalogVideoInRangeAndOpensItsFeed() {
        ExampleHost h = EwWorld.host();
        h.player.m_150109_().m_6211_();
        TestHost.run("tp 4500 64 0", "give chuika_4_0", "select 0");
        // The drone is placed about 30 blocks east of the player standing at x 4500.
        Molniya1Entity drone = EwWorld.drone(4530.5D, 0.5D, null);
        TestHost.run("use");
        assertInstanceOf(ChuykaDetectorMenu.class, h.player.f_36096_);
        ChuykaDetectorScreen screen = assertInstanceOf(ChuykaDetectorScreen.class, h.minecraft.f_91080_);
        assertTrue(ChuykaDetectorItem.isPowered(h.player.m_21120_(InteractionHand.MAIN_HAND)));

        // 105 ticks give the band sweep time to reach the drone's signal; the snapshot is printed
        // if the check fails.
        EwWorld.ticks(105);
        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        assertTrue(snapshot.powered());
        assertTrue(snapshot.signals().stream().anyMatch(s -> s.sourceId().equals(drone.m_20148_())), snapshot.toString());

        // The drone's position in the list decides how far down the click goes.
        int row = snapshot.signals().indexOf(snapshot.signals().stream()
                .filter(s -> s.sourceId().equals(drone.m_20148_())).findFirst().orElseThrow());
        AbstractWidget next = (AbstractWidget) screen.m_6702_().get(1);
        // The click is placed relative to the second widget, so it follows the screen layout; rows
        // are 18 pixels apart, so row 2 sits 36 pixels below row 0.
        TestHost.run("mouse " + (next.m_252754_() - 76 + 106) + " " + (next.m_252907_() - 220 + 50 + row * 18));
        assertEquals(drone.m_20148_(), ChuykaClientState.get().selectedSignalId());

        // The same button opens the video and then closes it, so the session is checked after each
        // press.
        TestHost.run("click 2");
        assertTrue(DroneViewSessionManager.hasSession(h.player), "opening video starts a remote view of the drone");
        TestHost.run("click 2");
        assertFalse(DroneViewSessionManager.hasSession(h.player));
        TestHost.run("click 0", "close");
        assertFalse(ChuykaDetectorItem.isPowered(h.player.m_21120_(InteractionHand.MAIN_HAND)), "the power button switches it off");
        // The drone is removed so that it cannot appear in later tests that share the world.
        drone.m_146870_();
    }

    @Test
    void sneakUseWithExternalBatteryRecharges() {
        ExampleHost h = EwWorld.host();
        h.player.m_150109_().m_6211_();
        TestHost.run("give chuika_4_0", "select 0");
        ItemStack detector = h.player.m_21120_(InteractionHand.MAIN_HAND);
        // A known starting charge makes the expected result an exact sum.
        ChuykaDetectorItem.setCharge(detector, 1000);
        // The battery goes to the off hand, and slot 0 is reselected so the detector stays in the
        // main hand.
        TestHost.run("give chuika_external_battery", "select 1", "offhand", "select 0");
        assertTrue(h.player.m_21120_(InteractionHand.OFF_HAND).m_150930_(EwItems.CHUYKA_EXTERNAL_BATTERY.get()));
        // Sneaking is turned off afterwards so the later plain use is not a sneak use.
        TestHost.run("sneak", "use", "sneak off");
        assertEquals(1000 + ChuykaDetectorItem.EXTERNAL_BATTERY_CHARGE_TICKS, ChuykaDetectorItem.getCharge(detector));
        assertTrue(h.player.m_21120_(InteractionHand.OFF_HAND).m_41619_(), "the battery is used up");
        assertFalse(h.player.f_36096_ instanceof ChuykaDetectorMenu, "recharging opens no menu");

        ChuykaDetectorItem.setCharge(detector, 0);
        TestHost.run("use");
        // The menu still opens, so close is needed to leave no screen behind for later tests.
        assertFalse(ChuykaDetectorItem.isPowered(detector), "an empty detector opens but does not power on");
        TestHost.run("close");
    }
}
