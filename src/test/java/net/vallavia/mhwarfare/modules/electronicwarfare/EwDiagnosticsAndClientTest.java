/*
 * Runs the /mhwarfare diagnostics commands, first as the host and then as a guest player,
 * searching the text that TestHost.run returns. It then checks two client-side pieces: the
 * detector item's custom renderer, and the signal link state the host player sees for a drone it
 * owns.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ClientSignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.renderer.ChuykaDetectorRenderer;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import org.junit.jupiter.api.Test;

/** The /mhwarfare diagnostics commands and the client side of EW as the host joins it. */
class EwDiagnosticsAndClientTest {
    @Test
    void statusCommandsReportActiveStationsAndClearcacheAnswers() {
        // The console is placed active so that status reports at least one station.
        EwControlConsoleBlockEntity console = EwWorld.console(4600, 0, true);
        String status = TestHost.run("/mhwarfare ew status");
        // The trailing space in "active=0 " rules out a count of exactly zero without rejecting
        // counts such as 10.
        assertTrue(status.contains("EW stations: active=") && !status.contains("active=0 "), status);
        assertTrue(TestHost.run("/mhwarfare status").contains("Signal: nodes="));
        assertTrue(TestHost.run("/mhwarfare ew clearcache").contains("EW route cache cleared"));
        EwWorld.remove(console);
    }

    @Test
    void playerBelowOpLevelTwoIsRefused() {
        ExampleHost h = EwWorld.host();
        // The guest player is created only once, so later runs in the same host reuse it.
        if (!h.players.containsKey("EwGuest")) {
            TestHost.run("player EwGuest 4600 64 5");
        }
        // Run as the guest, the command must not print its success text.
        String refused = TestHost.run("as EwGuest /mhwarfare ew clearcache");
        assertFalse(refused.contains("cleared"), refused);
        assertFalse(TestHost.run("as EwGuest /mhwarfare status").contains("EW stations"));
    }

    @Test
    void theChuykaRendererAndTheOwnersLinkStateAreJoinedOnTheClient() {
        ExampleHost h = EwWorld.host();
        ChuykaDetectorRenderer renderer = assertInstanceOf(ChuykaDetectorRenderer.class,
                IClientItemExtensions.of(new ItemStack(EwItems.CHUYKA_4_0.get())).getCustomRenderer());
        assertEquals(2, renderer.getRenderLayers().size(), "the video and status screen layers");

        TestHost.run("tp 4700 64 0");
        // The host player owns this drone, placed 20 blocks east.
        Molniya1Entity drone = EwWorld.drone(4720.5D, 0.5D, h.player.m_20148_());
        EwWorld.ticks(12);
        // After 12 ticks the host has a sample for the drone, and a distance above 15 fits the
        // 20-block gap.
        ClientSignalLinkState.ClientSignalSnapshot seen = ClientSignalLinkState.sample(drone.m_20148_()).orElseThrow();
        assertTrue(seen.strengthPercent() > 0.0D && seen.distanceBlocks() > 15.0D, seen.toString());
        // The drone is removed so that it does not appear in later tests.
        drone.m_146870_();
    }
}
