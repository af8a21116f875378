/*
 * Checks how the remote controller item claims and links drones. It drives the client with
 * TestHost.run command strings and looks for message keys in their text output. The first test
 * claims an unowned Sych-1 with a sneaking attack, opens its control with use, then links a second
 * drone by typing its UUID into the link screen. The second test checks that an FP-1 and a drone
 * owned by another player are refused, and that no controller ends up bound.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.RemoteControllerLinkScreen;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import org.junit.jupiter.api.Test;

class RemoteControllerTest {
    @Test
    void sneakAttackClaimsAnUnownedDroneThenUseOpensItsControlAndSneakUseRelinksByTypedUuid() {
        // ControlTestWorld.at puts the host at x 5000 and a z of its own, 200 here and 300 in the
        // other test.
        ExampleHost host = ControlTestWorld.at(5000, 200);
        TestHost.run("summon mhwarfare:sych_1 5001 64 200", "summon mhwarfare:sych_1 5002 64 200");
        Sych1Entity second = ControlTestWorld.newest(host, Sych1Entity.class);
        // Looks up the first drone by the second drone's number minus one, relying on the two
        // summons in one run being numbered back to back.
        Sych1Entity first = (Sych1Entity) host.overworld.m_6815_(second.m_19879_() - 1);
        // Sneak, attack, sneak off. The output must hold remote.bound[...] with the first drone's
        // UUID, the player must become its owner, and the held controller must store that UUID.
        String out = TestHost.run("give remote_controller", "sneak", "attack " + first.m_19879_(), "sneak off");
        assertTrue(out.contains("remote.bound[" + first.m_20148_() + "]"), out);
        assertEquals(host.player.m_20148_(), first.getOwnerUUID());
        assertEquals(first.m_20148_(), RemoteControllerItem.getBoundDroneUUID(host.player.m_21205_()));

        // A plain use with a bound controller must open DroneControlMenu on the server and
        // DroneControlScreen on the client after one tick.
        TestHost.run("use", "tick");
        assertInstanceOf(DroneControlMenu.class, host.player.f_36096_);
        assertInstanceOf(DroneControlScreen.class, ControlTestWorld.screen(host));
        TestHost.run("close");

        // The second drone is claimed by the same player, then linked by typing its UUID.
        TestHost.run("give remote_controller", "select 1", "sneak", "attack " + second.m_19879_(), "select 0", "use", "sneak off");
        assertInstanceOf(RemoteControllerLinkScreen.class, ControlTestWorld.screen(host));
        // Types the second drone's UUID into field 0 and clicks widget 1. The output must report
        // remote.bound_uuid, and the held controller then points at the second drone.
        out = TestHost.run("type 0 " + second.m_20148_(), "click 1");
        assertTrue(out.contains("remote.bound_uuid"), out);
        assertEquals(second.m_20148_(), RemoteControllerItem.getBoundDroneUUID(host.player.m_21205_()));
        TestHost.run("close");
    }

    @Test
    void fp1FamilyDronesAndOtherPlayersDronesAreRefused() {
        ExampleHost host = ControlTestWorld.at(5000, 300);
        // The FP-1 is placed by the host player and so belongs to it; being its owner still
        // doesn't let the controller claim it.
        TestHost.run("give fp_1_frame", "useon 5003 63 303");
        FP1Entity fp1 = ControlTestWorld.newest(host, FP1Entity.class);
        assertEquals(host.player.m_20148_(), fp1.getOwnerUUID());
        // The sneaking attack must answer with heavy_ground_station_only, and so must typing the
        // FP-1's UUID into the link screen. The controller stays unbound after both.
        String out = TestHost.run("give remote_controller", "sneak", "attack " + fp1.m_19879_());
        assertTrue(out.contains("heavy_ground_station_only"), out);
        out = TestHost.run("use", "type 0 " + fp1.m_20148_(), "click 1", "sneak off", "close");
        assertTrue(out.contains("remote.heavy_ground_station_only"), out);
        assertFalse(RemoteControllerItem.isBound(host.player.m_21205_()));

        // The frame is placed from slot 1, then slot 0 is selected again so the controller is back
        // in hand.
        TestHost.run("give sych_1_frame", "select 1", "useon 5002 63 300", "select 0");
        Sych1Entity mine = ControlTestWorld.newest(host, Sych1Entity.class);
        // Rival is added only if an earlier run hasn't already put it in host.players.
        if (!host.players.containsKey("Rival")) TestHost.run("player Rival 5003 64 300");
        // Output from a named player carries a [Rival] prefix, and the refusal key must appear
        // under it. Rival's controller stays unbound and the host player stays the owner.
        out = TestHost.run("as Rival give remote_controller", "as Rival sneak", "as Rival attack " + mine.m_19879_(), "as Rival sneak off");
        assertTrue(out.contains("[Rival] message.mhwarfare.remote.not_owner"), out);
        assertNull(RemoteControllerItem.getBoundDroneUUID(host.players.get("Rival").m_21205_()));
        assertEquals(host.player.m_20148_(), mine.getOwnerUUID());
    }
}
