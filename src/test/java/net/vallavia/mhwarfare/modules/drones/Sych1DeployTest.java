/*
 * Checks the two ways a Sych-1 frame deploys a drone. Used on a block, it spawns a READY drone;
 * used in the air, it starts a hand launch that throws the drone upward. On both paths the host
 * output must name the new drone by its m_20148_ value, and the drone's owner must be the host
 * player.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import org.junit.jupiter.api.Test;

class Sych1DeployTest {
    @Test
    void aFrameUsedOnTheGroundOrInTheAirSpawnsADroneOwnedByThePlayerWhoIsToldItsUuid() {
        ExampleHost host = ControlTestWorld.at(5000, 100);
        // The output string from these verbs is kept so the drone_deployed marker, built from the
        // spawned drone's m_20148_ value, can be searched for in it.
        String out = TestHost.run("give sych_1_frame", "useon 5000 63 100");
        Sych1Entity ground = ControlTestWorld.newest(host, Sych1Entity.class);
        assertTrue(out.contains("drone_deployed[" + ground.m_20148_() + "]"), out);
        assertEquals(host.player.m_20148_(), ground.getOwnerUUID());
        assertEquals(Sych1State.READY, ground.getDroneState());
        assertEquals(64.05, ground.m_20186_(), 1e-6);
        assertTrue(host.player.m_21205_().m_41619_(), "the frame is used up");

        // With no target block, the plain use verb takes the hand-launch path. newest then returns
        // this second drone, not the ground one, so the checks below apply to the launched drone
        // only.
        out = TestHost.run("give sych_1_frame", "use");
        Sych1Entity air = ControlTestWorld.newest(host, Sych1Entity.class);
        assertTrue(out.contains("hand_launch_started[" + air.m_20148_() + "]"), out);
        assertEquals(host.player.m_20148_(), air.getOwnerUUID());
        assertEquals(Sych1State.HAND_LAUNCHING, air.getDroneState());
        assertTrue(air.m_20184_().f_82480_ > 0, "thrown upward");
    }
}
