/*
 * Exercises the server's drone control path with packets sent as the local player and as a second
 * player. For a Sych-1, it checks the menu buttons for ground idle and takeoff, a per-second
 * packet limit taken from the server config, and that a player who does not own the drone is
 * refused. For a Molniya-1 launched from a rail, it checks that older sequence numbers are ignored
 * and inputs are clamped. It also checks that the control menus report coordinates beyond the
 * short range and a high altitude.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import examplehost.ExampleHost;
import net.minecraft.server.level.ServerPlayer;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Sych1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlPacketGuard;
import org.junit.jupiter.api.Test;

class DroneControlTest {
    /**
     * Reads the pitch command the server stored in the drone's persistent data. This shows which
     * input packets were accepted.
     */
    private static float pitch(Sych1Entity drone) {
        return drone.getPersistentData().m_128457_("Sych1PitchCommand");
    }

    /**
     * Only the pitch field varies, and the other three axes stay at zero.
     */
    private static void input(Sych1Entity drone, float pitch) {
        ModNetworking.sendToServer(new Sych1ControlInputC2SPacket(drone.m_20148_(), pitch, 0.0F, 0.0F, 0.0F));
    }

    @Test
    void theOwnersButtonsAndRateLimitedInputsFlyTheDroneWhileAnotherPlayerIsRefused() {
        ExampleHost host = ControlTestWorld.at(5000, 800);
        // Gamepad input is turned off before the menu opens.
        DroneGamepadSettings.get().enabled = false;
        TestHost.run("give sych_1_frame", "useon 5000 63 800", "give remote_controller");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        // This sequence ends with the DroneControlMenu open for this drone, as the next assert
        // checks.
        TestHost.run("sneak", "attack " + drone.m_19879_(), "sneak off", "use", "tick");
        assertInstanceOf(DroneControlMenu.class, host.player.f_36096_);
        // Button 0 followed by 80 ticks leaves the drone idle on the ground, and button 1 then
        // starts takeoff.
        TestHost.run("click 0", "tick 80");
        assertEquals(Sych1State.IDLE_ON_GROUND, drone.getDroneState());
        TestHost.run("click 1", "tick");
        assertEquals(Sych1State.GROUND_TAKEOFF, drone.getDroneState());

        // The configured limit is saved here and restored in finally, so other tests on the shared
        // host keep the normal limit.
        int limit = MHWarfareConfig.SERVER.controlMaximumPacketsPerSecond.get();
        try {
            MHWarfareConfig.SERVER.controlMaximumPacketsPerSecond.set(3);
            // Clears the player's packet count so that packets sent earlier in the test do not use
            // up this test's allowance.
            DroneControlPacketGuard.clearPlayer(host.player.m_20148_());
            // Sends pitch values 0.1 to 0.5. With a limit of 3, only 0.1, 0.2 and 0.3 are
            // accepted, so the stored command stays at 0.3.
            for (int i = 1; i <= 5; i++) input(drone, i / 10.0F);
            assertEquals(0.3F, pitch(drone), 1e-6, "packets over 3 a second are dropped");
        } finally {
            MHWarfareConfig.SERVER.controlMaximumPacketsPerSecond.set(limit);
        }

        // The rival player is created only once per host, so repeated runs reuse it.
        if (!host.players.containsKey("Rival")) TestHost.run("player Rival 5003 64 800");
        ServerPlayer rival = host.players.get("Rival");
        assertFalse(DroneControlAccess.open(rival, drone));
        // The packet arrives as if it came from the rival, with pitch -0.9. Refusal leaves the
        // stored value at the owner's 0.3.
        ModNetworking.CHANNEL.sendFromPlayer(rival, new Sych1ControlInputC2SPacket(drone.m_20148_(), -0.9F, 0.0F, 0.0F, 1.0F));
        assertEquals(0.3F, pitch(drone), 1e-6, "a stranger's input does not reach the drone");
        TestHost.run("close");
    }

    @Test
    void aRailLaunchedMolniyaTakesItsOwnersInputsInSequenceThroughItsControlMenu() {
        ExampleHost host = ControlTestWorld.at(5000, 1700);
        // A rail is placed on the floor, and the frame is used on the rail twice. The five ticks
        // then let a Molniya entity appear.
        TestHost.run("give drone_launch_rail", "useon 5000 63 1702", "give molniya_1_frame", "useon 5000 64 1702",
                "useon 5000 64 1702", "tick 5", "give remote_controller");
        Molniya1Entity drone = ControlTestWorld.newest(host, Molniya1Entity.class);
        TestHost.run("sneak", "attack " + drone.m_19879_(), "sneak off", "use", "tick");
        assertInstanceOf(Molniya1ControlMenu.class, host.player.f_36096_);
        assertInstanceOf(Molniya1ControlScreen.class, ControlTestWorld.screen(host));

        DroneControlPacketGuard.clearPlayer(host.player.m_20148_());
        // The first float is throttle and the second is pitch. This sets throttle to 1.0 and pitch
        // to 0.5 at sequence 1,000,001.
        ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(drone.m_20148_(), 1.0F, 0.5F, 0.0F, 0.0F, 1_000_001));
        assertEquals(0.5F, drone.getPitchInput(), 1e-6);
        // Sequence 1,000,000 is older than the last accepted packet, so pitch -0.5 is dropped and
        // pitch stays 0.5.
        ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(drone.m_20148_(), 1.0F, -0.5F, 0.0F, 0.0F, 1_000_000));
        assertEquals(0.5F, drone.getPitchInput(), 1e-6, "an older sequence number is ignored");
        // The newer packet asks for throttle 2.0 and pitch 3.0. Both are clamped to 1.0.
        ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(drone.m_20148_(), 2.0F, 3.0F, 0.0F, 0.0F, 1_000_002));
        assertEquals(1.0F, drone.getPitchInput(), 1e-6, "inputs are clamped");
        assertEquals(1.0F, drone.getThrottleInput(), 1e-6);
        TestHost.run("close");
    }

    @Test
    void theControlMenusShowAPositionBeyondWhatAShortHolds() {
        ExampleHost host = ControlTestWorld.at(5000, 900);
        DroneGamepadSettings.get().enabled = false;
        TestHost.run("give sych_1_frame", "useon 5000 63 900", "give remote_controller");
        Sych1Entity sych = ControlTestWorld.newest(host, Sych1Entity.class);
        TestHost.run("sneak", "attack " + sych.m_19879_(), "sneak off", "use", "tick");
        // 40000.5 and -40000.5 lie outside a short's range of -32768 to 32767, so a coordinate
        // sent as a short would not match.
        sych.m_6034_(40000.5, 64.0, -40000.5);
        TestHost.run("tick");
        // The menu is read from the client player's container, so the values checked are the ones
        // that were synced.
        DroneControlMenu shown = (DroneControlMenu) host.localPlayer.f_36096_;
        assertEquals(sych.m_20183_().m_123341_(), shown.getPositionX());
        assertEquals(sych.m_20183_().m_123343_(), shown.getPositionZ());

        host = ControlTestWorld.at(5000, 1800);
        TestHost.run("give drone_launch_rail", "useon 5000 63 1802", "give molniya_1_frame", "useon 5000 64 1802",
                "useon 5000 64 1802", "tick 5", "give remote_controller");
        Molniya1Entity molniya = ControlTestWorld.newest(host, Molniya1Entity.class);
        TestHost.run("sneak", "attack " + molniya.m_19879_(), "sneak off", "use", "tick");
        // Lifts the drone to y 400, well above the floor, to test the altitude the menu shows.
        molniya.m_6034_(molniya.m_20185_(), 400.0, molniya.m_20189_());
        TestHost.run("tick");
        // A tolerance of 0.05 blocks allows for the synced altitude being rounded.
        assertEquals(molniya.m_20186_(), ((Molniya1ControlMenu) host.localPlayer.f_36096_).getAltitudeBlocks(), 0.05);
        TestHost.run("close");
    }
}
